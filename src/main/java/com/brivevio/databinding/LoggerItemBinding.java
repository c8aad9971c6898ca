/*
 * Binds R.layout.logger_item: a LinearLayout root with one TextView, loggerMessage. bind looks up
 * that child, and inflate creates the view first and then calls bind.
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

public final class LoggerItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView loggerMessage;

  /**
   * Private, so instances come only from bind after loggerMessage has been found.
   */
  private LoggerItemBinding(@NonNull LinearLayout rootView, @NonNull TextView loggerMessage) {
    this.rootView = rootView;
    this.loggerMessage = loggerMessage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoggerItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoggerItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Supplying parent lets the root's layout params resolve against it. Attaching happens only
    // through the explicit addView below.
    View root = inflater.inflate(R.layout.logger_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoggerItemBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.loggerMessage;
      TextView loggerMessage = ViewBindings.findChildViewById(rootView, id);
      if (loggerMessage == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout.
      return new LoggerItemBinding((LinearLayout) rootView, loggerMessage);
    }
    // Only one id is checked, so the message here always names loggerMessage.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
