/*
 * Shows the VPN log as a list of "[time] - message" lines rendered from HTML. The list starts from
 * the buffered entries, then grows as the log listener reports new ones and empties when the log
 * is cleared. Only entries whose level number is at most INFO's are shown.
 */
package com.brivevio.adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.config.helper.AppConfigHelper;
import com.config.models.AppConfig;
import com.pridevik.LogItem;
import com.pridevik.VpnStatus;
import com.brivevio.R;

import java.util.ArrayList;

public class LoggerAdapter extends RecyclerView.Adapter<LoggerAdapter.ViewHolder> implements VpnStatus.LogListener {

    private final Context context;
    private final ArrayList<LogItem> items = new ArrayList<>();
    private final Handler handler;

    private final AppConfig appConfig;

    public LoggerAdapter(Context context) {
        this.context = context;
        VpnStatus.addLogListener(this);
        // The no-argument Handler binds to the constructing thread's looper, so the adapter must
        // be built on a looper thread. Every later change to items is posted there, keeping list
        // edits on one thread.
        handler = new Handler();

        items.clear();

        for (LogItem item : VpnStatus.getlogbuffer()) {
            // Entries whose level number is above INFO's are left out, both here and in newLog.
            if (item.getLogLevel().getInt() <= VpnStatus.LogLevel.INFO.getInt()) {
                items.add(item);
            }
        }

        appConfig = AppConfigHelper.getAppConfig();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.logger_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        LogItem item = items.get(position);
        String time = getTime(item.getLogtime());
        String log;
        Spanned spanned;

        // If formatting the message throws, the exception is logged and the row keeps whatever it
        // showed before.
        try {
            log = String.format("[%s] - %s", time, item.getString(context));
        } catch (Exception e) {
            VpnStatus.logException(e);
            return;
        }

        // FROM_HTML_MODE_COMPACT exists from API 24; older devices use the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            spanned = Html.fromHtml(log, Html.FROM_HTML_MODE_COMPACT);
        else
            spanned = Html.fromHtml(log);

        holder.loggerMessage.setText(spanned);

        if(appConfig != null && appConfig.getTextColor() != null){
            holder.loggerMessage.setTextColor(Color.parseColor(appConfig.getTextColor()));
        }
    }

    private String getTime(long time) {
        // "hh" is a 12-hour clock with no AM/PM marker, so 14:05:09 shows as "02:05:09".
        return DateFormat.format("hh:mm:ss", time).toString();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void newLog(LogItem logMessage) {
        handler.post(() -> {
            if (logMessage.getLogLevel().getInt() <= VpnStatus.LogLevel.INFO.getInt()) {
                items.add(logMessage);
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onClear() {
        handler.post(() -> {
            items.clear();
            notifyDataSetChanged();
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView loggerMessage;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            loggerMessage = itemView.findViewById(R.id.loggerMessage);
        }
    }

}
