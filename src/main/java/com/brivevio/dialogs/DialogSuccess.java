/*
 * Shows a success popup from the dialog_success layout, themed by the shared app configuration.
 * The image comes from the constructor or, when that is null, from the config. Each create() call
 * builds a new Dialog and stores it for close(). It then loads the image through Glide, applies
 * the colors and renders the message as HTML when HTMLHelper.isHtml accepts it, then shows the
 * dialog. Every dismissal is forwarded to the public onDismissListener field, which is read at the
 * moment the dialog closes.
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

public class DialogSuccess implements DialogInterface.OnDismissListener
{
    private final Context context;
    /**
     * Replaced by each create() call, so close() dismisses only the newest dialog.
     */
    private Dialog dialog;
    private OnButtonClose onButtonClose;
    /**
     * If this is null, the first create() call replaces it with the config image, and later calls
     * keep that value.
     */
    private String urlImage;
    public  DialogInterface.OnDismissListener onDismissListener;

    @Override
    public void onDismiss(DialogInterface dialog)
    {
    }
    public interface OnButtonClose
    {
        void onClose();
    }

    public DialogSuccess(Context context,String urlImage) {
        this.context   = context;
        this.urlImage  = urlImage;
    }

    public void create(String title, String message)
    {
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_success);

        AppConfig appConfig   = AppConfigHelper.getAppConfig();
        String    appBgColor = appConfig != null ? appConfig.getAppDialogSuccessBackgroundColor() : null;
        String    color      = appConfig != null ? appConfig.getIconColor() : null;
        String    textColor  = appConfig != null ? appConfig.getApp_dialog_success_text_color() : null;


        if(urlImage == null)
            urlImage = appConfig != null ? appConfig.getApp_dialog_image_success() : null;


        // For example, "ok_big.png" loads from "ok/ok_big.png". A name with no '_' repeats itself,
        // as in "a.png/a.png".
        if(urlImage != null && !urlImage.isEmpty())
        {
            // The part before the first '_' is used as the folder of the image
            String[]  imageInfor   = urlImage.split("_");
            String    baseUrl      = imageInfor[0];
            String    relativeUrl  = baseUrl+"/"+urlImage;

            Glide
            .with(dialog.getContext())
            .load(relativeUrl)
            .into((ImageView) dialog.findViewById(R.id.imageSuccessDialog));
        }

        // Only null skips this step. An empty or unparseable value makes Color.parseColor throw
        // before the dialog is shown.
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

        // The listener field is read when the dialog closes, so assigning it after create() still
        // takes effect.
        dialog.setOnDismissListener(dialogInterface ->
        {
            if (onDismissListener != null)
                onDismissListener.onDismiss(dialogInterface);
        });

        TextView tvTitle   = dialog.findViewById(R.id.titleSuccess);
        TextView tvMessage = dialog.findViewById(R.id.messageSuccess);


        // A null or empty text color is skipped, and the layout's own text colors remain.
        if (textColor != null && !textColor.isEmpty())
        {
            tvTitle.setTextColor(Color.parseColor(textColor));
            tvMessage.setTextColor(Color.parseColor(textColor));
        }

        tvMessage.setMovementMethod(LinkMovementMethod.getInstance());

        dialog.findViewById(R.id.btnDialogClose).setOnClickListener(v -> {
            if (onButtonClose != null) onButtonClose.onClose();
            dialog.dismiss();
        });

        tvTitle.setText(title);

        // Text that is not HTML is set exactly as given. For parsed HTML, the movement method set
        // above makes the links respond to taps.
        tvMessage.setText(HTMLHelper.isHtml(message) ? Html.fromHtml(message) : message);
        Window window = dialog.getWindow();

        if (window != null)
        {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        dialog.show();
    }
    /**
     * Does nothing before the first create() call or once the newest dialog has already been
     * dismissed.
     */
    public void close()
    {
        if(dialog != null  &&  dialog.isShowing())
           dialog.dismiss();
    }
}
