/*
 * Main screen of the VPN client: it hosts the config fragment, shows a log list in an anchored
 * bottom sheet, and themes itself from the app config held by AppConfigHelper. onCreate starts the
 * config services, builds the views, applies the theme through updateLayout and registers a
 * broadcast receiver that turns service start and stop messages into VPN state updates. Between
 * onResume and onPause it listens to VpnStatus for state text and to ConfigAppService for config
 * responses; each response reloads the config and runs updateLayout again. When a background image
 * is configured, a Glide target swaps the plain color for that image and lays the window out
 * behind the system bars.
 */
package com.brivevio.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.config.helper.AndroidHelper;
import com.config.helper.AppConfigHelper;
import com.config.helper.ConfigHelper;
import com.config.models.AppConfig;
import com.config.models.Config;
import com.config.services.ConfigAppService;
import com.config.services.ConfigService;
import com.pridevik.ConnectionStatus;
import com.pridevik.VPNMode;
import com.pridevik.VpnStatus;
import com.pridevik.receiver.AppActions;
import com.brivevio.R;
import com.brivevio.adapters.LoggerAdapter;
import com.brivevio.databinding.ActivityMainBinding;
import com.brivevio.dialogs.DialogExitApp;
import com.brivevio.fragments.FragmentConfig;
import com.brivevio.utilities.checker.ManagerCheckUser;
import com.trafi.anchorbottomsheetbehavior.AnchorBottomSheetBehavior;

import es.dmoral.toasty.Toasty;

import java.io.IOException;

public class MainActivity extends AppCompatActivity implements VpnStatus.StateListener, ConfigAppService.OnResponseListener {

    private Toolbar toolbar_main;
    private CardView vpnState;
    private TextView vpnStateText;
    private RecyclerView appLogger;
    private AnchorBottomSheetBehavior bottomSheetBehavior;
    private AppConfig appConfig;
    /**
     * Created on the main thread in onCreate, so runnables posted from VPN state callbacks run on
     * the UI thread where views may be touched.
     */
    private Handler handler;
    private MainActivityHandler mainActivityHandler;
    /**
     * Background color string last applied by updateLayout; repeated config responses carrying the
     * same color skip the window and background recoloring.
     */
    private String lastBackgroundColor;
    private ActivityMainBinding binding;
    private FragmentConfig fragmentConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Both services start before AppConfigHelper.init and getAppConfig, so the first layout
        // pass uses whatever config is already stored; fresh data arrives later through
        // onResponse.
        ConfigAppService.start(this);
        ConfigService.start(this);

        handler = new Handler();
        AppConfigHelper.init();
        appConfig = AppConfigHelper.getAppConfig();

        fragmentConfig = new FragmentConfig();

