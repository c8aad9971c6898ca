package com.pridevik;

public interface OpenVPNManagement {

    /**
     * Interface fields are implicitly public static final, so this is one shared constant despite
     * its field-style name, and no implementation can change it.
     */
    int mBytecountInterval = 2;

    /**
     * Network change indication from network monitor
     *
     * @param samenetwork true, if network is same
     */
    void networkChange(boolean samenetwork);

    /**
     * Pause reason
     */
    enum pauseReason {
        /**
         * Reasons passed to pause(). resume() takes no reason, so the implementation decides which
         * pause a resume ends.
         */
        noNetwork,
        userPause,
        screenOff
    }

    /**
     * Interface for state hint to decide whether disconnect/reconnect should be performed.
     */
    interface PausedStateCallback {
        /**
         * Should the actual state handle the pause/resume
         */
        boolean shouldBeRunning();
    }

    /**
     * Set state hint to handle pause/resume actual state
     *
     * @param callback {@link PausedStateCallback}
     */
    void setPauseCallback(PausedStateCallback callback);

    /**
     * Reconnect to remote
     */
    void reconnect();

    /**
     * Pause connection
     */
    void pause(pauseReason reason);

    /**
     * Resume connection
     */
    void resume();

    /**
     * Respond to client authentication request
     *
     * @param url response for 'cr' requests
     */
    void sendCRResponse(String url);

    /**
     * Stop OpenVPN service
     */
    boolean stopVPN(boolean replace);

}
