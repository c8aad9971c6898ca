/*
 * Holds one process-wide tunnel state, volatile so the worker and reconnect threads see each
 * other's writes; it starts as STOPPING.
 */
package com.service.manager;

public class SSHState {
    private static volatile State state = State.STOPPING;

    public static void setState(State sshState) {
        state = sshState;
    }


    public static State getState() {
        return state;

    }

    public enum State {
        STARTING,
        STOPPING,
        RUNNING,
        CONNECTED,
        RECONNECTING
    }
}
