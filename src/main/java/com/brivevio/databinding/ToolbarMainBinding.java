/*
 * Binds R.layout.toolbar_main: a LinearLayout root holding an androidx Toolbar and a TextView.
 * bind looks up the ids toolbar_main and toolbar_title, exposes them as toolbarMain and
 * toolbarTitle, and throws an exception naming the first one missing.
 */
package com.brivevio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brivevio.R;

public final class ToolbarMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * This is the androidx Toolbar, which AppCompatActivity.setSupportActionBar accepts;
   * android.widget.Toolbar is a different type.
   */
  @NonNull
  public final Toolbar toolbarMain;

  @NonNull
  public final TextView toolbarTitle;

  private ToolbarMainBinding(@NonNull LinearLayout rootView, @NonNull Toolbar toolbarMain,
      @NonNull TextView toolbarTitle) {
    this.rootView = rootView;
    this.toolbarMain = toolbarMain;
    this.toolbarTitle = toolbarTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ToolbarMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToolbarMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached every time. The parent, when given, only supplies layout params unless
    // attachToParent asks for the addView below.
    View root = inflater.inflate(R.layout.toolbar_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToolbarMainBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // The id uses underscores while the field uses camel case. If both ids were absent, the
      // message names toolbar_main, because it is checked first.
      id = R.id.toolbar_main;
      Toolbar toolbarMain = ViewBindings.findChildViewById(rootView, id);
      if (toolbarMain == null) {
        break missingId;
      }

      id = R.id.toolbar_title;
      TextView toolbarTitle = ViewBindings.findChildViewById(rootView, id);
      if (toolbarTitle == null) {
        break missingId;
      }

      return new ToolbarMainBinding((LinearLayout) rootView, toolbarMain, toolbarTitle);
    }
    // getResourceName converts the failing int id into its readable package:type/entry name; an id
    // unknown to these resources would throw Resources.NotFoundException here instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
