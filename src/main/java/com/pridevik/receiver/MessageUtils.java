package com.pridevik.receiver;

import android.content.Context;
import android.content.Intent;

/**
 * Both send methods share one extras layout and differ only in the broadcast action.
 */
public class MessageUtils {

    /**
     * Messages are sent to the UI activity as a broadcast
     *
     * @param context Context
     * @param key Key
     * @param message Message
     */
    public static void sendMessageUI(final Context context, final int key, final String message) {
        sendMessage(context, AppActions.BROADCAST_ACTION_ACTIVITY, key, message);
    }

    /**
     * Messages are sent to the service as a broadcast
     *
     * @param context Context
     * @param key Key
     * @param message Message
     */
    public static void sendMessageService(final Context context, final int key, final String message) {
        sendMessage(context, AppActions.BROADCAST_ACTION_SERVICE, key, message);
    }

    /**
     * Send a broadcast
     *
     * @param context Context
     * @param action Action
     * @param key Key
     * @param message Message
     */
    private static void sendMessage(final Context context, final String action, final int key, final String message) {
        try {
            Intent intent = new Intent();
            intent.setAction(action);
            // Receivers read the extras by the names "key" and "content", so renaming them breaks
            // every receiver.
            intent.putExtra("key", key);
            intent.putExtra("content", message);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            // A failed broadcast is only printed, so the caller gets no error and the message is
            // lost.
            e.printStackTrace();
        }
    }
}
