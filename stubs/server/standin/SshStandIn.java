package standin;

import com.google.gson.JsonObject;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

import java.io.IOException;

/**
 * The provider's side of the SSH modes on loopback, from the same data as the API stand-in: an
 * SSH server (served sshd-core) with password login for the customers' accounts and direct-tcpip
 * allowed; HTTP and TLS fronts that take the payload before relaying to it (8880, 8443); fronts
 * to the OpenVPN remote (8881, 8444); that remote, an echo service on 1194; and the socket login
 * endpoint (8890) with a plain and a TLS front (8891, 8892).
 */
public class SshStandIn {
    public static final int SSH_PORT = 2222;
    public static final int ECHO_PORT = 1194;

    private final SshServer sshd;

    public SshStandIn(ApiServer api) throws Exception {
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(SSH_PORT);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((username, password, session) -> {
            JsonObject account = api.account(username);
            return account != null && account.get("password").getAsString().equals(password);
        });
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        sshd.start();
        new Front(8880, false, SSH_PORT, "HTTP/1.1 200 Connection established");
        new Front(8443, true, SSH_PORT, "HTTP/1.1 200 Connection established");
        new Front(8881, false, ECHO_PORT, "HTTP/1.1 200 Connection established");
        new Front(8444, true, ECHO_PORT, "HTTP/1.1 200 Connection established");
        new Echo(ECHO_PORT);
        new SocketLoginServer(api);
        new Front(8891, false, SocketLoginServer.PORT, "HTTP/1.1 200 OK");
        new Front(8892, true, SocketLoginServer.PORT, "HTTP/1.1 200 OK");
    }

    /** Ends every SSH session, as a server restart or a dropped line would. */
    public void dropSessions() throws IOException {
        for (org.apache.sshd.common.session.Session session : sshd.getActiveSessions())
            session.close(true);
    }
}
