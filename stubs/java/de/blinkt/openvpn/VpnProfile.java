package de.blinkt.openvpn;

import java.io.Serializable;

/**
 * Part of the stand-in for the OpenVPN library: the remote of a loaded OpenVPN config.
 */
public class VpnProfile implements Serializable {
    public String mServerName;
    public int mServerPort = 1194;
    public boolean mUseUdp = true;
}
