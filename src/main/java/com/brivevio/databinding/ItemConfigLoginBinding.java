/*
 * Binds R.layout.item_config_login: a LinearLayout root with a single TextView, configLoginName.
 * bind checks that one child and builds the binding, or throws an exception naming the id if it is
 * absent.
 */
package com.brivevio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brivevio.R;

public final class ItemConfigLoginBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Never null on a returned binding, because it is the only lookup and a miss throws instead of
   * constructing.
   */
  @NonNull
  public final TextView configLoginName;

  private ItemConfigLoginBinding(@NonNull LinearLayout rootView,
      @NonNull TextView configLoginName) {
    this.rootView = rootView;
    this.configLoginName = configLoginName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemConfigLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemConfigLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is always inflated detached and added afterwards only when asked. attachToParent
    // with a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.item_config_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemConfigLoginBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.configLoginName;
      TextView configLoginName = ViewBindings.findChildViewById(rootView, id);
      if (configLoginName == null) {
        break missingId;
      }

      return new ItemConfigLoginBinding((LinearLayout) rootView, configLoginName);
    }
    // With only one lookup in the block, id here is always R.id.configLoginName.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
