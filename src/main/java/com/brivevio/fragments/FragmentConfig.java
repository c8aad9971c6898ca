/*
 * Runs the screen where the user picks a saved VPN configuration, types its credentials and starts
 * or stops the tunnel. The text fields write each non-empty edit straight into the default Config
 * held by ConfigHelper, which is the state every other method reads back. A tap on the button goes
 * through validateConfig, which either stops an active tunnel or checks the fields for the
 * selected mode and then starts the tunnel. VPN state events, config-update results and app-theme
 * responses arrive through listeners registered in onResume. Those callbacks post their view work
 * to the handler, which refreshes the fields, button label and theme colors.
 */
package com.brivevio.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.config.helper.AppConfigHelper;
import com.config.helper.ConfigHelper;
import com.config.models.AppConfig;
import com.config.models.Config;
import com.config.services.ConfigAppService;
import com.config.services.ConfigService;
import com.pridevik.ConnectionStatus;
import com.pridevik.VPNMode;
import com.pridevik.VpnStatus;
import com.brivevio.AppGLTunnel;
import com.brivevio.R;
import com.brivevio.activities.MainActivity;
import com.brivevio.dialogs.DialogError;
import com.brivevio.dialogs.DialogMessageManager;
import com.brivevio.fragments.utils.ConfigDialog;
import com.brivevio.services.CheckerUserService;
import com.brivevio.services.MessageAppService;
import com.service.VpnManager;

import de.blinkt.openvpn.utils.OVPNManager;

import es.dmoral.toasty.Toasty;

/**
 * Acts as its own listener for clicks, VPN state, config errors, config updates and app-config
 * responses; onResume and onPause add and remove most of these, while the error listener is
 * cleared only in onDestroy.
 */
public class FragmentConfig extends Fragment implements View.OnClickListener, ConfigService.OnUpdateErrorListener, VpnStatus.StateListener, ConfigService.OnUpdateSuccessListener, ConfigAppService.OnResponseListener {

    /**
     * Host activity cast in onViewCreated; it is the context for the config and error dialogs.
     */
    private MainActivity mainActivity;
    private Button btnVpnSetup;
    private LinearLayout configArea, uuidArea, usernameArea, passwordArea;
    private TextView configName, configMode;
    private ImageView iconConfig, iconLock, iconLockUUID, iconPerson, iconDrop, ic_password_toggle, ic_password_toggle_uuid;
    private EditText configUsername, configPassword, configUUID;
    /**
     * Stays null until the config area is first tapped; updateAppConfig and onUpdateSuccess
     * recolor it only when set.
     */
    private ConfigDialog configDialog;
    /**
     * Created with no looper argument in onViewCreated, so it posts to the main thread that runs
     * that callback; listener callbacks use it to touch views.
     */
    private Handler handler;
    /**
     * Theme settings (colors, dialog image), read again from AppConfigHelper before each use so
     * later responses take effect.
     */
    private AppConfig appConfig;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_config, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The cast throws ClassCastException if this fragment is hosted by any activity other than
        // MainActivity.
        mainActivity = (MainActivity) getActivity();
        this.handler = new Handler();

        configArea = view.findViewById(R.id.configArea);
        configArea.setOnClickListener(this);

        // init must run before getAppConfig so the theme object is loaded.
        AppConfigHelper.init();
        this.appConfig = AppConfigHelper.getAppConfig();

        this.iconConfig = view.findViewById(R.id.icon_config);
        this.iconLock = view.findViewById(R.id.iconLock);
        this.iconLockUUID = view.findViewById(R.id.iconLockUUID);
        this.iconPerson = view.findViewById(R.id.iconPerson);
        this.iconDrop = view.findViewById(R.id.iconDrop);
        this.ic_password_toggle = view.findViewById(R.id.ic_password_toggle);
        this.ic_password_toggle_uuid = view.findViewById(R.id.ic_password_toggle_uuid);
        this.usernameArea = view.findViewById(R.id.usernameArea);
        this.passwordArea = view.findViewById(R.id.passwordArea);
        this.uuidArea = view.findViewById(R.id.uuidArea);

        configUsername = view.findViewById(R.id.configUsername);
        // An empty delimiter makes the watcher strip spaces and newlines. Only non-empty text is
        // saved, so clearing the field leaves the last stored username in the default config.
        configUsername.addTextChangedListener(new SpaceReplacer(configUsername, "", s -> {
            Config config = ConfigHelper.getConfigDefault();
            if (s != null && !s.isEmpty()) {
                config.setUsername(s);
                ConfigHelper.setConfigDefault(config);
            }
        }));

