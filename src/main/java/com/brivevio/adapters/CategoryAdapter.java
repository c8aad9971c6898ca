/*
 * Lists categories in a RecyclerView. Each row nests its own ConfigAdapter for that category's
 * configs and forwards any config click to the single listener set here. Colors come from the app
 * config at bind time, and a data-change notification reloads the category list from ConfigHelper.
 */
package com.brivevio.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.config.helper.AppConfigHelper;
import com.config.helper.ConfigHelper;
import com.config.models.AppConfig;
import com.config.models.Category;
import com.config.models.Config;
import com.brivevio.R;

import java.util.ArrayList;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {

    private final Context context;
    private OnItemClickListener onItemClickListener;
    private ArrayList<Category> categoryArrayList;
    private AppConfig appConfig;

    public CategoryAdapter(Context context, ArrayList<Category> categoryArrayList) {
        this.context = context;
        this.categoryArrayList = categoryArrayList;
        this.appConfig = AppConfigHelper.getAppConfig();

        // Because of this observer, notifyDataSetChanged replaces the list with ConfigHelper's
        // current categories before rows rebind. The list passed to the constructor is used only
        // until the first change.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                setCategoryArrayList(ConfigHelper.getCategories());
            }
        });
    }

    public void setCategoryArrayList(ArrayList<Category> categoryArrayList) {
        this.categoryArrayList = categoryArrayList;
    }

    @NonNull
    @Override
    public CategoryAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryAdapter.ViewHolder holder, int position) {
        Category category = categoryArrayList.get(position);
        String textColor;

        // Re-read on every bind so that new theme colors apply without rebuilding the adapter. A
        // missing config or color keeps the layout's text color.
        appConfig = AppConfigHelper.getAppConfig();
        textColor = appConfig != null ? appConfig.getTextColor() : null;
        
        holder.cardCategory.setCardBackgroundColor(Color.TRANSPARENT);

        if(textColor != null) {
            holder.categoryName.setTextColor(Color.parseColor(textColor));
        }
        
        holder.categoryName.setText(category.getName());

        // A fresh inner adapter and layout manager are set on each bind, so a recycled row drops
        // the previous category's configs.
        ConfigAdapter configAdapter = new ConfigAdapter(category.getConfigs());
        holder.configRecycler.setLayoutManager(new LinearLayoutManager(context));
        holder.configRecycler.setAdapter(configAdapter);

        configAdapter.setOnItemClickListener(config -> {
            // The listener is read at click time, so one set after binding still receives clicks.
            OnItemClickListener clickListener = onItemClickListener;
            if (clickListener != null) {
                clickListener.onItemClick(config);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The list must be non-null, even before any data change.
        return categoryArrayList.size();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(Config config);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView categoryName;
        private final RecyclerView configRecycler;
        private final CardView cardCategory;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            cardCategory = itemView.findViewById(R.id.cardCategory);
            categoryName = itemView.findViewById(R.id.categoryName);
            configRecycler = itemView.findViewById(R.id.configRecycler);
        }
    }
}
