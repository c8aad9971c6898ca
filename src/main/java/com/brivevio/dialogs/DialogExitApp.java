/*
 * Asks the user whether to exit or minimize, using one Dialog whose content view is set in the
 * constructor. show() fills in the title and message, applies the configured background and text
 * colors, binds both buttons and displays the dialog. Each button runs its listener, if one is
 * set, and then dismisses. Since the same Dialog is reused, another show() call rebinds the click
 * handlers and reapplies the texts on the existing views.
 */
package com.brivevio.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.config.helper.AppConfigHelper;
import com.config.models.AppConfig;
import com.brivevio.R;

public class DialogExitApp
{
    public interface OnExitListener {void onExit();}
    public interface OnMinimizeListener {void onMinimize();}

    private OnExitListener     onExitListener;
    private OnMinimizeListener onMinimizeListener;
    /**
     * Created once per instance. Its layout is set right away so that show() can look up its
     * views.
     */
    private final Dialog dialog;

    public DialogExitApp(Context context)
    {
        this.dialog = new Dialog(context);
        this.dialog.setContentView(R.layout.dialog_exit_app);
    }

    public void show(String title, String message)
    {
        AppConfig appConfig = AppConfigHelper.getAppConfig();
        Button btnDialogBtnExit     = dialog.findViewById(R.id.dialogBtnExit);
        Button btnDialogBtnMinimize = dialog.findViewById(R.id.dialogBtnMinimize);
        TextView textView_title     = dialog.findViewById(R.id.dialogTitle);
        TextView textView_message   = dialog.findViewById(R.id.dialogMessage);

        textView_title.setText(title);
        textView_message.setText(message);

        // The config is read again on each show(), so a config change between calls is picked up.
        // Without a config, the layout's own colors stay.
        if (appConfig != null && appConfig.getBackgroundColor() != null)
        {
            String background = appConfig.getBackgroundColor();
            CardView cardView = dialog.findViewById(R.id.dialogAppContent);
            cardView.setCardBackgroundColor(Color.parseColor(background));
        }

        if (appConfig != null && appConfig.getTextColor() != null)
        {
            String textColor = appConfig.getTextColor();
            // Parsed once and applied to all four views. Text that parseColor cannot parse makes
            // it throw before the dialog is shown.
            int colorToSet   = Color.parseColor(textColor);

            btnDialogBtnExit.setTextColor(colorToSet);
            btnDialogBtnMinimize.setTextColor(colorToSet);
            textView_title.setTextColor(colorToSet);
            textView_message.setTextColor(colorToSet);
        }


        // The listeners are read at click time, so the setters can also be called after show().
        btnDialogBtnExit.setOnClickListener(view ->
        {
            if(onExitListener != null)
               onExitListener.onExit();
            dialog.dismiss();
        });

        btnDialogBtnMinimize.setOnClickListener(view ->
        {
            if(onMinimizeListener != null)
               onMinimizeListener.onMinimize();
            dialog.dismiss();
        });

        Window window = dialog.getWindow();
        if (window != null)
        {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        dialog.show();
    }

    public void setOnExitListener(OnExitListener l)
    {
        onExitListener = l;
    }
    public void setOnMinimizeListener(OnMinimizeListener l)
    {
        onMinimizeListener = l;
    }
}
