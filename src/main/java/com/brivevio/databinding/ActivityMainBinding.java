/*
 * Builds an object that holds typed references to the views of the activity_main layout. inflate
 * turns the layout into views and hands the root to bind. bind looks up each required child by its
 * id, wraps the two included layouts in their own bindings, and passes everything to the private
 * constructor. getRoot and mainApp return the same FrameLayout, because bind uses the root view
 * itself for mainApp. A missing child stops bind with an exception that names the id.
 */
package com.brivevio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brivevio.R;

/**
 * Binding for activity_main: its FrameLayout root (mainApp), the included toolbar and logger
 * layouts, the logo and config cards and the contact button.
 */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout areaContact;

  @NonNull
  public final ImageView appLogoImage;

  @NonNull
  public final CardView cardAppConfig;

  @NonNull
  public final CardView cardAppLogo;

  @NonNull
  public final ImageView imageContact;

  @NonNull
  public final LoggerLayoutBinding loggerApp;

  @NonNull
  public final FrameLayout mainApp;

  @NonNull
  public final ToolbarMainBinding toolbar;

  @NonNull
  public final View viewColor;

  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout areaContact,
      @NonNull ImageView appLogoImage, @NonNull CardView cardAppConfig,
      @NonNull CardView cardAppLogo, @NonNull ImageView imageContact,
      @NonNull LoggerLayoutBinding loggerApp, @NonNull FrameLayout mainApp,
      @NonNull ToolbarMainBinding toolbar, @NonNull View viewColor) {
    this.rootView = rootView;
    this.areaContact = areaContact;
    this.appLogoImage = appLogoImage;
    this.cardAppConfig = cardAppConfig;
    this.cardAppLogo = cardAppLogo;
    this.imageContact = imageContact;
    this.loggerApp = loggerApp;
    this.mainApp = mainApp;
    this.toolbar = toolbar;
    this.viewColor = viewColor;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated with attachToParent false and the root is added afterwards. This way
    // parent can still supply layout parameters, while attaching is decided here.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The included layouts are found by the ids their include tags give and bound by their own
   * binding classes.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // id is declared outside the block so that, after a break, it still holds the id whose lookup
    // failed, which the message below names.
    int id;
    // Each lookup leaves this labelled block on null, and the return inside it runs only when
    // every lookup succeeds.
    missingId: {
      id = R.id.areaContact;
      LinearLayout areaContact = ViewBindings.findChildViewById(rootView, id);
      if (areaContact == null) {
        break missingId;
      }

      id = R.id.appLogoImage;
      ImageView appLogoImage = ViewBindings.findChildViewById(rootView, id);
      if (appLogoImage == null) {
        break missingId;
      }

      id = R.id.cardAppConfig;
      CardView cardAppConfig = ViewBindings.findChildViewById(rootView, id);
      if (cardAppConfig == null) {
        break missingId;
      }

      id = R.id.cardAppLogo;
      CardView cardAppLogo = ViewBindings.findChildViewById(rootView, id);
      if (cardAppLogo == null) {
        break missingId;
      }

      id = R.id.imageContact;
      ImageView imageContact = ViewBindings.findChildViewById(rootView, id);
      if (imageContact == null) {
        break missingId;
      }

      id = R.id.loggerApp;
      View loggerApp = ViewBindings.findChildViewById(rootView, id);
      if (loggerApp == null) {
        break missingId;
      }
      // The view found under loggerApp is passed to LoggerLayoutBinding.bind instead of being
      // stored as a plain view, so the loggerApp field has the nested binding type.
      LoggerLayoutBinding binding_loggerApp = LoggerLayoutBinding.bind(loggerApp);

      // mainApp is not looked up: the root view is cast and used directly, and a root of another
      // type throws ClassCastException.
      FrameLayout mainApp = (FrameLayout) rootView;

      id = R.id.toolbar;
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      ToolbarMainBinding binding_toolbar = ToolbarMainBinding.bind(toolbar);

      id = R.id.viewColor;
      View viewColor = ViewBindings.findChildViewById(rootView, id);
      if (viewColor == null) {
        break missingId;
      }

      return new ActivityMainBinding((FrameLayout) rootView, areaContact, appLogoImage,
          cardAppConfig, cardAppLogo, imageContact, binding_loggerApp, mainApp, binding_toolbar,
          viewColor);
    }
    // getResourceName turns the numeric id that failed into its resource name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
