/*
 * Turns the chosen config mode into the Trilead ProxyData that SSHManager.addProxy installs on the
 * connection, building the request payload first. parsePayload uses the default config's server
 * hostname with the SSHManager's port, and getProxy picks the proxy class from configMode.
 */
package com.service.manager;

import com.config.helper.ConfigHelper;
import com.config.models.Config;
import com.service.manager.tunnel.TunnelUtils;
import com.service.manager.tunnel.proxy.Direct;
import com.service.manager.tunnel.proxy.HttpCustom;
import com.service.manager.tunnel.proxy.SSLDirect;
import com.service.manager.tunnel.proxy.SSLProxy;
import com.trilead.ssh2.HTTPProxyData;
import com.trilead.ssh2.ProxyData;

public class SSHProxyManager {
    private final SSHManager sshManager;
    private final String payload, sni, configMode;

    public SSHProxyManager(SSHManager sshManager, String payload, String sni, String configMode) {
        this.sshManager = sshManager;
        this.payload = payload;
        this.sni = sni;
        this.configMode = configMode;
    }

    private String parsePayload() {
        String server_hostname = ConfigHelper.getConfigDefault().getServer_hostname();
        int server_port = sshManager.port;

        // A non-empty custom payload is formatted by TunnelUtils. Otherwise a plain CONNECT is
        // built: host example.org and port 22 give "CONNECT example.org:22 HTTP/1.0\r\n\r\n".
        if (payload != null && !payload.isEmpty())
            return TunnelUtils.formatCustomPayload(server_hostname, server_port, payload);
        else
            return "CONNECT " + server_hostname + ":" + server_port + " HTTP/1.0\r\n\r\n";

    }

    public ProxyData getProxy() {
        String payloadString = parsePayload();
        // configMode must be non-null. Direct modes target the SSH server itself and proxy modes
        // the proxy address. The payload is built even for SSL_DIRECT, which does not use it.
        if (configMode.equals(Config.SSH_DIRECT))
            return new Direct(payloadString, sshManager.hostname, sshManager.port);
        else if (configMode.equals(Config.SSH_PROXY))
            return new HttpCustom(sshManager.proxy_hostname, sshManager.proxy_port, payloadString);
        else if (configMode.equals(Config.SSL_DIRECT))
            return new SSLDirect(sshManager.hostname, sshManager.port, sni);
        else if (configMode.equals(Config.SSL_PROXY))
            return new SSLProxy(sshManager.proxy_hostname, sshManager.proxy_port, sni, payloadString);

        // Any other mode falls back to a plain HTTP proxy at the proxy address.
        return new HTTPProxyData(sshManager.proxy_hostname, sshManager.proxy_port);
    }
}