        // On recreation the fragment manager restores the fragment added earlier, so it is added
        // only on first creation to avoid stacking a second copy in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, fragmentConfig)
                    .commitNow();
        }

        // layout ui init


        toolbar_main = binding.toolbar.toolbarMain;

        // logger
        vpnState = binding.loggerApp.vpnState;
        vpnStateText = binding.loggerApp.vpnStateText;

        LoggerAdapter loggerAdapter = new LoggerAdapter(this);

        appLogger = binding.loggerApp.appLogger;
        appLogger.setLayoutManager(new LinearLayoutManager(this));
        appLogger.setAdapter(loggerAdapter);
        appLogger.setScrollY(130);

        // After each data change it waits 200 ms, then scrolls to the last row. getItemCount() - 1
        // is the last index, so with 5 rows it scrolls to 4, while with one row the index is 0 and
        // nothing scrolls.
        loggerAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                appLogger.postDelayed(() -> {
                    int itemCount = loggerAdapter.getItemCount() - 1;
                    if (itemCount <= 0) return;
                    appLogger.smoothScrollToPosition(itemCount);
                }, 200);
            }
        });

        // Anchor bottom sheet behavior
        bottomSheetBehavior = AnchorBottomSheetBehavior.from(findViewById(R.id.bottomSheet));

        // The sheet starts hidden with collapsing skipped, so the logger menu item switches it
        // between hidden and expanded; 65 is the peek height in pixels.
        bottomSheetBehavior.setSkipCollapsed(true);
        bottomSheetBehavior.setHideable(true);
        bottomSheetBehavior.setPeekHeight(65);
        bottomSheetBehavior.setState(AnchorBottomSheetBehavior.STATE_HIDDEN);

        bottomSheetBehavior.addBottomSheetCallback(new ABottomSheetBehavior());

        // SetupSupportBar
        setSupportActionBar(toolbar_main);
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(null);

        // Logo and contact button are set here and again at the end of updateLayout, so the config
        // is applied even when updateLayout returns early because there is none.
        setLogoImage();
        setButtonContact();

        updateLayout();

        if (mainActivityHandler == null) {
            mainActivityHandler = new MainActivityHandler();
        }

        // The receiver lives from onCreate to onDestroy. Clearing the field after unregistering
        // keeps a second onDestroy pass from unregistering twice, which throws. Not exported, so
        // only this app's broadcasts reach it.
        ContextCompat.registerReceiver(this, mainActivityHandler, new IntentFilter(AppActions.BROADCAST_ACTION_ACTIVITY), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Listeners are removed here and added back in onResume, so state text and config reloads
        // only reach the activity while it is in the foreground.
        VpnStatus.removeStateListener(this);
        ConfigAppService.removeOnResponseListener(this);

    }

    @Override
    protected void onDestroy() {
        if (mainActivityHandler != null) {
            unregisterReceiver(mainActivityHandler);
            mainActivityHandler = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        ConfigAppService.addOnResponseListener(this);

        VpnStatus.addStateListener(this);

        hideKeyboard(this);
    }

    /**
     * Called from onResume so that no soft keyboard stays open when the screen comes back.
     */
    public void hideKeyboard(AppCompatActivity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Shows the contact area only when a non-empty contact link is configured. The icon path is
     * built from the icon name's text before its first underscore: an icon named "abc_phone.png"
     * loads from "abc/abc_phone.png".
     */
    private void setButtonContact() {

        if (appConfig == null || appConfig.getAppContactLink() == null || appConfig.getAppContactLink().isEmpty()) {
            binding.areaContact.setVisibility(View.GONE);
            return;
        }

        binding.areaContact.setVisibility(View.VISIBLE);

        if (appConfig.getAppContactIcon() != null) {
            String appContactIconParts = appConfig.getAppContactIcon().split("_")[0];
            String app_contact_icon_path = appContactIconParts + "/" + appConfig.getAppContactIcon();
            Glide.with(this).load(app_contact_icon_path).into(binding.imageContact);
        }

        binding.areaContact.setOnClickListener(v -> {
            // Any failure while opening the link, such as no app handling the URI, ends in an
            // error toast instead of a crash.
            try {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(appConfig.getAppContactLink()));
                startActivity(i);
            } catch (Exception e) {
                Toasty.error(this, R.string.error_button_contact, Toast.LENGTH_SHORT).show();
            }
        });

        binding.imageContact.setVisibility(View.VISIBLE);
    }

    /**
     * Sizes and loads the logo. A configured width or height above zero replaces the default of
     * 150; without a config it falls back to the first asset in the pictures folder whose name
     * contains "logo.".
     */
    private void setLogoImage() {
        // SelectDefaultAppLogo
        appConfig = AppConfigHelper.getAppConfig();
        int widthLogo = 150;
        int heightLogo = 150;
        if (appConfig != null && appConfig.getLogo_width() > 0) {
            widthLogo = appConfig.getLogo_width();
        }
        if (appConfig != null && appConfig.getLogo_height() > 0) {
            heightLogo = appConfig.getLogo_height();
        }

        // scale the logo up by 75 percent
        widthLogo = (int) ((widthLogo) * 1.75 + 1);
        heightLogo = (int) ((heightLogo) * 1.75 + 1);

        binding.appLogoImage.getLayoutParams().width = widthLogo;
        binding.appLogoImage.getLayoutParams().height = heightLogo;

        // A config with an empty logo string hides the logo and its card while keeping their
        // space; only a null logo or a missing config falls back to the bundled asset.
        if (appConfig != null && appConfig.getAppLogo() != null) {
            if (appConfig.getAppLogo().isEmpty()) {
                binding.appLogoImage.setVisibility(View.INVISIBLE);
                binding.cardAppLogo.setVisibility(View.INVISIBLE);
            } else {
                binding.appLogoImage.setVisibility(View.VISIBLE);
                binding.cardAppLogo.setVisibility(View.VISIBLE);
                String appLogoParts = appConfig.getAppLogo().split("_")[0];
                String app_logo_path = appLogoParts + "/" + appConfig.getAppLogo();
                Glide.with(this).load(app_logo_path).into(binding.appLogoImage);
            }
        } else {
            String _path = "file:///android_asset/";
            String _pathOfImageFolder = "pictures";
            try {
                String[] imagesNames = getAssets().list(_pathOfImageFolder);

                for (String imageName : imagesNames) {
                    if (imageName.contains("logo.")) {
                        String uriText = _path + _pathOfImageFolder + "/" + imageName;
                        Uri imgUri = Uri.parse(uriText);
                        Glide.with(this).load(imgUri).into(binding.appLogoImage);
                    }
                }
            } catch (IOException e) {
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back never finishes the activity directly; the exit dialog decides between exiting and
        // minimizing.
        showExitDialog();
    }

    // Inflate Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Icons are tinted with the configured color using SRC_IN, which keeps each icon's shape
        // and replaces its color; the overflow icon falls back to the ic_color_bar resource when
        // no icon color is set.
        if (appConfig != null && appConfig.getIconColor() != null) {
            for (int i = 0; i < toolbar_main.getMenu().size(); i++) {
                MenuItem item = toolbar_main.getMenu().getItem(i);
                if (item.getIcon() != null) {
                    item.getIcon().setColorFilter(Color.parseColor(appConfig.getIconColor()), PorterDuff.Mode.SRC_IN);
                }
            }
        }

        Drawable drawable = toolbar_main.getOverflowIcon();
        if (drawable != null) {
            if (appConfig != null && appConfig.getIconColor() != null) {
                drawable.setColorFilter(Color.parseColor(appConfig.getIconColor()), PorterDuff.Mode.SRC_IN);
            } else {
                drawable.setColorFilter(ContextCompat.getColor(this, R.color.ic_color_bar), PorterDuff.Mode.SRC_IN);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    // Menu Actions
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // toggle the logger sheet between hidden and expanded
        if (item.getItemId() == R.id.loggerItem) {
            if (bottomSheetBehavior.getState() == AnchorBottomSheetBehavior.STATE_HIDDEN) {
                bottomSheetBehavior.setState(AnchorBottomSheetBehavior.STATE_EXPANDED);
            } else {
                bottomSheetBehavior.setState(AnchorBottomSheetBehavior.STATE_HIDDEN);
            }
        }

        if (item.getItemId() == R.id.exitApp) {
            exitApp();
        }

        if (item.getItemId() == R.id.clearConfigApp) {
            cleanConfigApp();
        }

        if (item.getItemId() == R.id.clearApp) {
            cleanApp();
        }

        // The user check needs both a check URL and a username in the default config; otherwise an
        // error toast is shown and no request starts.
        if (item.getItemId() == R.id.validateItem) {
            Config config = ConfigHelper.getConfigDefault();
            String url_check_user = config.getUrl_check_user();
            String username = config.getUsername();
            if (url_check_user == null || url_check_user.isEmpty() || username == null || username.isEmpty()) {
                Toasty.error(this, R.string.not_verify_user, Toast.LENGTH_SHORT).show();
            } else {
                Toasty.info(this, R.string.checking_user, Toast.LENGTH_SHORT).show();
                ManagerCheckUser.start(this, config.getUrl_check_user(), config.getUsername(), null);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops the tunnel through the hosted fragment before closing every activity of this task.
     */
    public void exitApp() {
        fragmentConfig.stopVpnTunnel();
        finishAffinity();
    }

    /**
     * Refused while the VPN is active. Otherwise it clears the default config and reopens
     * SplashScreen, closing the current activities.
     */
    private void cleanConfigApp() {
        if (VpnStatus.isVPNActive()) {
            Toast.makeText(this, R.string.stop_application, Toast.LENGTH_SHORT).show();
            return;
        }
        ConfigHelper.cleanDefaultConfig();
        Intent intent = new Intent(this, SplashScreen.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finishAffinity();
    }

    /**
     * Same flow as cleanConfigApp, but AndroidHelper.cleanApp runs first, before the default
     * config is cleared.
     */
    private void cleanApp() {
        if (VpnStatus.isVPNActive()) {
            Toast.makeText(this, R.string.stop_application, Toast.LENGTH_SHORT).show();
            return;
        }
        AndroidHelper.cleanApp();
        ConfigHelper.cleanDefaultConfig();
        Intent intent = new Intent(this, SplashScreen.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finishAffinity();
    }

    public void showExitDialog() {
        DialogExitApp dialogExitApp = new DialogExitApp(this);
        dialogExitApp.setOnExitListener(this::exitApp);
        // Minimizing opens the home screen as a new task, which leaves this activity running in
        // the background instead of finishing it.
        dialogExitApp.setOnMinimizeListener(() -> {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
        });
        dialogExitApp.show(getString(R.string.attention), getString(R.string.alert_exit));
    }



    /**
     * The state may be reported from other threads, so the text is built and set inside a runnable
     * posted to the main-thread handler.
     */
    @Override
    public void updateState(final String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent) {
        handler.post(() -> {
            String style;
            // The color follows VpnStatus.isVPNActive, not the reported state: green while active,
            // orange otherwise.
            if (!VpnStatus.isVPNActive()) {
                style = "#FFA500";
            } else {
                style = "#04D000";
            }

            String stateString;

            // CONNECTED shows the app's own established text; every other state name maps to a
            // string resource through VpnStatus.getLocalizedState.
            if (state.equals("CONNECTED")) {
                stateString = String.format("<font color='%s'> %s </font>", style, getString(R.string.vpn_establish));
            } else {
                stateString = String.format("<font color='%s'> %s </font>", style, getString(VpnStatus.getLocalizedState(state)));
            }

            vpnStateText.setText(Html.fromHtml(stateString));

        });
    }

    /**
     * Reapplies the whole theme from the current app config and does nothing when there is none.
     * It runs once from onCreate and again after every config response, so each step overwrites
     * the earlier pass.
     */
    public void updateLayout() {

        appConfig = AppConfigHelper.getAppConfig();

        if (appConfig == null) {
            return;
        }

        // An app_background_no_color value of "0" makes the main background and card fills fully
        // transparent; the status and navigation bars still take the parsed background color.
        boolean isZeroColor = appConfig.getApp_background_no_color() != null && appConfig.getApp_background_no_color().equals("0");
        String newColor = appConfig.getBackgroundColor();

        if (newColor != null && !newColor.isEmpty() && !newColor.equals(lastBackgroundColor)) {

            int parsedColor = 0;

            if (!isZeroColor) {
                parsedColor = Color.parseColor(newColor);
            }

            lastBackgroundColor = appConfig.getBackgroundColor();

            binding.mainApp.setBackgroundColor(parsedColor);

            binding.viewColor.setBackgroundColor(0);

            toolbar_main.setBackgroundColor(0);

            getWindow().setStatusBarColor(Color.parseColor(lastBackgroundColor));
            getWindow().setNavigationBarColor(Color.parseColor(lastBackgroundColor));
        }

        String app_background_image = appConfig.getApp_background_image();

        // A configured image loads asynchronously, and DrawableCustomTarget replaces the
        // background when it arrives. Without an image, the bars and background use the configured
        // color, or primary_app_color when none is set.
        if (app_background_image != null && !app_background_image.isEmpty()) {
            String appBackgroundImagePart = app_background_image.split("_")[0];
            String app_background_image_path = appBackgroundImagePart + "/" + app_background_image;
            Glide.with(this).load(app_background_image_path).into(new DrawableCustomTarget(newColor, isZeroColor));

        } else {


            int newColorFinal;

            if (newColor != null && !newColor.isEmpty()) {
                newColorFinal = Color.parseColor(newColor);
            } else {
                newColorFinal = ContextCompat.getColor(this, R.color.primary_app_color);
            }

            getWindow().setStatusBarColor(newColorFinal);

            getWindow().setNavigationBarColor(newColorFinal);

            Drawable appColor = new ColorDrawable(newColorFinal);

            binding.mainApp.setBackground(appColor);
        }

        if (appConfig.getCardColor() != null && !appConfig.getCardColor().isEmpty()) {

            int colorCard = 0; // fully transparent when isZeroColor is true
            if (!isZeroColor) {
                colorCard = Color.parseColor(appConfig.getCardColor()); // otherwise use the configured card color
            }

            binding.cardAppLogo.setCardBackgroundColor(colorCard);
            binding.cardAppConfig.setCardBackgroundColor(colorCard);
            vpnState.setCardBackgroundColor(colorCard);

            // The logger card tint always uses the parsed card color, even when the transparent
            // fill applies to the other cards.
            int colorTintList = Color.parseColor(appConfig.getCardColor());

            binding.loggerApp.cardAppLogger.setBackgroundTintList(ColorStateList.valueOf(colorTintList));
        }

        if (appConfig.getTextColor() != null && !appConfig.getTextColor().isEmpty()) {
            int colorTextView = Color.parseColor(appConfig.getTextColor());
            binding.loggerApp.titleAppLogger.setTextColor(colorTextView);
            vpnStateText.setTextColor(colorTextView);
            binding.toolbar.toolbarTitle.setTextColor(colorTextView);
        }

        if (appConfig.getAppName() != null) {
            // The app name is parsed as HTML, and the link movement method makes any links in it
            // clickable.
            binding.toolbar.toolbarTitle.setText(Html.fromHtml(appConfig.getAppName()));
            binding.toolbar.toolbarTitle.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // change color menu icons

        if (appConfig.getIconColor() != null) {
            // The menu is cleared and rebuilt through onCreateOptionsMenu so its icons take the
            // newly configured color.
            if (toolbar_main.getMenu() != null) {
                toolbar_main.getMenu().clear();
                onCreateOptionsMenu(toolbar_main.getMenu());
            }
        }

        // ApplyLogo
        setLogoImage();
        setButtonContact();
    }

    /**
     * Removes the given flag bits from the window attributes: ANDing with the complement clears
     * only those bits and keeps every other flag.
     */
    private static void clearWindowFlag(Activity activity, final int bits) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.flags &= ~bits;
        window.setAttributes(layoutParams);
    }

    @Override
    public void onResponse(boolean success) {
        AppConfigHelper.init();
        updateLayout();
    }

    @Override
    public void setConnectedVPN(String uuid) {

    }

    /**
     * Ties the contact button and the VPN state card to the bottom sheet's movement.
     */
    class ABottomSheetBehavior extends AnchorBottomSheetBehavior.BottomSheetCallback {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int oldState, int newState) {

            // show the contact button only while the sheet is hidden or collapsed
            if (appConfig != null && appConfig.getAppContactLink() != null && !appConfig.getAppContactLink().isEmpty()) {
                if (newState == AnchorBottomSheetBehavior.STATE_COLLAPSED || newState == AnchorBottomSheetBehavior.STATE_HIDDEN) {
                    binding.areaContact.setVisibility(View.VISIBLE);
                } else {
                    binding.areaContact.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float topOffset) {

            // The state card fades as the sheet opens. An offset of 0 gives alpha 1, 0.4 gives
            // 0.6, and 1 gives 0, at which point the card is set to GONE.
            vpnState.setAlpha(1f - topOffset);
            vpnState.setVisibility(vpnState.getAlpha() <= 0f ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Receives this app's activity broadcasts and reads the message code from the int extra "key",
     * which is 0 when absent.
     */
    public class MainActivityHandler extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int what = intent.getIntExtra("key", 0);

            // A stop success or start failure while VpnStatus still reports the VPN as active
            // marks it DISCONNECTED and logs the state in bold.
            if (what == AppActions.MSG_STATE_STOP_SUCCESS || what == AppActions.MSG_STATE_START_FAILURE) {
                if (VpnStatus.isVPNActive()) {
                    VpnStatus.updateStateString("DISCONNECTED", getString(R.string.state_disconnected));
                    VpnStatus.logInfo("<b>" + getString(R.string.state_disconnected) + "</b>");
                }
            }

            // A start success counts as established only in V2RAY mode; in other modes this
            // broadcast changes no state.
            if (what == AppActions.MSG_STATE_START_SUCCESS) {
                if (VpnStatus.getVpnMode().equals(VPNMode.V2RAY)) {
                    VpnStatus.updateStateString("CONNECTED", getString(R.string.vpn_establish));
                    VpnStatus.logInfo(getString(R.string.vpn_establish));
                }
            }

        }
    }

    /**
     * Receives the loaded background image. It carries the background color string and the
     * no-color flag captured when updateLayout started the load.
     */
    class DrawableCustomTarget extends CustomTarget<Drawable> {

        private final String backgroundColor;
        private final boolean noColor;

        public DrawableCustomTarget(String backgroundColor, boolean noColor) {
            this.backgroundColor = backgroundColor;
            this.noColor = noColor;
        }

        @Override
        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {

            // With an image in place, the toolbar is pushed down by _20sdp, the sheet peek height
            // becomes _45sdp and the contact area gains a _50sdp bottom margin. The window is then
            // laid out behind the status and navigation bars.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, (int) getResources().getDimension(R.dimen._20sdp), 0, 0); // left, top, right, bottom
            toolbar_main.setLayoutParams(params);

            binding.mainApp.setBackground(resource);
            bottomSheetBehavior.setPeekHeight((int) getResources().getDimension(R.dimen._45sdp));
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) binding.areaContact.getLayoutParams();
            marginLayoutParams.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen._50sdp));
            binding.areaContact.setLayoutParams(marginLayoutParams);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            // Clears the translucent status and navigation flags.
            clearWindowFlag(MainActivity.this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            // With a background color, the bars become transparent and the image is tinted with
            // that color using SRC_ATOP. When noColor is set the tint is color 0, and a fully
            // transparent tint leaves the image unchanged.
            if (backgroundColor != null) {
                getWindow().setStatusBarColor(Color.TRANSPARENT);
                getWindow().setNavigationBarColor(Color.TRANSPARENT);
                resource.setColorFilter(noColor ? 0 : Color.parseColor(backgroundColor), PorterDuff.Mode.SRC_ATOP);
            }
        }

        @Override
        public void onLoadCleared(@Nullable Drawable placeholder) {
        }
    }


}
