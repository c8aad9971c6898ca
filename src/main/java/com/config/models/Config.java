/*
 * Describes one connection profile parsed from JSON by Gson: mode name, server and proxy hosts and
 * ports, SNI, payload, credentials, per-mode config text, DNS servers and display data. Most
 * accessors pass fields through, but several normalise on read. An empty icon becomes null, a
 * missing SNI or payload becomes an empty string, the mode string is upper-cased, and
 * getConfigMode maps it to a number. getUdp_port parses a comma-separated list and steps through
 * it with the static lastIndexPort. All instances share that counter, so calls on different
 * profiles move the same index.
 */
package com.config.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Locale;

public class Config {
    /**
     * getConfigMode compares against string literals with the same text rather than these fields,
     * so the two must be kept in step by hand.
     */
    public static String SSH_DIRECT = "SSH_DIRECT";
    public static String SSH_PROXY = "SSH_PROXY";
    public static String SSL_DIRECT = "SSL_DIRECT";
    public static String SSL_PROXY = "SSL_PROXY";
    public static String OVPN_PROXY = "OVPN_PROXY";
    public static String OVPN_SSL = "OVPN_SSL";
    public static String OVPN_SSL_PROXY = "OVPN_SSL_PROXY";
    public static String V2RAY = "V2RAY";
    public static String V2RAY_PROXY = "V2RAY_PROXY";
    public static String V2RAY_SSL_PROXY = "V2RAY_SSL_PROXY";

    /**
     * The accessors use the name v2ray_config, but the JSON key stays config_v2ray.
     */
    @SerializedName("config_v2ray")
    private String config_v2ray;

    @SerializedName("v2ray_uuid")
    private String v2ray_uuid;

    public String getV2ray_config() {
        return config_v2ray;
    }

    public void setV2ray_config(String v2ray_config) {
        this.config_v2ray = v2ray_config;
    }

    public String getV2ray_uuid() {
        return v2ray_uuid;
    }

    public void setV2ray_uuid(String v2ray_uuid) {
        this.v2ray_uuid = v2ray_uuid;
    }

    /**
     * Static, so one index serves every profile. It holds the position last returned by
     * getUdp_port and starts at 0.
     */
    public static int lastIndexPort;

    public static int getLastIndexPort() {
        return lastIndexPort;
    }



    /**
     * Positions the rotation directly. A value at or past the last index of the next parsed list
     * is reset to 0 on the following getUdp_port call.
     */
    public static void setLastIndexPort(int lastIndexPort) {
        Config.lastIndexPort = lastIndexPort;
    }

    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("config_mode")
    private String config_mode;

    @SerializedName("domain")
    private String domain;

    @SerializedName("icon_image")
    private String icon_image;

    /**
     * Ports are primitive ints, so a missing key leaves 0.
     */
    @SerializedName("proxy_port")
    private int proxy_port;

    @SerializedName("proxy_hostname")
    private String proxy_hostname;

    @SerializedName("sni")
    private String sni;

    @SerializedName("payload")
    private String payload;

    @SerializedName("username")
    private String username;

    @SerializedName("password")
    private String password;

    @SerializedName("status")
    private String status;

    @SerializedName("description")
    private String description;

    @SerializedName("category_id")
    private int category_id;

    @SerializedName("config_openvpn")
    private String config_openvpn;

    @SerializedName("server_hostname")
    private String server_hostname;

    @SerializedName("server_port")
    private int server_port;

    /**
     * Stored as the raw comma-separated text and parsed on each getUdp_port call.
     */
    @SerializedName("udp_port")
    private String udp_port;

    @SerializedName("url_check_user")
    private String url_check_user;

    @SerializedName("sort_order")
    private int sort_order;

    @SerializedName("primary_dns_server")
    private String primary_dns_server;

    @SerializedName("secondary_dns_server")
    private String secondary_dns_server;


    public String getIcon_image() {
        // Null and empty both come back as null, so callers need only one check.
        if (icon_image == null || icon_image.isEmpty()) {
            return null;
        }
        return icon_image;
    }
    // Getters & Setters

    public void setIcon_image(String icon_image) {
        this.icon_image = icon_image;
    }

    public String getPrimary_dns_server() {
        return primary_dns_server;
    }

    public void setPrimary_dns_server(String primary_dns_server) {
        this.primary_dns_server = primary_dns_server;
    }

    public String getSecondary_dns_server() {
        return secondary_dns_server;
    }

    public void setSecondary_dns_server(String secondary_dns_server) {
        this.secondary_dns_server = secondary_dns_server;
    }
    /**
     * Stores the raw text; no parsing or validation happens until a read.
     */
    public void setUdp_port(String udp_port) {
        this.udp_port = udp_port;
    }

