/*
 * Reads the bundled config.json as a JSON array of objects, lists each entry's name in a ListView,
 * and finds the entry matching a carrier name.
 */
package com.brivevio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.config.utilities.JsonParser;
import com.config.utilities.Utils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.brivevio.R;

import java.util.ArrayList;
import java.util.Locale;

public class LoginConfigAdapter extends BaseAdapter {

    private final ArrayList<JsonObject> items = new ArrayList<>();
    private final LayoutInflater inflater;
    private final Context context;

    public LoginConfigAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);

        loadItems();
    }

    /**
     * Case-insensitive substring match that returns the first entry whose name contains the
     * carrier name; "acme" matches "ACME Mobile". An empty carrier name matches the first entry
     * that has a name.
     */
    @Nullable public JsonObject getItem(String carrierName) {
        for (JsonElement element : items) {
            JsonObject item = element.getAsJsonObject();

            if (carrierName != null && item.get("name") != null && item.get("name").getAsString().toLowerCase(Locale.ROOT).contains(carrierName.toLowerCase(Locale.ROOT)))
                return item;
        }

        return null;
    }

    public void loadItems() {
        // When the asset does not parse as an array, the current items are kept. Each element must
        // be an object, or getAsJsonObject throws.
        JsonArray configArray = JsonParser.jsonArray(Utils.loadFileFromAssets(context, "config.json"));

        if (configArray != null) {
            items.clear();

            for (JsonElement element : configArray) {
                items.add(element.getAsJsonObject());
            }
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new row is inflated on each call; the recycled view passed in is not reused.
        view = inflater.inflate(R.layout.item_config_login, null);
        TextView configLoginName = view.findViewById(R.id.configLoginName);
        JsonObject jObject = items.get(i);

        configLoginName.setText(jObject.get("name") != null ? jObject.get("name").getAsString() : null);

        return view;
    }
}
