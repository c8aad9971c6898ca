/*
 * Binds a list of configs to cards showing name, description, mode and an icon, themed from the
 * app config. A tap on a card passes that config to the listener.
 */
package com.brivevio.adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.config.helper.AppConfigHelper;
import com.config.models.AppConfig;
import com.config.models.Config;
import com.brivevio.R;

import java.util.ArrayList;

public class ConfigAdapter extends RecyclerView.Adapter<ConfigAdapter.ViewHolder> {
    private final ArrayList<Config> configArrayList;
    private AppConfig appConfig;
    private OnItemClickListener onItemClickListener;

    public ConfigAdapter(ArrayList<Config> configArrayList) {
        this.configArrayList = configArrayList;
        appConfig = AppConfigHelper.getAppConfig();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_config, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Config config = configArrayList.get(position);
        String backgroundColor;
        String textColor;

        // Re-read on every bind and used directly, so the app config must exist whenever rows are
        // bound.
        appConfig = AppConfigHelper.getAppConfig();
        backgroundColor = appConfig.getAppConfigItemBackgroundColor();
        textColor = appConfig.getTextColor();

        if(backgroundColor != null) {
            // Color.parseColor throws IllegalArgumentException for strings it does not recognize;
            // forms such as "#RRGGBB" are accepted.
            holder.cardConfig.setCardBackgroundColor(Color.parseColor(backgroundColor));
        }

        if(textColor != null) {
            holder.configName.setTextColor(Color.parseColor(textColor));
            holder.configDesc.setTextColor(Color.parseColor(textColor));
            holder.configMode.setTextColor(Color.parseColor(textColor));
        }

        holder.configName.setText(config.getName());
        holder.configDesc.setText(config.getDescription());
        holder.configMode.setText(config.getConfig_mode());

       // A show flag of 0 hides the mode text. All rows share this flag.
       if(appConfig.getShow_config_mode() == 0){
           holder.configMode.setVisibility(View.GONE);
       }

        // Icon paths use the part before the first underscore as the folder. For example,
        // "pack_a.png" loads "pack/pack_a.png", and a name with no underscore, "icon.png", becomes
        // "icon.png/icon.png".
        if (appConfig != null && appConfig.getDefaultConfigIcon() != null && !appConfig.getDefaultConfigIcon().isEmpty()) {
            String path = appConfig.getDefaultConfigIcon().split("_")[0] + "/" + appConfig.getDefaultConfigIcon();
            Glide.with(holder.itemView.getContext()).load(path).into(holder.configImage);
        }

        // Loaded after the default icon, so a config's own icon wins when present.
        if (config.getIcon_image() != null && !config.getIcon_image().isEmpty()) {
            String image = config.getIcon_image();
            String path = image.split("_")[0] + "/" + image;
            Glide.with(holder.itemView.getContext()).load(path).into(holder.configImage);
        }

        holder.itemView.setOnClickListener(v -> {
            // The listener is read at click time, so one set after binding is used.
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(config);
            }
        });
    }

    @Override
    public int getItemCount() {
        return configArrayList.size();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(Config config);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView configImage;
        private final TextView configName;
        private final TextView configDesc;
        private final TextView configMode;
        private final CardView cardConfig;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            configImage = itemView.findViewById(R.id.configImage);
            configName = itemView.findViewById(R.id.configName);
            configDesc = itemView.findViewById(R.id.configDesc);
            configMode = itemView.findViewById(R.id.configMode);
            cardConfig = itemView.findViewById(R.id.cardConfig);
        }
    }
}