    public int getSort_order() {
        return sort_order;
    }

    public void setSort_order(int sort_order) {
        this.sort_order = sort_order;
    }
    public void setUrl_check_user(String url_check_user) {
        this.url_check_user = url_check_user;
    }

    public String getUrl_check_user() {
        return url_check_user;
    }

    public String getConfig_openvpn() {
        return config_openvpn;
    }

    public void setConfig_openvpn(String config_openvpn) {
        this.config_openvpn = config_openvpn;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getProxy_hostname() {
        return proxy_hostname;
    }

    public void setProxy_hostname(String proxy_hostname) {
        this.proxy_hostname = proxy_hostname;
    }

    public int getProxy_port() {
        return proxy_port;
    }

    public void setProxy_port(int proxy_port) {
        this.proxy_port = proxy_port;
    }

    public String getServer_hostname() {
        return server_hostname;
    }

    public void setServer_hostname(String server_hostname) {
        this.server_hostname = server_hostname;
    }

    public int getServer_port() {
        return server_port;
    }

    public void setServer_port(int server_port) {
        this.server_port = server_port;
    }

    // Rotates through the comma-separated UDP ports on each call
    public int getUdp_port() {
        // Nothing is cached, and the list is rebuilt on every call.
        ArrayList<Integer> ports = new ArrayList<>();

        // The field must not be null, since split is called on it directly. A trailing comma is
        // harmless because split drops trailing empty strings.
        String[] portsList = this.udp_port.split(",");
        for (String port : portsList) {
            // Each entry goes through Float.parseFloat and a cast, so "443.0" gives 443 and
            // "443.9" truncates to 443. Spaces around an entry are accepted because parseFloat
            // trims them. An empty middle entry, as in "53,,80", throws NumberFormatException.
            ports.add((int) Float.parseFloat(port));
        }

        // With a single port the shared counter is neither read nor moved.
        if (ports.size() == 1) {
            return ports.get(0);
        }

        // The counter advances before the read and wraps after the last index, or past it when a
        // longer list moved it there. With "53,80,443" and the counter at 0, successive calls
        // return 80, 443, 53, 80.
        if (Config.lastIndexPort >= ports.size() - 1) {
            Config.lastIndexPort = 0;
        } else {
            Config.lastIndexPort++;
        }
        return ports.get(Config.lastIndexPort);
    }

    // Getters e Setters
    public int getId() {
        return id;
    }
    public int getCategory_id() {
        return category_id;
    }

    public void setCategory_id(int category_id) {
        this.category_id = category_id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getSni() {
        // Never returns null, and an absent SNI reads as "".
        return (sni != null ? sni : "");
    }

    public void setSni(String sni) {
        this.sni = sni;
    }

    public String getPayload() {
        // Like getSni, an absent payload reads as "", so callers can use string methods without a
        // null check.
        return (payload != null ? payload : "");
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getConfig_mode() {
        if (this.config_mode != null) {
            // Locale.ROOT keeps the result independent of device language. Under a Turkish default
            // locale, "ssh_direct" would otherwise become "SSH_DİRECT" with a dotted capital. An
            // empty mode comes back as "", not null.
            return this.config_mode.toUpperCase(Locale.ROOT);
        }
        return null;
    }

    public void setConfig_mode(String config_mode) {
        this.config_mode = config_mode;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }


    /**
     * Matching ignores case, so "ssl_proxy" gives 4. Null or empty gives -1. Any other unmatched
     * text, including "SSH_DIRECT" and misspellings, falls through to 1.
     */
    public int getConfigMode() {
        if (this.config_mode == null || config_mode.isEmpty()) {
            return -1;
        } else if (this.config_mode.equalsIgnoreCase("SSH_PROXY")) {
            return 2;
        } else if (this.config_mode.equalsIgnoreCase("SSL_DIRECT")) {
            return 3;
        } else if (this.config_mode.equalsIgnoreCase("SSL_PROXY")) {
            return 4;
        } else if (this.config_mode.equalsIgnoreCase("OVPN_PROXY")) {
            return 5;
        } else if (this.config_mode.equalsIgnoreCase("OVPN_SSL")) {
            return 6;
        } else if (this.config_mode.equalsIgnoreCase("OVPN_SSL_PROXY")) {
            return 7;
        } else if (this.config_mode.equalsIgnoreCase("V2RAY")) {
            return 8;
        } else if (this.config_mode.equalsIgnoreCase("V2RAY_PROXY")) {
            return 9;
        } else if (this.config_mode.equalsIgnoreCase("V2RAY_SSL_PROXY")) {
            return 10;
        }
        return 1; // default SSH direct
    }
}
