/*
 * Shares constant action strings and integer codes between the senders and receivers of the app's
 * broadcasts. The codes start at 1 and must stay distinct.
 */
package com.pridevik.receiver;

/**
 * Broadcast actions between the services and the screens, and the values of their "key" extra.
 * A missing key reads as 0, so no message uses it.
 */
public interface AppActions {
    String BROADCAST_ACTION_ACTIVITY = "com.pridevik.receiver.BROADCAST_ACTION_ACTIVITY";
    String BROADCAST_ACTION_SERVICE = "com.pridevik.receiver.BROADCAST_ACTION_SERVICE";

    int MSG_STATE_START_SUCCESS = 1;
    int MSG_STATE_START_FAILURE = 2;
    int MSG_STATE_STOP = 3;
    int MSG_STATE_STOP_SUCCESS = 4;
    int MSG_STATE_RESTART = 5;
}
