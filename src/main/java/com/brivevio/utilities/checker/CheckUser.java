/*
 * Queries a user-status endpoint and reports the result through three optional callbacks. start
 * sends a GET to the check path, and onResponseListener parses the reply: an unparseable reply
 * re-runs start, an "error" field shows a toast, and otherwise the limit and count go to
 * OnLimitAccess and a message built from the app's check-user template goes to OnExpirationDate.
 * killUser sends a GET to the kill path, retries on its own and reports through OnKillUser, which
 * must be set beforehand since it is called without a null check.
 */
package com.brivevio.utilities.checker;

import android.content.Context;
import android.text.Html;
import android.widget.Toast;

import androidx.collection.ArrayMap;

import com.config.APIService;
import com.config.helper.AppConfigHelper;
import com.config.helper.ConfigHelper;
import com.config.models.Config;
import com.config.utilities.JsonParser;
import com.google.gson.JsonObject;
import com.pridevik.VpnStatus;
import com.brivevio.R;

import es.dmoral.toasty.Toasty;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class CheckUser {

	protected final String url;
	protected final Context context;
	protected String username;
	/**
	 * Counts check requests sent by this instance, retries included; start stops sending once it
	 * reaches 10, and it is never reset.
	 */
	private int currentRetry = 0;
	protected OnExpirationDate onExpirationDate;
	protected OnLimitAccess onLimitAccess;
	protected OnKillUser onKillUser;
	private static final String PATH_CHECK = "/check/";
	private static final String PATH_KILL = "/kill/";

	public CheckUser(Context context, String url, String username) {
		this.context = context;
		this.url = url;
		this.username = username;
	}

	/**
	 * No separator or escaping is added: "/api" with username "bob" gives "/api/check/bob".
	 */
	private String buildUrl(String path, String username) {
		return url + path + username;
	}

	/**
	 * Only "#" is escaped, so it stays in the path rather than starting a fragment; returns null
	 * when java.net.URL rejects the string, for example one with no known protocol.
	 */
	private String validateUrl(String url) {
		try {

			url = url.replace("#", "%23");

			URL validUrl = new URL(url);
			return validUrl.toString();
		} catch (MalformedURLException e) {
			return null;
		}
	}

	/**
	 * The listener resends the same GET on its own APIService. requests starts at 1 for the first
	 * call, so getAndIncrement lets 9 more follow, 10 requests in all.
	 */
	public void killUser() {
		String url = buildUrl(PATH_KILL, this.username);
		String validateUrl = validateUrl(url);

		if (validateUrl == null || context == null) return;

		AtomicBoolean wasSuccessful = new AtomicBoolean(false);
		int maxRetries = 10;
		AtomicInteger requests = new AtomicInteger(1);

		APIService apiService = new APIService(context);

		apiService.setOnResponseDataListener(response -> {

			// An empty answer while no longer connected counts as killed
			if (response.isEmpty() && !VpnStatus.getLastState().equals("CONNECTED")) {
				onKillUser.onKill(true);
				return;
			}

			JsonObject jsonObject = JsonParser.jsonObject(response);

			// A "success" field ends the process with its value, whatever else the object holds.
			if (jsonObject != null && jsonObject.get("success") != null) {
				onKillUser.onKill(jsonObject.get("success").getAsBoolean());
				return;
			}

			// Request again, one request at a time and maxRetries in all, unless the server
			// reported an error
			if ((jsonObject == null || jsonObject.get("error") == null) && requests.getAndIncrement() < maxRetries) {
				apiService.executeGet(validateUrl);
				return;
			}

			// Reached when the server sent an "error" field or all 10 requests are used up.
			onKillUser.onKill(wasSuccessful.get());
		});

		apiService.executeGet(validateUrl);
	}

	/**
	 * Does nothing for the V2Ray modes; each call that sends a request counts one attempt toward
	 * the limit of 10.
	 */
	public void start() {

		Config config = ConfigHelper.getConfigDefault();

		if (config.getConfig_mode().equals(Config.V2RAY) || config.getConfig_mode().equals(Config.V2RAY_PROXY) || config.getConfig_mode().equals(Config.V2RAY_SSL_PROXY))
			return;

		String url = buildUrl(PATH_CHECK, this.username);

		String validateUrl = validateUrl(url);

		if (validateUrl == null || context == null || currentRetry >= 10) return;

		APIService apiService = new APIService(context);

		apiService.setOnResponseDataListener(this::onResponseListener);
		apiService.executeGet(validateUrl);
		currentRetry++;
	}

	public void onResponseListener(String response) {

		JsonObject jsonObject = JsonParser.jsonObject(response);

		if (jsonObject == null) {
			start();
			return;
		}

		String errorCheck = null;

		if (jsonObject.get("error") != null) {
			errorCheck = jsonObject.get("error").getAsString();
		}


		if (errorCheck != null) {
			Toasty.error(context, context.getString(R.string.error_chk_user, errorCheck), Toast.LENGTH_SHORT).show();
			return;
		}

		// ManagerCheckUser only treats a limit above -1 as a real limit.
		int limitConnectionValue = JsonParser.getInteger("limit_connection", jsonObject);
		int countConnectionValue = JsonParser.getInteger("count_connection", jsonObject);
		int expirationDaysValue = JsonParser.getInteger("expiration_days", jsonObject);
		String expirationDateValue = JsonParser.getString("expiration_date", jsonObject);

		// The limit callback runs only while the limiter is switched on in the app config.
		if (onLimitAccess != null && AppConfigHelper.getAppConfig().getApp_limiter_is_active())
			onLimitAccess.onLimit(limitConnectionValue, countConnectionValue);


		Map<String, String> messageMap = new ArrayMap<>();

		messageMap.put("{username}", this.username);
		messageMap.put("{validate}", expirationDateValue);
		// Pads to at least two digits with English digits: 5 becomes "05", while 123 stays "123".
		messageMap.put("{days}", String.format(Locale.ENGLISH, "%02d", expirationDaysValue));
		messageMap.put("{connections}", String.format(Locale.ENGLISH, "%02d", countConnectionValue));
		messageMap.put("{limit_connections}", String.format(Locale.ENGLISH, "%02d", limitConnectionValue));

		// Html.fromHtml turns the template's markup into plain text, so tags are gone before the
		// placeholders are filled.
		String message = String.valueOf(Html.fromHtml(AppConfigHelper.getAppConfig().getApp_text_check_user()));

		// replace changes every occurrence of a key; a null value is written as the text "null" by
		// String.valueOf.
		for (Map.Entry<String, String> entry : messageMap.entrySet()) {
			if (message.contains(entry.getKey())) {
				message = message.replace(entry.getKey(), String.valueOf(entry.getValue()));
			}
		}

		if (onExpirationDate != null) {
			onExpirationDate.onDate(message);
		}
	}

	public void setOnExpirationDate(OnExpirationDate onExpirationDate) {
		this.onExpirationDate = onExpirationDate;
	}


	public void setOnLimitAccess(OnLimitAccess onLimitAccess) {
		this.onLimitAccess = onLimitAccess;
	}

	public void setOnKillUser(OnKillUser onKillUser) {
		this.onKillUser = onKillUser;
	}

	public interface OnExpirationDate {
		void onDate(String date);
	}

	public interface OnLimitAccess {
		void onLimit(int limit, int connected);
	}

	public interface OnKillUser {
		void onKill(boolean killed);
	}

}
