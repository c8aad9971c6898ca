/*
 * Static helpers that start or stop the VPN tunnel and test whether a service is running. Starting
 * picks the tunnel engine from the numeric mode of the default config, while stopping picks it
 * from the mode VpnStatus reports, so the engine stopped follows the running state rather than the
 * current config.
 */
package com.brivevio.utilities;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.widget.Toast;

import com.config.helper.ConfigHelper;
import com.config.models.Config;
import com.pridevik.VPNMode;
import com.pridevik.VpnStatus;
import com.brivevio.R;
import com.service.VpnManager;

import de.blinkt.openvpn.utils.OVPNManager;

import es.dmoral.toasty.Toasty;

public class Utils {

	public static void startVpnTunnelFromToggle(Context context) {

		Config config = ConfigHelper.getConfigDefault();



		Intent intent = VpnService.prepare(context);
		if (intent != null) {
			// Application not allowed to use the VpnService
			Toast.makeText(context, R.string.app_tile_first_use,
					Toast.LENGTH_SHORT).show();
		} else {
			// Example: mode 3 starts VpnManager, mode 6 starts OVPNManager, and mode 0 or 8 shows
			// the unsupported-config error.
			if (config.getConfigMode() > 0 && config.getConfigMode() <= 4) {
				VpnManager.start(context);

			} else if (config.getConfigMode() > 4 && config.getConfigMode() <= 7) {
				OVPNManager.start(context);

			} else {
				Toasty.error(context, R.string.config_not_supported, Toast.LENGTH_SHORT).show();
			}
		}
	}

	public static void stopVpnTunnel(Context context) {

		// VpnStatus.getVpnMode must return a non-null mode here, since equals is called on it.
		if (VpnStatus.getVpnMode().equals(VPNMode.OPENVPN)) {
			OVPNManager.stop(context);
		} else if (VpnStatus.getVpnMode().equals(VPNMode.SSH)) {
			VpnManager.stop(context);
		} else {
			Toasty.error(context, R.string.config_not_supported, Toast.LENGTH_SHORT).show();
		}
	}


	/**
	 * Compares fully qualified class names against each service ActivityManager reports and
	 * returns false when none matches.
	 */
	public static boolean isServiceRunning(Context context ,Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (service.service.getClassName().equals(serviceClass.getName())) {
				return true;
			}
		}
		return false;
	}


}
