/*
 * Static helpers for an OpenVPN session: one opens the LaunchVPN activity, one builds a profile
 * from the default stored config and starts it, and one asks the service to stop by sending it a
 * message.
 */
package de.blinkt.openvpn.utils;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.config.helper.ConfigHelper;
import com.config.models.Config;
import com.config.utilities.Compressor;
import com.pridevik.VpnStatus;
import com.pridevik.receiver.AppActions;
import com.pridevik.receiver.MessageUtils;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.OpenVpnApi;
import de.blinkt.openvpn.R;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.VPNLaunchHelper;

import es.dmoral.toasty.Toasty;

import org.spongycastle.util.encoders.Base64;

public class OVPNManager {

    public static void startActivityVpn(Context context) {
        Intent intent = new Intent(context, LaunchVPN.class);
        intent.setAction(Intent.ACTION_MAIN);
        context.startActivity(intent);
    }

    /**
     * The stored OpenVPN text is Base64-decoded, passed through Compressor.decompress, then loaded
     * with the config's username and password; any exception in these steps shows an error toast,
     * logs the message and returns before launching.
     */
    public static void start(Context context) {
        Config config = ConfigHelper.getConfigDefault();
        VpnProfile vp;
        try {
            Compressor compressor = new Compressor();
            String configString = new String(
                    compressor.decompress(Base64.decode(config.getConfig_openvpn())));
            vp = OpenVpnApi.loadProfile(context, configString, config.getUsername(),
                    config.getPassword());
        } catch (Exception e) {
            Toasty.error(context, R.string.invalid_config_ovpn, Toast.LENGTH_SHORT).show();
            VpnStatus.logError(R.string.error, e.getMessage());
            return;
        }
        // Reached only after loading succeeded, so vp is always assigned here.
        VPNLaunchHelper.startOpenVpn(vp, context);
    }

    public static void stop(Context context) {
        // Stopping sends a state-stop message with an empty payload instead of calling the VPN
        // code directly.
        MessageUtils.sendMessageService(context, AppActions.MSG_STATE_STOP, "");
    }



}