        configPassword = view.findViewById(R.id.configPassword);
        // Same as the username field, but it stores the password.
        configPassword.addTextChangedListener(new SpaceReplacer(configPassword, "", s -> {
            Config config = ConfigHelper.getConfigDefault();
            if (s != null && !s.isEmpty()) {
                config.setPassword(s);
                ConfigHelper.setConfigDefault(config);
            }
        }));

        configUUID = view.findViewById(R.id.configUUID);
        // Same pattern for the V2Ray UUID used by modes above 7.
        configUUID.addTextChangedListener(new SpaceReplacer(configUUID, "", s -> {
            Config config = ConfigHelper.getConfigDefault();
            if (s != null && !s.isEmpty()) {
                config.setV2ray_uuid(s);
                ConfigHelper.setConfigDefault(config);
            }
        }));

        this.configName = view.findViewById(R.id.configName);
        this.configMode = view.findViewById(R.id.configMode);

        btnVpnSetup = view.findViewById(R.id.btnVpnSetup);
        btnVpnSetup.setOnClickListener(this);

        // updateAppConfig touches every view found above, so it must come after all findViewById
        // calls.
        ConfigHelper.initialize();
        updateAppConfig();

        // Any input type other than the visible-password variation, such as the layout's initial
        // one, falls to the else branch, so that tap reveals the text.
        ic_password_toggle.setOnClickListener(v -> {
            // The theme is read on each tap, so the icon takes the current icon color, or white
            // when none is set.
            this.appConfig = AppConfigHelper.getAppConfig();
            @ColorInt int iconColor = Color.WHITE;
            if (this.appConfig != null && this.appConfig.getIconColor() != null) {
                iconColor = Color.parseColor(this.appConfig.getIconColor());
            }

            // The else branch stores this variation alone, so the next tap matches here and masks
            // the text again, switching the icon to the reveal image.
            if (configPassword.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                configPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                Drawable d = getResources().getDrawable(R.drawable.ic_visibility);
                d.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
                ic_password_toggle.setImageDrawable(d);
            } else {
                configPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                Drawable d = getResources().getDrawable(R.drawable.ic_visibility_off);
                d.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
                ic_password_toggle.setImageDrawable(d);
            }
        });

