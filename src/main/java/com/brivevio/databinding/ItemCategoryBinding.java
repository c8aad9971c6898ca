/*
 * Binds one row of R.layout.item_category: a LinearLayout root holding a CardView, a TextView and
 * a nested RecyclerView. inflate creates the row and passes it to bind, which finds the three
 * children in order and throws an exception naming the first one missing.
 */
package com.brivevio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brivevio.R;

public final class ItemCategoryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CardView cardCategory;

  @NonNull
  public final TextView categoryName;

  /**
   * A RecyclerView inside a row. This class sets no adapter or layout manager on it; the caller
   * must supply both before it can show anything.
   */
  @NonNull
  public final RecyclerView configRecycler;

  private ItemCategoryBinding(@NonNull LinearLayout rootView, @NonNull CardView cardCategory,
      @NonNull TextView categoryName, @NonNull RecyclerView configRecycler) {
    this.rootView = rootView;
    this.cardCategory = cardCategory;
    this.categoryName = categoryName;
    this.configRecycler = configRecycler;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCategoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCategoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the row take its layout params from parent
    // without being added to it. Inside a RecyclerView adapter, attachToParent should stay false,
    // because RecyclerView attaches item views itself.
    View root = inflater.inflate(R.layout.item_category, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCategoryBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // Lookups run cardCategory, then categoryName, then configRecycler. id always holds the last
      // one tried, and that is the id named if the block is left early.
      id = R.id.cardCategory;
      CardView cardCategory = ViewBindings.findChildViewById(rootView, id);
      if (cardCategory == null) {
        break missingId;
      }

      id = R.id.categoryName;
      TextView categoryName = ViewBindings.findChildViewById(rootView, id);
      if (categoryName == null) {
        break missingId;
      }

      id = R.id.configRecycler;
      RecyclerView configRecycler = ViewBindings.findChildViewById(rootView, id);
      if (configRecycler == null) {
        break missingId;
      }

      return new ItemCategoryBinding((LinearLayout) rootView, cardCategory, categoryName,
          configRecycler);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
