/*
 * Decides at launch how the app signs in, then loads configuration and opens MainActivity. A
 * stored token plus categories under the current version marker skips login entirely. Otherwise,
 * on mobile data with socket mode available, socket logins start for config entries matching the
 * carrier names; in every other case the bundled access token goes through APIService. Every
 * response meets in validateLogin, which stores the token and user id and loads config over the
 * socket or through ConfigService. The atomic flags and counter are shared between worker threads
 * and the main thread, and ConfigService callbacks are heard only while the activity is resumed.
 */
package com.brivevio.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.config.APIService;
import com.config.helper.AndroidHelper;
import com.config.helper.ConfigHelper;
import com.config.services.ConfigService;
import com.config.utilities.JsonParser;
import com.config.utilities.Utils;
import com.google.gson.JsonObject;
import com.brivevio.BuildConfig;
import com.brivevio.R;
import com.brivevio.adapters.LoginConfigAdapter;
import com.brivevio.dialogs.DialogError;
import com.brivevio.utilities.Connectivity;
import com.brivevio.utilities.SocketLogin;

import es.dmoral.toasty.Toasty;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class SplashScreen extends AppCompatActivity implements ConfigService.OnUpdateSuccessListener {

    /**
     * Set by the first successful validateLogin. After that, later responses are ignored and any
     * retry goes straight to loading config.
     */
    private final AtomicBoolean loginSuccess = new AtomicBoolean(false);
    /**
     * Tells validateLogin where the response it is checking came from: a socket login loads config
     * over the same entry, an API login uses ConfigService.
     */
    private final AtomicBoolean socketLoginMode = new AtomicBoolean(false);
    /**
     * Number of carrier socket-login threads still running. The thread that brings it to zero
     * schedules the API fallback.
     */
    private final AtomicInteger countThreadLogin = new AtomicInteger(0);
    /**
     * Bound to the main looper so that worker threads can post validation and fallback steps onto
     * the UI thread.
     */
    private Handler handler;

    private ListView listView;
    private LoginConfigAdapter loginConfigAdapter;
    /**
     * Socket entry whose response is being validated. validateLogin reads it to fetch config
     * through the same host.
     */
    private JsonObject socketLoginObj;

    private LinearLayout modeLogin, configLoginArea;
    ActivityResultLauncher<String> requestPermissionLauncher;

    private Button modeNormal, modeSocket;

    private CardView listConfigLoginArea;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        // Registered during onCreate, as AndroidX requires launchers to be registered before the
        // activity starts. The grant result, true or false, goes to selectModeLoginApp.
        requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::selectModeLoginApp);

        handler = new Handler(Looper.getMainLooper());
        loginConfigAdapter = new LoginConfigAdapter(this);

        modeLogin = findViewById(R.id.modeLogin);
        modeNormal = findViewById(R.id.modeNormal);
        modeSocket = findViewById(R.id.modeSocket);
        configLoginArea = findViewById(R.id.configLoginArea);
        listView = findViewById(R.id.listConfigLogin);
        listConfigLoginArea = findViewById(R.id.listConfigLoginArea);

        listView.setAdapter(loginConfigAdapter);

        // The return stops button setup and login from running after startMainActivity has
        // finished this activity.
        if (isAppLogged()) {
            startMainActivity();
            return;
        }

        setupButton();
        closeProgress();

        Toasty.info(this, getString(R.string.initializing), Toast.LENGTH_SHORT).show();

        // The phone-state permission is requested only for the socket path. When it is already
        // granted, the request is skipped and the path proceeds as granted.
        if (!Connectivity.isConnectedWifi(this) && socketModeAvailable()) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                selectModeLoginApp(true);
            } else {
                requestPermissionLauncher.launch(Manifest.permission.READ_PHONE_STATE);
            }
        } else {
            doAppLogin();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ConfigService.addOnResponseListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ConfigService.removeOnResponseListener(this);
    }

    private void selectModeLoginApp(boolean isGranted) {
        // Wi-Fi is checked again here because this method also runs as the permission callback.
        if (Connectivity.isConnectedWifi(this)) {
            doAppLogin();
            return;
        }

        // Starts one worker per carrier name that matches a config entry. For example, two
        // matching carriers give a counter of 2 and two threads. The early return keeps the
        // single-carrier path below from also running.
        if (Connectivity.isConnectedMobile(this) && isGranted) {
            for (String carrierName : Connectivity.getCarrierNames(this)) {
                JsonObject configObj = loginConfigAdapter.getItem(carrierName);
                if (configObj != null) {
                    // Counted before it starts, so a thread that ends at once sees the others.
                    countThreadLogin.incrementAndGet();
                    new Thread(() -> socketLogin(configObj)).start();
                }
            }

            if (countThreadLogin.get() > 0) return;
        }

        // Reached without the permission, or when no carrier matched. Here the counter stays at
        // zero, so the worker's response, even an empty one, always reaches validateLogin.
        String carrierName = Connectivity.getCarrierName(this);
        JsonObject configObj = loginConfigAdapter.getItem(carrierName);

        if (configObj != null) {
            socketLogin(configObj);
        } else {
            doAppLogin();
        }
    }

    private void setupButton() {
        // The normal-mode button hides the chooser and falls back to API login.
        modeNormal.setOnClickListener(view -> {
            modeLogin.setVisibility(View.GONE);
            doAppLogin();
        });

        modeSocket.setOnClickListener(view -> showOffSocketLogin());
    }

    private void showProgress() {
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
    }

    private void closeProgress() {
        findViewById(R.id.progress).setVisibility(View.GONE);
    }

    /**
     * Shown after a failed login. The list of socket entries stays hidden until the socket button
     * is pressed.
     */
    private void showModeLogin() {
        closeProgress();
        listConfigLoginArea.setVisibility(View.VISIBLE);
        closeOffSocketLogin();
        modeLogin.setVisibility(View.VISIBLE);
    }

    private void closeModeLogin() {
        listConfigLoginArea.setVisibility(View.GONE);
        modeLogin.setVisibility(View.GONE);
    }

    private void showOffSocketLogin() {
        listConfigLoginArea.setVisibility(View.VISIBLE);
        configLoginArea.setVisibility(View.VISIBLE);
        // Setting the listener replaces the earlier one. The chosen row's entry logs in with the
        // counter at zero, so its result is always validated.
        listView.setOnItemClickListener((adapterView, view, position, id) -> {
            closeModeLogin();
            JsonObject configObj = (JsonObject) loginConfigAdapter.getItem(position);
            socketLogin(configObj);
        });
    }

    private void closeOffSocketLogin() {
        configLoginArea.setVisibility(View.GONE);
    }

    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Clears the splash and any activity below it, so Back does not return here.
        finishAffinity();
    }

    // A stored login is only reused when it was made by this app version
    private boolean isAppLogged() {
        // initialize runs before getCategories is read. A matching marker still needs a non-empty
        // token and at least one category. A missing or different marker is overwritten, so a
        // login made now can be reused on the next launch.
        ConfigHelper.initialize();
        String versionName = AndroidHelper.retrieveValue("APP_VERSION_NAME");

        if (!versionName.isEmpty() && "3.3.3".equals(versionName)) {
            return !AndroidHelper.getToken().isEmpty() && ConfigHelper.getCategories().size() > 0;
        } else {
            AndroidHelper.storeData("APP_VERSION_NAME", "3.3.3");
            return false;
        }
    }

    private void doAppLogin() {
        showProgress();

        // Already logged in, for example when the fallback or the button runs after a success:
        // only config is loaded.
        if (loginSuccess.get()) {
            ConfigService.start(this);
            return;
        }

        HashMap<String, String> credentials = new HashMap<String, String>() {{
            put("access_token", Utils.loadFileFromAssets(SplashScreen.this, "access_token"));
        }};

        APIService apiService = new APIService(this, credentials);
        apiService.setOnResponseDataListener(response -> {
            // Cleared so that a successful API response loads config through ConfigService rather
            // than a socket.
            socketLoginMode.set(false);
            validateLogin(response);
        });

        apiService.execute("raw");
    }

    private void showDialogError(String title, String description, DialogInterface.OnDismissListener listener) {
        DialogError dialogError = new DialogError(this);
        dialogError.setOnDismissListener(listener);
        dialogError.create(title, description);
    }

    private boolean socketModeAvailable() {
        return BuildConfig.SOCKET_MODE && !Utils.loadFileFromAssets(this, "config.json").isEmpty();
    }

    /**
     * Synchronized because responses arrive from main-thread posts and the APIService callback,
     * and only the first success may proceed. Success needs parsable JSON with a data object, a
     * non-empty response and status 200. For example, status 401 with data.error shows that error
     * in the dialog. When the dialog closes, the mode chooser appears if socket mode exists;
     * otherwise the app closes.
     */
    public synchronized void validateLogin(String response) {
        if (loginSuccess.get()) return;

        JsonObject jObject = JsonParser.jsonObject(response);
        JsonObject data = jObject != null ? jObject.getAsJsonObject("data") : null;

        if (data != null && !response.isEmpty() && JsonParser.getInteger("status", jObject) == 200) {
            loginSuccess.set(true);

            AndroidHelper.setToken(data.get("access_token").getAsString());
            AndroidHelper.setUserId(data.get("id").getAsInt());

            if (socketLoginMode.get()) {
                getConfigFromSocket(socketLoginObj);
            } else {
                ConfigService.start(this);
            }
        } else {
            showDialogError(getString(R.string.login_error), getMessageError(response), dialogInterface -> {
                if (socketModeAvailable()) {
                    showModeLogin();
                } else {
                    finishAffinity();
                }
            });

            closeOffSocketLogin();
        }
    }

    /**
     * Returns the data.error text when the response carries a data object, otherwise the generic
     * login-error string.
     */
    private String getMessageError(String response) {
        JsonObject jObject = JsonParser.jsonObject(response);
        JsonObject data = jObject != null ? jObject.getAsJsonObject("data") : null;

        return data != null ? data.get("error").getAsString() : getString(R.string.login_error_message);
    }

    private void socketLogin(JsonObject socketLoginObj) {
        // Posted to the UI thread because the carrier loop calls this from worker threads.
        runOnUiThread(this::showProgress);

        if (loginSuccess.get()) {
            getConfigFromSocket(socketLoginObj);
            return;
        }

        // A JSON null payload or sni becomes a Java null. The host and port must be present.
        String payload = !socketLoginObj.get("payload").isJsonNull() ? socketLoginObj.get("payload").getAsString() : null;
        String sni = !socketLoginObj.get("sni").isJsonNull() ? socketLoginObj.get("sni").getAsString() : null;

        SocketLogin socketLogin = new SocketLogin(payload, sni, socketLoginObj.get("host").getAsString(), socketLoginObj.get("port").getAsInt());

        new Thread(() -> {
            String response = socketLogin.login(Utils.loadFileFromAssets(this, "access_token"), Utils.getDeviceIMEI(SplashScreen.this.getApplicationContext()), Utils.getDeviceData());

            // A null response is forwarded only by the last or only running thread, so one failing
            // carrier shows no error while others may still succeed. With three threads, a first
            // failure sees a count of 3 and is skipped.
            if (response != null || countThreadLogin.get() <= 1) {
                // Set with the validation it belongs to, so another thread's response cannot
                // replace them before it runs.
                handler.post(() -> {
                    socketLoginMode.set(true);
                    this.socketLoginObj = socketLoginObj;
                    validateLogin(response != null ? response : "");
                });
            }

            // Once every thread has finished without success, falls back to API login. Posted, so
            // it runs on the main thread after the validations posted before it.
            if (countThreadLogin.decrementAndGet() == 0) {
                handler.post(() -> {
                    if (!loginSuccess.get())
                        doAppLogin();
                });
            }
        }).start();
    }

    /**
     * Builds its own ConfigService and feeds it the socket's config response. A null entry or a
     * null response is passed as an empty string.
     */
    private void getConfigFromSocket(JsonObject socketLoginObj) {
        ConfigService configService = new ConfigService(this);

        if (socketLoginObj == null) {
            configService.onResult("");
            return;
        }

        // Unlike socketLogin, a missing payload or sni key is tolerated here as well as a JSON
        // null.
        String payload = socketLoginObj.get("payload") != null && !socketLoginObj.get("payload").isJsonNull() ? socketLoginObj.get("payload").getAsString() : null;
        String sni = socketLoginObj.get("sni") != null && !socketLoginObj.get("sni").isJsonNull() ? socketLoginObj.get("sni").getAsString() : null;

        SocketLogin socketLogin = new SocketLogin(payload, sni, socketLoginObj.get("host").getAsString(), socketLoginObj.get("port").getAsInt());

        new Thread(() -> {
            // Sends the stored token and user id from the successful login, plus device
            // identifiers, and runs off the main thread because it does network work.
            String response = socketLogin.loadConfig(AndroidHelper.getToken(), Utils.getDeviceIMEI(SplashScreen.this.getApplicationContext()), Utils.getDeviceData(), String.valueOf(AndroidHelper.getUserId()));
            configService.onResult(response != null ? response : "");
        }).start();
    }

    @Override
    public void onUpdateSuccess(boolean isSuccess) {
        // isSuccess is not read. The outcome depends only on whether categories exist after
        // reloading.
        ConfigHelper.initialize();

        if (ConfigHelper.getCategories().isEmpty()) {
            // Posted to the main looper so that the dialog is built on the UI thread, whichever
            // thread reports the update.
            handler.post(() -> showDialogError(getString(R.string.config_not_found), getString(R.string.config_not_found_message), dialogInterface -> finishAffinity()));
            return;
        }

        startMainActivity();
    }
}
