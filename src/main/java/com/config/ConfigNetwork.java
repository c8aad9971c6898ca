/*
 * Mutable network settings with defaults: local port 8888, 32 maximum threads, ssh_pinger 3, DNS
 * and UDP forwarding and TCP no-delay on, a loopback UDP resolver and two DNS resolver addresses.
 * ConfigHelper.getConfigNetwork returns a new instance on each call, so values set on one instance
 * are not seen by later callers of that method.
 */
package com.config;

public class ConfigNetwork {
    private int local_port = 8888;
    private int max_threads = 32;
    private int ssh_pinger = 3;
    private boolean dns_forward = true;
    private boolean udp_forward = true;
    private boolean tcp_no_delay = true;
    private String udp_resolver = "127.0.0.1";
    /**
     * The getter returns this array itself and the setter stores the caller's array without
     * copying, so changes to its elements show up in both places.
     */
    private String[] dns_resolver = {"8.8.8.8", "8.8.4.4"};

    public ConfigNetwork() {

    }

    public int getSsh_pinger() {
        return ssh_pinger;
    }

    public void setSsh_pinger(int ssh_pinger) {
        this.ssh_pinger = ssh_pinger;
    }

    public int getMax_threads() {
        return max_threads;
    }

    public void setMax_threads(int max_threads) {
        this.max_threads = max_threads;
    }

    public boolean isTcp_no_delay() {
        return tcp_no_delay;
    }

    public void setTcp_no_delay(boolean tcp_no_delay) {
        this.tcp_no_delay = tcp_no_delay;
    }

    public int getLocal_port() {
        return local_port;
    }

    public void setLocal_port(int local_port) {
        this.local_port = local_port;
    }

    public boolean isDns_forward() {
        return dns_forward;
    }

    public void setDns_forward(boolean dns_forward) {
        this.dns_forward = dns_forward;
    }

    public boolean isUdp_forward() {
        return udp_forward;
    }

    public void setUdp_forward(boolean udp_forward) {
        this.udp_forward = udp_forward;
    }

    public String getUdp_resolver() {
        return udp_resolver;
    }

    public void setUdp_resolver(String udp_resolver) {
        this.udp_resolver = udp_resolver;
    }

    public String[] getDns_resolver() {
        return dns_resolver;
    }

    public void setDns_resolver(String[] dns_resolver) {
        this.dns_resolver = dns_resolver;
    }
}
