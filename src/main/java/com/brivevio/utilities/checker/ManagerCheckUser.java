/*
 * Runs one user check and turns its results into notifications, dialogs and, when the connection
 * limit is exceeded, a server-side kill followed by StopVpn. Dialogs are built on the main thread
 * through a Handler. Two static references keep the latest dialog of each kind, so a new one
 * closes the previous one even across instances. The check itself starts 200 ms after start, on
 * the main looper.
 */
package com.brivevio.utilities.checker;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.config.helper.AppConfigHelper;
import com.config.models.AppConfig;
import com.brivevio.AppGLTunnel;
import com.brivevio.R;
import com.brivevio.dialogs.DialogError;
import com.brivevio.dialogs.DialogSuccess;

import java.util.concurrent.atomic.AtomicReference;

public class ManagerCheckUser {

	private final String url;
	private final String username;
	/**
	 * Not final because the callbacks swap in AppGLTunnel.getActivity() when the stored Activity
	 * is finishing, so later messages use a live screen.
	 */
	private Context context;
	private StopVpn stopVpn;
	private static final AtomicReference<DialogSuccess> dialogSuccessAtomicReference = new AtomicReference<>();
	private static final AtomicReference<DialogError> dialogErrorAtomicReference = new AtomicReference<>();
	private final Handler handler;

	public ManagerCheckUser(Context context, String url, String username) {
		this.context = context;
		this.url = url;
		this.username = username;
		handler = new Handler(Looper.getMainLooper());
	}


	public void start() {

		AppConfigHelper.init();

		AppConfig appConfig = AppConfigHelper.getAppConfig();

		String app_dialog_image_validate = appConfig.getApp_dialog_image_validate();
		String app_dialog_image_limit_exceeded = appConfig.getApp_dialog_image_limit_exceeded();

		CheckUser user = new CheckUser(context, url, username);

		user.setOnExpirationDate(dateMessage -> {

			// The expiration message becomes a notification when the app is in the background or
			// no Activity is available.
			if (AppGLTunnel.isAppInBackground() || !(context instanceof Activity)) {

				AppGLTunnel.notify(context, context.getString(R.string.validate), dateMessage, 5);
			} else {

				if (((Activity) context).isFinishing()) {
					context = AppGLTunnel.getActivity();
				}

				handler.post(()-> {
					// The dialog is attached to AppGLTunnel.getActivity(), while its strings come
					// from context.
					DialogSuccess dialogSuccess = new DialogSuccess(AppGLTunnel.getActivity(), app_dialog_image_validate);
					dialogSuccess.create(context.getString(R.string.validate), dateMessage);
					// getAndSet swaps in the new dialog atomically and the replaced one is then
					// closed, so only the newest success dialog stays open.
					DialogSuccess previousDialog = dialogSuccessAtomicReference.getAndSet(dialogSuccess);
					if (previousDialog != null) {
						previousDialog.close();
					}
				});
			}
		});

		user.setOnLimitAccess((limit, connected) -> {

			if (context instanceof Activity) {
				if (((Activity) context).isFinishing()) {
					context = AppGLTunnel.getActivity();
				}
			}

			// Example: limit 2 with 3 connections triggers the kill, 2 with 2 does not, and -1
			// never does; without a StopVpn nothing happens.
			if (limit > -1 && limit < connected && stopVpn != null) {

				// Set just before killUser so the VPN is stopped only once the server reports the
				// kill succeeded.
				user.setOnKillUser(killed -> {
					if (killed) {
						stopVpn.stop();
					}
				});

				user.killUser();

				handler.post(()-> {
					// Any open success dialog is closed before the limit warning is shown.
					DialogSuccess dialogSuccess = dialogSuccessAtomicReference.get();
					if (dialogSuccess != null) {
						dialogSuccess.close();
					}

					if (AppGLTunnel.isAppInBackground() || !(context instanceof Activity)) {
						AppGLTunnel.notify(context, context.getString(R.string.limit_connection), context.getString(R.string.limit_connection_exceeded), 10);
					} else {
						DialogError dialogError = new DialogError(context, app_dialog_image_limit_exceeded);
						dialogError.create(context.getString(R.string.limit_connection), context.getString(R.string.limit_connection_exceeded));
						DialogError previousDialog = dialogErrorAtomicReference.getAndSet(dialogError);
						if (previousDialog != null) {
							previousDialog.close();
						}
					}

				});
			}

		});

		handler.postDelayed(user::start, 200);
	}

	/**
	 * Sets StopVpn before start; without it an exceeded limit is ignored.
	 */
	public static void start(Context context, String url, String username, ManagerCheckUser.StopVpn stopVpn) {
		ManagerCheckUser managerCheckUser = new ManagerCheckUser(context, url, username);
		managerCheckUser.setStopVpn(stopVpn);
		managerCheckUser.start();
	}

	public void setStopVpn(StopVpn stopVpn) {
		this.stopVpn = stopVpn;
	}

	public interface StopVpn {
		void stop();
	}

}
