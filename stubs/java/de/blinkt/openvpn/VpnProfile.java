package de.blinkt.openvpn;

import java.io.Serializable;

/**
 * Part of the stand-in for the OpenVPN library: a loaded OpenVPN config with the user's
 * credentials.
 */
public class VpnProfile implements Serializable {
    public String mName;
    public String mServerName;
    public int mServerPort = 1194;
    public boolean mUseUdp = true;
    public String mUsername;
    public String mPassword;
    public String mConfig;
}
