package de.blinkt.openvpn;

import android.content.Context;

import java.io.IOException;

/**
 * Part of the stand-in for the OpenVPN library: reads an OpenVPN config's remote and proto lines
 * into a VpnProfile. Text with no remote line is no OpenVPN config and is refused.
 */
public class OpenVpnApi {

    public static VpnProfile loadProfile(Context context, String config, String username, String password) throws IOException {
        VpnProfile profile = new VpnProfile();
        for (String line : config.split("\r?\n")) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("remote") && words.length > 1 && profile.mServerName == null) {
                profile.mServerName = words[1];
                if (words.length > 2)
                    profile.mServerPort = Integer.parseInt(words[2]);
                if (words.length > 3)
                    profile.mUseUdp = words[3].startsWith("udp");
            } else if (words[0].equals("proto") && words.length > 1) {
                profile.mUseUdp = words[1].startsWith("udp");
            }
        }
        if (profile.mServerName == null)
            throw new IOException("Not an OpenVPN config: no remote");
        return profile;
    }
}
