/*
 * Binds R.layout.logger_layout. Its root is a CoordinatorLayout rather than the LinearLayout used
 * elsewhere, and it has seven required children, including a RecyclerView, a FrameLayout, a
 * CardView and two TextViews. inflate produces the tree, and bind resolves every child in a fixed
 * order before building the binding; otherwise it throws with the first missing id. getRoot
 * returns the CoordinatorLayout type, so callers can use it without a cast.
 */
package com.brivevio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brivevio.R;

public final class LoggerLayoutBinding implements ViewBinding {
  /**
   * Typed as CoordinatorLayout, so bind fails on a root of any other type even if all seven
   * children are present.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * appLogger is the RecyclerView. Nothing in this class gives it an adapter or layout manager.
   */
  @NonNull
  public final RecyclerView appLogger;

  /**
   * Held as a plain FrameLayout reference; this class sets no behaviour or state on it.
   */
  @NonNull
  public final FrameLayout bottomSheet;

  @NonNull
  public final LinearLayout cardAppLogger;

  @NonNull
  public final LinearLayout loggerApp;

  @NonNull
  public final TextView titleAppLogger;

  /**
   * vpnState and its TextView vpnStateText are looked up separately from the root, and
   * findViewById searches the whole subtree, so their nesting depth does not affect the lookup.
   */
  @NonNull
  public final CardView vpnState;

  @NonNull
  public final TextView vpnStateText;

  private LoggerLayoutBinding(@NonNull CoordinatorLayout rootView,
      @NonNull RecyclerView appLogger, @NonNull FrameLayout bottomSheet,
      @NonNull LinearLayout cardAppLogger, @NonNull LinearLayout loggerApp,
      @NonNull TextView titleAppLogger, @NonNull CardView vpnState,
      @NonNull TextView vpnStateText) {
    this.rootView = rootView;
    this.appLogger = appLogger;
    this.bottomSheet = bottomSheet;
    this.cardAppLogger = cardAppLogger;
    this.loggerApp = loggerApp;
    this.titleAppLogger = titleAppLogger;
    this.vpnState = vpnState;
    this.vpnStateText = vpnStateText;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoggerLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoggerLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.logger_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoggerLayoutBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // Order of checks: appLogger, bottomSheet, cardAppLogger, loggerApp, titleAppLogger,
      // vpnState, vpnStateText. For example, if both loggerApp and vpnState are absent, only
      // loggerApp is reported.
      id = R.id.appLogger;
      RecyclerView appLogger = ViewBindings.findChildViewById(rootView, id);
      if (appLogger == null) {
        break missingId;
      }

      id = R.id.bottomSheet;
      FrameLayout bottomSheet = ViewBindings.findChildViewById(rootView, id);
      if (bottomSheet == null) {
        break missingId;
      }

      id = R.id.cardAppLogger;
      LinearLayout cardAppLogger = ViewBindings.findChildViewById(rootView, id);
      if (cardAppLogger == null) {
        break missingId;
      }

      id = R.id.loggerApp;
      LinearLayout loggerApp = ViewBindings.findChildViewById(rootView, id);
      if (loggerApp == null) {
        break missingId;
      }

      id = R.id.titleAppLogger;
      TextView titleAppLogger = ViewBindings.findChildViewById(rootView, id);
      if (titleAppLogger == null) {
        break missingId;
      }

      id = R.id.vpnState;
      CardView vpnState = ViewBindings.findChildViewById(rootView, id);
      if (vpnState == null) {
        break missingId;
      }

      id = R.id.vpnStateText;
      TextView vpnStateText = ViewBindings.findChildViewById(rootView, id);
      if (vpnStateText == null) {
        break missingId;
      }

      // Throws ClassCastException when rootView is not a CoordinatorLayout, for example if a
      // LinearLayout-rooted view is passed in.
      return new LoggerLayoutBinding((CoordinatorLayout) rootView, appLogger, bottomSheet,
          cardAppLogger, loggerApp, titleAppLogger, vpnState, vpnStateText);
    }
    // Reached only through a break, with id still set to the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
