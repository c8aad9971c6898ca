/*
 * Stores one log entry that holds either literal text or a string resource id with arguments; the
 * resource text is resolved only when getString is given a Context.
 */
package com.pridevik;

import android.content.Context;

/**
 * One logger line: its level, its time, and either a text or a string id with format arguments.
 */
public class LogItem {
    private final VpnStatus.LogLevel level;
    /**
     * The time is stamped when the item is built, not when it is shown.
     */
    private final long logtime = System.currentTimeMillis();
    private final String message;
    private final int resourceId;
    private final Object[] args;

    public LogItem(VpnStatus.LogLevel level, String message) {
        this.level = level;
        this.message = message;
        this.resourceId = 0;
        this.args = null;
    }

    public LogItem(VpnStatus.LogLevel level, int resourceId, Object... args) {
        this.level = level;
        this.message = null;
        this.resourceId = resourceId;
        this.args = args;
    }

    public VpnStatus.LogLevel getLogLevel() {
        return level;
    }

    public long getLogtime() {
        return logtime;
    }

    public String getString(Context context) {
        // Literal text set by the first constructor wins. The second constructor leaves message
        // null, which is the sign to format the resource id with args instead.
        if (message != null)
            return message;
        return context.getString(resourceId, args);
    }
}
