/*
 * Decides whether and how to show the configured app message. showMessage() reads the text and its
 * type from AppConfig. When the app is in the background, it posts a notification. Otherwise it
 * routes by type to a welcome, alert or VPN dialog. The alert and VPN dialogs are guarded by
 * static flags that this code only ever sets to true. A welcome dialog is skipped when its text
 * matches the last stored text. show() wraps the whole path and drops any exception.
 */
package com.brivevio.dialogs;

import android.content.Context;

import com.config.helper.AndroidHelper;
import com.config.helper.AppConfigHelper;
import com.config.models.AppConfig;
import com.pridevik.VpnStatus;
import com.brivevio.AppGLTunnel;
import com.brivevio.R;

import java.util.concurrent.atomic.AtomicBoolean;

public class DialogMessageManager
{
    private final Context context;
    /**
     * These are static so the once-only rule holds across all manager instances. Each flag is set
     * only after its dialog has been created.
     */
    public  static final AtomicBoolean vpnMessage   = new AtomicBoolean(false);
    public  static final AtomicBoolean alertMessage = new AtomicBoolean(false);


    public DialogMessageManager(Context c)
    {
        context = c;
    }

    private DialogMessage createDialog()
    {
        return new DialogMessage(context);
    }

    /**
     * Returns null when the config is missing or the text is null or empty. showMessage() treats
     * null as nothing to show.
     */
    private String getMessage()
    {
        AppConfigHelper.init();
        AppConfig appConfig   = AppConfigHelper.getAppConfig();

        if (appConfig != null && appConfig.getApp_message_text() != null && !appConfig.getApp_message_text().isEmpty())
            return appConfig.getApp_message_text();

        return null;
    }
    private int getMessageType()
    {
        AppConfigHelper.init();
        AppConfig appConfig   = AppConfigHelper.getAppConfig();
        // -1 stands for a missing config. showMessage() stops on it, just as it does on type 4.
        return appConfig != null ? appConfig.getApp_message_type() : -1;
    }

    public void showMessageWelcome(String message)
    {
        // If this is reached in the background, the exception leaves showMessage() before its
        // final store, and show() discards the exception.
        if(AppGLTunnel.isAppInBackground())
           throw new RuntimeException();

        String oldMsg = AndroidHelper.retrieveValue("APP_MESSAGE_TEXT");

        // For example, if "Hello" is stored, another "Hello" shows nothing, while "Hi" shows a
        // dialog. message must not be null, and showMessage() makes sure it is not.
        if(!message.equals(oldMsg))
           createDialog().create(null,message);
    }
    public void showMessageVpn(String message)
    {
        if(vpnMessage.get())
           return;

        // Only the CONNECTED state shows the dialog. In any other state the flag stays false, so a
        // later call can still show it.
        String status = VpnStatus.getLastState();

        if(status.equals("CONNECTED"))
        {
            createDialog().create(null,message);
            vpnMessage.set(true);
        }
    }
    public void showMessageAlert(String message)
    {
        if(alertMessage.get())
           return;

        createDialog().create(null,message);
        alertMessage.set(true);
    }
    public void showMessage()
    {
        String message = getMessage();
        int msgType    = getMessageType();

        if(message == null)
           return;

        if(msgType == 4  ||  msgType == -1)
           return;

        if(AppGLTunnel.isAppInBackground())
        {
            // The notification path records the text too.
            AndroidHelper.storeData("APP_MESSAGE_TEXT", message);
            AppGLTunnel.notify(context,context.getString(R.string.message),message,15);
            return;
        }

        // Types other than 1, 2 and 3 show no dialog but still reach the store below.
        switch (msgType)
        {
            case 1  -> showMessageWelcome(message);
            case 2  -> showMessageAlert(message);
            case 3  -> showMessageVpn(message);
        }

        // Stored after the welcome check, which shows a text only when it differs from the stored one.
        AndroidHelper.storeData("APP_MESSAGE_TEXT", message);
    }

    public static void show(Context activity)
    {
        try
        {
           DialogMessageManager dialogMessageManager = new DialogMessageManager(activity);
           dialogMessageManager.showMessage();
        }catch (Exception e) {
        }
    }
}
