/*
 * Binds one row of R.layout.item_config: a LinearLayout root with a CardView, an ImageView and
 * three TextViews (configName, configMode, configDesc). inflate builds the row and hands it to
 * bind. bind resolves the five child ids in order, then either returns a binding with every field
 * set or throws an exception naming the first absent id.
 */
package com.brivevio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brivevio.R;

public final class ItemConfigBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CardView cardConfig;

  @NonNull
  public final TextView configDesc;

  @NonNull
  public final ImageView configImage;

  /**
   * configMode and configName use the same R.id values as FragmentConfigBinding. Each binding
   * searches only beneath its own root, so the shared ids do not clash.
   */
  @NonNull
  public final TextView configMode;

  @NonNull
  public final TextView configName;

  private ItemConfigBinding(@NonNull LinearLayout rootView, @NonNull CardView cardConfig,
      @NonNull TextView configDesc, @NonNull ImageView configImage, @NonNull TextView configMode,
      @NonNull TextView configName) {
    this.rootView = rootView;
    this.cardConfig = cardConfig;
    this.configDesc = configDesc;
    this.configImage = configImage;
    this.configMode = configMode;
    this.configName = configName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemConfigBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the row detached with no parent for its layout params. Inside a RecyclerView, the
    // three-argument form with attachToParent false lets the row pick up the list's params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemConfigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_config, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemConfigBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // Checks run in the order cardConfig, configDesc, configImage, configMode, configName. For
      // example, a layout lacking both configImage and configName fails on configImage.
      id = R.id.cardConfig;
      CardView cardConfig = ViewBindings.findChildViewById(rootView, id);
      if (cardConfig == null) {
        break missingId;
      }

      id = R.id.configDesc;
      TextView configDesc = ViewBindings.findChildViewById(rootView, id);
      if (configDesc == null) {
        break missingId;
      }

      id = R.id.configImage;
      ImageView configImage = ViewBindings.findChildViewById(rootView, id);
      if (configImage == null) {
        break missingId;
      }

      id = R.id.configMode;
      TextView configMode = ViewBindings.findChildViewById(rootView, id);
      if (configMode == null) {
        break missingId;
      }

      id = R.id.configName;
      TextView configName = ViewBindings.findChildViewById(rootView, id);
      if (configName == null) {
        break missingId;
      }

      // The cast fails with ClassCastException if bind receives a root that is not a LinearLayout,
      // even when all five children exist.
      return new ItemConfigBinding((LinearLayout) rootView, cardConfig, configDesc, configImage,
          configMode, configName);
    }
    // getResourceName turns the failing int id into its readable package:type/entry name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
