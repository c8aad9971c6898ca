/*
 * Shows a full-width dialog that lists configuration categories and lets the user choose one as
 * the default. A caller runs start, which rebuilds the dialog through initialize, tints it through
 * updateDialogColor and then wires the close, update and item-click handlers. The dialog and its
 * adapter are held in fields, so the tint and click wiring only work after initialize has run.
 * Choosing an item copies any saved username, password or UUID from the current default onto the
 * chosen config, saves it, passes it to the caller and closes the dialog.
 */
package com.brivevio.fragments.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.config.helper.AppConfigHelper;
import com.config.helper.ConfigHelper;
import com.config.models.AppConfig;
import com.config.models.Config;
import com.config.services.ConfigAppService;
import com.config.services.ConfigService;
import com.brivevio.R;
import com.brivevio.adapters.CategoryAdapter;

import es.dmoral.toasty.Toasty;

public class ConfigDialog {
    private final Context context;
    private CategoryAdapter categoryAdapter;
    private Dialog dialogConfig;

    public interface OnSelectedConfig {
        void onSelected(Config config);
    }

    public ConfigDialog(Context context) {
        this.context = context;
        ConfigHelper.initialize();
    }

    /**
     * Dismisses any dialog from an earlier call before building a new one, so calling start twice
     * never leaves two dialogs open.
     */
    public void initialize() {
        if (dialogConfig != null)
            dialogConfig.dismiss();

        dialogConfig = new Dialog(context);
        dialogConfig.setContentView(R.layout.dialog_config);
        RecyclerView recyclerCategory = dialogConfig.findViewById(R.id.recyclerCategory);
        categoryAdapter = new CategoryAdapter(context, ConfigHelper.getCategories());
        recyclerCategory.setLayoutManager(new LinearLayoutManager(context));
        recyclerCategory.setAdapter(categoryAdapter);

        Window window = dialogConfig.getWindow();
        if (window != null) {
            // A transparent window background lets the layout's own card show without the platform
            // dialog frame behind it.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        dialogConfig.show();
    }

    /**
     * Mutates the passed config before saving it: a credential is copied only when the current
     * default holds a non-empty value. For example, if the default has username "u1" and the
     * chosen config has none, the chosen config is saved with "u1"; an empty default password
     * leaves the chosen config's password as it is.
     */
    public void updateDefaultConfig(Config config) {
        Config configDefault = ConfigHelper.getConfigDefault();
        String username = configDefault.getUsername();
        String password = configDefault.getPassword();
        String uuid = configDefault.getV2ray_uuid();
        if (username != null && !username.isEmpty())
            config.setUsername(username);
        if (password != null && !password.isEmpty())
            config.setPassword(password);
        if (uuid != null && !uuid.isEmpty())
            config.setV2ray_uuid(uuid);
        ConfigHelper.setConfigDefault(config);
    }

    /**
     * Does nothing until initialize has created the dialog or while no app config is loaded; a
     * null colour leaves that view's layout colour unchanged. Color.parseColor throws
     * IllegalArgumentException on a malformed colour string.
     */
    public void updateDialogColor() {
        AppConfig appConfig = AppConfigHelper.getAppConfig();
        if (dialogConfig != null && appConfig != null) {
            String dialogConfigBackgroundColor = appConfig.getAppDialogConfigBackgroundColor();
            String textColor = appConfig.getTextColor();
            String iconColor = appConfig.getIconColor();
            if (dialogConfigBackgroundColor != null) {
                CardView cardSelectConfig = dialogConfig.findViewById(R.id.cardSelectConfig);
                cardSelectConfig.setCardBackgroundColor(Color.parseColor(dialogConfigBackgroundColor));
            }
            if (textColor != null) {
                TextView titleConfig = dialogConfig.findViewById(R.id.titleConfig);
                titleConfig.setTextColor(Color.parseColor(textColor));
            }
            if (iconColor != null) {
                ImageView btnConfigUpdate = dialogConfig.findViewById(R.id.btnConfigUpdate);
                btnConfigUpdate.setColorFilter(Color.parseColor(iconColor), PorterDuff.Mode.SRC_IN);
                ImageView btnConfigClose = dialogConfig.findViewById(R.id.btnConfigClose);
                btnConfigClose.setColorFilter(Color.parseColor(iconColor), PorterDuff.Mode.SRC_IN);
            }
            // Rebinds every visible category row after the dialog views are recoloured.
            categoryAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Starts both config services; toasty shows a short notice first, which the update button uses
     * but the background checker does not.
     */
    public static void getUpdates(Context context, boolean toasty) {
        if (toasty)
            Toasty.info(context, R.string.looking_for_updates, Toast.LENGTH_SHORT).show();
        ConfigService.start(context);
        ConfigAppService.start(context);
    }

    /**
     * Order matters: initialize creates the dialog and adapter that the later steps look up, so
     * they would fail on the first call without it.
     */
    public void start(OnSelectedConfig onItemClicked) {
        initialize();
        updateDialogColor();
        dialogConfig.findViewById(R.id.btnConfigClose).setOnClickListener(v -> dialogConfig.dismiss());
        dialogConfig.findViewById(R.id.btnConfigUpdate).setOnClickListener(v -> getUpdates(context, true));
        categoryAdapter.setOnItemClickListener(item -> {
            updateDefaultConfig(item);
            if (onItemClicked != null)
                onItemClicked.onSelected(item);
            dialogConfig.dismiss();
        });
    }

}
