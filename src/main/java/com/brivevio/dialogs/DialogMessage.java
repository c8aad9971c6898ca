/*
 * Shows an informational popup from the dialog_success layout, with its image and colors taken
 * from the shared app configuration. The constructor makes one Dialog, and create() sets its
 * content view, loads the configured image, applies the colors, binds the close button and shows
 * the dialog. The message is rendered as HTML when HTMLHelper.isHtml accepts it. A null or empty
 * title hides the title view. Every dismissal, by the close button or any other way, goes to the
 * listener set through setOnDismissListener.
 */
package com.brivevio.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.config.helper.AppConfigHelper;
import com.config.models.AppConfig;
import com.config.utilities.HTMLHelper;
import com.brivevio.R;

public class DialogMessage
{
    public DialogMessage(Context context)
    {
        dialog = new Dialog(context);
    }

    /**
     * Lives as long as the instance. Each create() call resets the content view, so calling it
     * twice replaces the earlier views and their listeners on the same dialog.
     */
    private final Dialog dialog;
    private DialogInterface.OnDismissListener onDismissListener;

    public void create(String title, String message)
    {
        dialog.setContentView(R.layout.dialog_success);

        AppConfig appConfig         = AppConfigHelper.getAppConfig();
        String    appBgColor        = appConfig != null ? appConfig.getAppDialogSuccessBackgroundColor()    : null;
        String    color             = appConfig != null ? appConfig.getIconColor()                          : null;
        // Unlike DialogError and DialogSuccess, this dialog takes its image only from the config,
        // with no constructor argument.
        String    imageMessageUrl   = appConfig != null ? appConfig.getApp_dialog_image_message()           : null;
        String    textColor         = appConfig != null ? appConfig.getApp_dialog_success_text_color()      : null;


        // For example, "msg_a.png" loads from "msg/msg_a.png".
        if(imageMessageUrl != null && !imageMessageUrl.isEmpty())
        {
            // The part before the first '_' is used as the folder of the image
            String[]  imageInfor   = imageMessageUrl.split("_");
            String    baseUrl      = imageInfor[0];
            String    relativeUrl  = baseUrl+"/"+imageMessageUrl;

            Glide
            .with(dialog.getContext())
            .load(relativeUrl)
            .into((ImageView) dialog.findViewById(R.id.imageSuccessDialog));
        }

        if(appBgColor != null)
        {
            CardView cardView = dialog.findViewById(R.id.cardDialogSuccess);
            cardView.setCardBackgroundColor(Color.parseColor(appBgColor));
        }

        if(color != null)
        {
            ImageView btnDialogClose = dialog.findViewById(R.id.btnDialogClose);
            btnDialogClose.setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_IN);
        }

        dialog.setOnDismissListener(dialogInterface ->
        {
            if (onDismissListener != null)
                onDismissListener.onDismiss(dialogInterface);
        });

        TextView tvTitle   = dialog.findViewById(R.id.titleSuccess);
        TextView tvMessage = dialog.findViewById(R.id.messageSuccess);

        // Lets links inside a parsed HTML message respond to taps. Without it the link spans are
        // drawn but do nothing.
        tvMessage.setMovementMethod(LinkMovementMethod.getInstance());

        if (textColor != null && !textColor.isEmpty())
        {
            tvTitle.setTextColor(Color.parseColor(textColor));
            tvMessage.setTextColor(Color.parseColor(textColor));
        }


        // The close button only dismisses. Any work that must run on close belongs in the dismiss
        // listener above.
        dialog.findViewById(R.id.btnDialogClose).setOnClickListener(v -> dialog.dismiss());

        // The hidden view takes no space. The setText call below still runs on it.
        if (title == null || title.isEmpty())
            tvTitle.setVisibility(View.GONE);

        tvTitle.setText(title);
        // When HTMLHelper.isHtml accepts the text, Html.fromHtml turns it into styled spans.
        // Otherwise the raw string, tags and all, is shown.
        tvMessage.setText(HTMLHelper.isHtml(message) ? Html.fromHtml(message) : message);

        Window window = dialog.getWindow();
        if (window != null)
        {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        
        dialog.show();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener)
    {
        onDismissListener = listener;
    }
}
