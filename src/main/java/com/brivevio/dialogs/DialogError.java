/*
 * Shows an error popup built from the dialog_error layout and themed by the shared app
 * configuration. Each create() call builds a new Dialog, loads an image through Glide if one is
 * set, applies the configured background, icon and text colors, wires the close button and shows
 * the dialog. A caller can register an OnButton callback, which runs before the close button
 * dismisses, and an OnDismissListener, which every dismissal of a built dialog is forwarded to.
 * Both are read only when the event fires, so setting them after create() still takes effect.
 */
package com.brivevio.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.config.helper.AppConfigHelper;
import com.config.models.AppConfig;
import com.brivevio.R;

/**
 * Builds a new Dialog on each create() call, and close() acts on the latest one, while each
 * dialog's own close button dismisses that dialog. The onDismiss override is never registered
 * with the dialog; dismissal is forwarded to onDismissListener instead.
 */
public class DialogError implements DialogInterface.OnDismissListener
{
    private final Context context;
    /**
     * Null until the first create() call, so calling close() before then does nothing.
     */
    private Dialog dialog;
    private OnButton onButton;
    public  DialogInterface.OnDismissListener onDismissListener;
    @Override
    public void onDismiss(DialogInterface dialog)
    {
    }
    public interface OnButton
    {
        void onClose();
    }
    /**
     * Stays null with the one-argument constructor until create() fills it from the config. The
     * field is overwritten then, so later create() calls reuse that config value.
     */
    private String urlImage;

    public DialogError(Context context, String urlImage)
    {
        this.context   = context;
        this.urlImage  = urlImage;
    }
    public DialogError(Context context)
    {
        this(context,null);
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener)
    {
        onDismissListener = listener;
    }

    public void create(String title, String message)
    {
        // Kept both in the field, for close(), and in a local. The lambdas below capture the
        // local, so they keep acting on this dialog even after a later create() replaces the
        // field.
        Dialog dialog = this.dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_error);

        AppConfig appConfig         = AppConfigHelper.getAppConfig();
        String    appBgColor        = appConfig != null ? appConfig.getAppDialogErrorBackgroundColor()  : null;
        String    color             = appConfig != null ? appConfig.getIconColor()                      : null;
        String    textColor         = appConfig != null ? appConfig.getApp_dialog_error_text_color()    : null;


        if(urlImage == null)
            urlImage = appConfig != null ? appConfig.getApp_dialog_image_fail() : null;


        // For example, "fail_red.png" splits into "fail" and the dialog loads "fail/fail_red.png".
        // A name with no '_', such as "x.png", gives "x.png/x.png".
        if(urlImage != null && !urlImage.isEmpty())
        {
            // The part before the first '_' is used as the folder of the image
            String[]  imageInfor   = urlImage.split("_");
            String    baseUrl      = imageInfor[0];
            String    relativeUrl  = baseUrl+"/"+urlImage;

            Glide
            .with(dialog.getContext())
            .load(relativeUrl)
            .into((ImageView) dialog.findViewById(R.id.imageErrorDialog));
        }

        // Only null skips this step. Any other value, an empty one included, goes to
        // Color.parseColor, which throws IllegalArgumentException on text it cannot parse and so
        // stops create() before show().
        if(appBgColor != null)
        {
            CardView cardView = dialog.findViewById(R.id.cardDialogError);
            cardView.setCardBackgroundColor(Color.parseColor(appBgColor));
        }

        if(color != null)
        {
            ImageView btnDialogClose = dialog.findViewById(R.id.btnDialogClose);
            btnDialogClose.setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_IN);
        }

        dialog.setOnDismissListener(dialogInterface ->
        {
            if(onDismissListener != null)
                onDismissListener.onDismiss(dialogInterface);
        });

        TextView tvTitle   = dialog.findViewById(R.id.titleError);
        TextView tvMessage = dialog.findViewById(R.id.messageError);

        if (textColor != null && !textColor.isEmpty())
        {
            tvTitle.setTextColor(Color.parseColor(textColor));
            tvMessage.setTextColor(Color.parseColor(textColor));
        }

        // The callback runs before dismiss(), so it fires ahead of the dismiss listener. Closing
        // the dialog another way, such as with the back key, dismisses it without running the
        // callback.
        dialog.findViewById(R.id.btnDialogClose).setOnClickListener(v -> {
            if (onButton != null) onButton.onClose();
            dialog.dismiss();
        });

        tvTitle.setText(title);
        tvMessage.setText(message);

        // getWindow() can return null, so the transparent background and the full-width,
        // content-height layout are applied only when a window exists.
        Window window = dialog.getWindow();

        if (window != null)
        {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        dialog.show();
    }
    public void close()
    {
        // The isShowing() check skips a dialog that its own button has already dismissed.
        if(dialog != null  &&  dialog.isShowing())
           dialog.dismiss();
    }
    public void setOnButton(OnButton l)
    {
        onButton = l;
    }
}