        // Same reveal and mask toggle as the password field, applied to the UUID field and its own
        // icon.
        ic_password_toggle_uuid.setOnClickListener(v -> {
            this.appConfig = AppConfigHelper.getAppConfig();
            @ColorInt int iconColor = Color.WHITE;
            if (this.appConfig != null && this.appConfig.getIconColor() != null) {
                iconColor = Color.parseColor(this.appConfig.getIconColor());
            }

            if (configUUID.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                configUUID.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                Drawable d = getResources().getDrawable(R.drawable.ic_visibility);
                d.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
                ic_password_toggle_uuid.setImageDrawable(d);
            } else {
                configUUID.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                Drawable d = getResources().getDrawable(R.drawable.ic_visibility_off);
                d.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
                ic_password_toggle_uuid.setImageDrawable(d);
            }
        });
    }

    /**
     * Applies the app theme to this screen. Each color is an optional string given to
     * Color.parseColor, which throws IllegalArgumentException if it cannot parse it.
     * Show_config_mode 0 hides the mode label, 1 shows it, and any other value leaves it as it
     * was.
     */
    private void updateAppConfig() {
        this.appConfig = AppConfigHelper.getAppConfig();
        if (appConfig.getShow_config_mode() == 0) {
            this.configMode.setVisibility(View.GONE);
        }
        if (appConfig.getShow_config_mode() == 1) {
            this.configMode.setVisibility(View.VISIBLE);
        }
        if (appConfig.getTextColor() != null) {
            @ColorInt int color = Color.parseColor(appConfig.getTextColor());
            this.configName.setTextColor(color);
            this.configMode.setTextColor(color);
            this.configUsername.setTextColor(color);
            this.configUsername.setHintTextColor(color);
            this.configPassword.setHintTextColor(color);
            this.configPassword.setTextColor(color);
            this.configUUID.setHintTextColor(color);
            this.configUUID.setTextColor(color);
            // getTextCursorDrawable exists only from API 29, hence the guard.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                this.configUsername.getTextCursorDrawable().setTintList(ColorStateList.valueOf(color));
                this.configPassword.getTextCursorDrawable().setTintList(ColorStateList.valueOf(color));
            }
            this.btnVpnSetup.setTextColor(color);
        }
        if (appConfig.getIconColor() != null) {
            @ColorInt int color = Color.parseColor(appConfig.getIconColor());
            this.iconConfig.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            this.iconPerson.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            this.iconLock.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            this.iconLockUUID.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            this.iconDrop.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            this.ic_password_toggle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            this.ic_password_toggle_uuid.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        if (appConfig.getButtonColor() != null) {
            @ColorInt int color = Color.parseColor(appConfig.getButtonColor());
            // The button style must be a StateListDrawable whose items are GradientDrawables, or
            // the casts below throw. On API 29 and up each state's fill is also set directly,
            // because getStateCount and getStateDrawable start there.
            Drawable fragmentDrawable = getResources().getDrawable(R.drawable.btn_vpn_style);
            fragmentDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            btnVpnSetup.setBackground(fragmentDrawable);
            StateListDrawable drawable = (StateListDrawable) btnVpnSetup.getBackground();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                for (int i = 0; i < drawable.getStateCount(); i++) {
                    GradientDrawable drawableItem = (GradientDrawable) drawable.getStateDrawable(i);
                    drawableItem.setColor(color);
                }
            }

        }
        if (appConfig.getBorderColor() != null) {
            // The four area backgrounds must be GradientDrawables; each gets a 3-pixel stroke in
            // the border color.
            @ColorInt int color = Color.parseColor(appConfig.getBorderColor());
            ((GradientDrawable) this.configArea.getBackground()).setStroke(3, color);
            ((GradientDrawable) this.usernameArea.getBackground()).setStroke(3, color);
            ((GradientDrawable) this.passwordArea.getBackground()).setStroke(3, color);
            ((GradientDrawable) this.uuidArea.getBackground()).setStroke(3, color);
        }
        // The dialog exists only after the config area was tapped, so it is recolored only then.
        if (configDialog != null) {
            configDialog.updateDialogColor();
        }
    }

    /**
     * Doubles as the connect/disconnect toggle: an active tunnel is stopped with no field checks.
     * Otherwise a configuration must be chosen, and its mode picks which fields are required. For
     * example, mode 5 needs username and password, while mode 8 needs only the UUID.
     */
    private void validateConfig() {
        if (VpnStatus.isVPNActive()) {
            stopVpnTunnel();
            return;
        }

        Config config = ConfigHelper.getConfigDefault();
        if (config.getName() == null || config.getConfig_mode() == null) {
            // Opens the config picker through onClick, as if the user had tapped the config area.
            configArea.performClick();
            Toasty.info(requireContext(), getString(R.string.choose_config), Toast.LENGTH_SHORT).show();
            return;
        }
        // Modes up to 7 authenticate with username/password, higher modes with a V2Ray UUID
        if (config.getConfigMode() <= 7) {
            // Checks for a null Editable before reading it, so a missing text buffer counts as
            // empty.
            String username = configUsername.getText() != null ? configUsername.getText().toString() : null;
            if (username == null || username.isEmpty()) {
                configUsername.setError(getString(R.string.username_config_invalid));
                return;
            }
            String password = configPassword.getText() != null ? configPassword.getText().toString() : null;
            if (password == null || password.isEmpty()) {
                configPassword.setError(getString(R.string.password_config_invalid));
                return;
            }
            // Clears errors left by earlier failed attempts before saving.
            configUsername.setError(null);
            configPassword.setError(null);
            configUUID.setError(null);

            config.setUsername(username);
            config.setPassword(password);
            // Nulling the UUID keeps a single kind of credential in the saved config.
            config.setV2ray_uuid(null);
            ConfigHelper.setConfigDefault(config);

            startVpnTunnel();
            return;
        }

        // UUID branch for modes above 7; username and password are nulled below for the same
        // reason the UUID is nulled above.
        String v2ray_uuid = configUUID.getText().toString();
        if (v2ray_uuid.isEmpty()) {
            configUUID.setError(getString(R.string.uuid_invalid));
            return;
        }

        configUsername.setError(null);
        configPassword.setError(null);
        configUUID.setError(null);

        config.setUsername(null);
        config.setPassword(null);
        config.setV2ray_uuid(v2ray_uuid);
        ConfigHelper.setConfigDefault(config);

        startVpnTunnel();
    }

    /**
     * Starts the user-check and message services first, then picks the tunnel by mode. Modes 1 to
     * 4 use VpnManager and 5 to 7 use OVPNManager; any other mode, such as 0 or 8, only shows the
     * not-supported toast after the services have started.
     */
    public void startVpnTunnel() {
        CheckerUserService.startServiceCheckUser(requireContext());
        MessageAppService.startMessageAppService(requireContext());
        Config config = ConfigHelper.getConfigDefault();
        if (config.getConfigMode() > 0 && config.getConfigMode() <= 4) {
            VpnManager.startActivityVpn(requireContext());
            return;
        }
        if (config.getConfigMode() > 4 && config.getConfigMode() <= 7) {
            OVPNManager.startActivityVpn(requireContext());
            return;
        }
        Toasty.error(requireContext(), R.string.config_not_supported, Toast.LENGTH_SHORT).show();
    }

    /**
     * Stops the helper services, then the tunnel type VpnStatus reports as running. For SSH, the
     * application context is used while the app is in the background.
     */
    public void stopVpnTunnel() {
        CheckerUserService.stopServiceCheckUser(requireContext());
        MessageAppService.stopMessageAppService(requireContext());
        if (VpnStatus.getVpnMode().equals(VPNMode.OPENVPN)) {
            OVPNManager.stop(requireContext());
            return;
        }
        if (VpnStatus.getVpnMode().equals(VPNMode.SSH)) {
            Context context = !AppGLTunnel.isAppInBackground() ? requireContext() : AppGLTunnel.getAppInstance().getApplicationContext();
            VpnManager.stop(context);
            return;
        }
        Toasty.error(requireContext(), R.string.config_not_supported, Toast.LENGTH_SHORT).show();
    }

    /**
     * Syncs the views with the saved config and VPN state. Setting the texts fires the
     * SpaceReplacer watchers, which write the same values back. Fields are locked while the VPN is
     * active, and modes above 7 swap the username and password areas for the UUID area.
     */
    private void updateUI(String state) {
        Config config = ConfigHelper.getConfigDefault();
        // Fills the fields when either the name or the mode string is set.
        if (config.getName() != null || config.getConfig_mode() != null) {
            configUsername.setText(config.getUsername());
            configPassword.setText(config.getPassword());
            configUUID.setText(config.getV2ray_uuid());
            configName.setText(config.getName());
            configMode.setText(config.getConfig_mode());
        }

        final boolean isActive = VpnStatus.isVPNActive();
        configUsername.setEnabled(!isActive);
        configPassword.setEnabled(!isActive);
        configUUID.setEnabled(!isActive);

        usernameArea.setVisibility(View.VISIBLE);
        passwordArea.setVisibility(View.VISIBLE);
        uuidArea.setVisibility(View.GONE);
        if (config.getConfigMode() > 7) {
            usernameArea.setVisibility(View.GONE);
            passwordArea.setVisibility(View.GONE);
            uuidArea.setVisibility(View.VISIBLE);
        }

        // state must not be null. STOPPING shows its own label; every other state shows Stop or
        // Build depending on whether the VPN is active.
        if (state.equals("STOPPING")) {
            btnVpnSetup.setText(R.string.state_stopping);
            return;
        }

        btnVpnSetup.setText(isActive ? R.string.stop : R.string.btn_build_vpn);
    }

    @Override
    public void onDestroy() {
        // Resets the shared flag kept by DialogMessageManager when the screen is destroyed.
        DialogMessageManager.alertMessage.set(false);
        // The error listener stays set while paused, so a 401 in the background still stops the
        // tunnel; a gone screen hears it no more.
        if (ConfigService.errorListener == this)
            ConfigService.setOnUpdateErrorListener(null);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Mirrors onResume so a paused screen gets no state or response callbacks.
        VpnStatus.removeStateListener(this);
        ConfigService.removeOnResponseListener(this);
        ConfigAppService.removeOnResponseListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        // Registered before anything else so state changes while resuming reach updateUI.
        VpnStatus.addStateListener(this);
        ConfigService.addOnResponseListener(this);

        // An empty category list means configurations have not loaded yet, so the user is told
        // they are being fetched.
        if (ConfigHelper.getCategories().size() <= 0) {
            Toasty.info(requireContext(), R.string.getting_configurations, Toast.LENGTH_SHORT).show();
        }
        // Compared by identity in onDestroy, so only this instance clears it.
        ConfigService.setOnUpdateErrorListener(this);
        ConfigAppService.addOnResponseListener(this);

        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Dispatch by view id; the button and the config area are the only views given this
        // listener.
        if (v.getId() == btnVpnSetup.getId()) {
            validateConfig();
        }

        if (v.getId() == configArea.getId()) {
            // A new dialog on each tap, kept in the field so theme updates can recolor it.
            configDialog = new ConfigDialog(mainActivity);
            configDialog.start(config -> {
                // Picking a config while connected stops the tunnel and starts it again 200 ms
                // later with the new selection.
                if (VpnStatus.isVPNActive()) {
                    stopVpnTunnel();
                    handler.postDelayed(this::startVpnTunnel, 200);
                }
                updateUI(VpnStatus.getLastState());
            });
        }
    }

    @Override
    public void updateState(String state, String message, int localizedResId, ConnectionStatus level, Intent intent) {
        handler.post(() -> updateUI(state));
        // A failed login also opens the credentials error dialog after the UI refresh.
        if (state.equals("AUTH_FAILED")) {
            handler.post(this::showPasswordError);
        }
    }

    private void showPasswordError() {
        // Passes the invalid-data image from the theme, or null when no theme is loaded.
        String app_dialog_image_invalid_data = this.appConfig != null ? this.appConfig.getApp_dialog_image_invalid_data() : null;
        DialogError dialog = new DialogError(mainActivity, app_dialog_image_invalid_data);
        dialog.create(getString(R.string.title_pass_user_error), getString(R.string.username_password_invalid));
    }

    @Override
    public void onError(int errorCode) {
        if (errorCode == 401) {
            stopVpnTunnel();
            if (!AppGLTunnel.isAppInBackground()) {
                DialogError dialog = new DialogError(mainActivity);
                dialog.create(getString(R.string.not_authorized_title), getString(R.string.not_authorized_message));
            }
        }
    }

    /**
     * Shows an error dialog that runs the given listener when it is dismissed.
     */
    private void showDialogError(String title, String message, DialogInterface.OnDismissListener dismissListener) {
        DialogError dialog = new DialogError(getContext());
        dialog.setOnDismissListener(dismissListener);
        dialog.create(title, message);
    }

    @Override
    public void onUpdateSuccess(boolean state) {
        if (state) {
            ConfigHelper.initialize();
            if (configDialog != null) {
                configDialog.updateDialogColor();
            }
            handler.post(() -> Toasty.success(requireContext(), R.string.settings_updated, Toast.LENGTH_SHORT).show());
        }
        if (ConfigHelper.getCategories().isEmpty()) {
            handler.post(() -> showDialogError(getString(R.string.config_not_found), getString(R.string.config_not_found_message), dialog -> requireActivity().finishAffinity()));
        }
    }

    @Override
    public void onResponse(boolean response) {
        updateAppConfig();
    }

    @Override
    public void setConnectedVPN(String uuid) {

    }

    /**
     * TextWatcher that replaces each space and newline with the delimiter, then hands the result
     * to a callback. Calling setText inside afterTextChanged runs this watcher again. The second
     * pass finds nothing to replace, which ends the loop, so the callback fires twice for one
     * edit. A delimiter containing a space or newline would never settle.
     */
    public static class SpaceReplacer implements TextWatcher {
        private final EditText editText;
        private final String delimiter;
        private final AfterTextChanged afterTextChanged;

        public SpaceReplacer(EditText editText, String delimiter, AfterTextChanged afterTextChanged) {
            this.editText = editText;
            this.delimiter = delimiter;
            this.afterTextChanged = afterTextChanged;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String originalText = s.toString();
            // replaceAll treats its replacement as a regex replacement string, so a delimiter
            // holding $ or \ is not inserted literally.
            String updatedText = originalText
                    .replaceAll(" ", this.delimiter)
                    .replace("\n", this.delimiter);

            if (!originalText.equals(updatedText)) {
                this.editText.setText(updatedText);
            }

            // Moves the caret to the end after every edit, including edits made in the middle of
            // the text.
            this.editText.setSelection(updatedText.length());

            if (this.afterTextChanged != null) {
                this.afterTextChanged.textChanged(updatedText);
            }
        }

        /**
         * Receives the cleaned text after each change.
         */
        public interface AfterTextChanged {
            void textChanged(String text);
        }
    }
}
