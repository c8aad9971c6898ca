/*
 * Holds typed references to the views of R.layout.fragment_config, a LinearLayout root with
 * eighteen required children. inflate builds the view tree and hands it to bind. bind looks up
 * each child id in a fixed order, then either builds the binding with every reference set or
 * throws an exception naming the first id it could not find. Callers read the public final fields
 * directly, and getRoot supplies the root to attach or return as the screen's view. Nothing
 * changes after construction.
 */
package com.brivevio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brivevio.R;

public final class FragmentConfigBinding implements ViewBinding {
  /**
   * Private, so callers reach the root only through getRoot; its LinearLayout type is what bind
   * casts the passed view to.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Every public field is final and set once by the constructor. bind constructs only after all
   * eighteen lookups succeed, so no field of a returned binding is null.
   */
  @NonNull
  public final AppCompatButton btnVpnSetup;

  @NonNull
  public final LinearLayout configArea;

  @NonNull
  public final TextView configMode;

  @NonNull
  public final TextView configName;

  @NonNull
  public final EditText configPassword;

  @NonNull
  public final EditText configUUID;

  @NonNull
  public final EditText configUsername;

  /**
   * Field names are the layout ids in camel case, so this one is found under
   * R.id.ic_password_toggle.
   */
  @NonNull
  public final ImageView icPasswordToggle;

  @NonNull
  public final ImageView icPasswordToggleUuid;

  @NonNull
  public final ImageView iconConfig;

  @NonNull
  public final ImageView iconDrop;

  @NonNull
  public final ImageView iconLock;

  @NonNull
  public final ImageView iconLockUUID;

  @NonNull
  public final ImageView iconPerson;

  @NonNull
  public final LinearLayout imageDrop;

  @NonNull
  public final LinearLayout passwordArea;

  @NonNull
  public final LinearLayout usernameArea;

  @NonNull
  public final LinearLayout uuidArea;

  /**
   * Private, so bind is the only way to get an instance. Many parameters share a type, so the
   * argument order in bind must match this list exactly; a swap would still compile and silently
   * bind the wrong view.
   */
  private FragmentConfigBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatButton btnVpnSetup, @NonNull LinearLayout configArea,
      @NonNull TextView configMode, @NonNull TextView configName, @NonNull EditText configPassword,
      @NonNull EditText configUUID, @NonNull EditText configUsername,
      @NonNull ImageView icPasswordToggle, @NonNull ImageView icPasswordToggleUuid,
      @NonNull ImageView iconConfig, @NonNull ImageView iconDrop, @NonNull ImageView iconLock,
      @NonNull ImageView iconLockUUID, @NonNull ImageView iconPerson,
      @NonNull LinearLayout imageDrop, @NonNull LinearLayout passwordArea,
      @NonNull LinearLayout usernameArea, @NonNull LinearLayout uuidArea) {
    this.rootView = rootView;
    this.btnVpnSetup = btnVpnSetup;
    this.configArea = configArea;
    this.configMode = configMode;
    this.configName = configName;
    this.configPassword = configPassword;
    this.configUUID = configUUID;
    this.configUsername = configUsername;
    this.icPasswordToggle = icPasswordToggle;
    this.icPasswordToggleUuid = icPasswordToggleUuid;
    this.iconConfig = iconConfig;
    this.iconDrop = iconDrop;
    this.iconLock = iconLock;
    this.iconLockUUID = iconLockUUID;
    this.iconPerson = iconPerson;
    this.imageDrop = imageDrop;
    this.passwordArea = passwordArea;
    this.usernameArea = usernameArea;
    this.uuidArea = uuidArea;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Declared as LinearLayout rather than View, so callers need no cast to use layout-specific
    // methods.
    return rootView;
  }

  @NonNull
  public static FragmentConfigBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout params are not resolved against any container
    // and the result stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentConfigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. When LayoutInflater attaches a view itself it returns the
    // parent instead of the layout's own root, and bind needs the root, so attaching is done
    // separately below.
    View root = inflater.inflate(R.layout.fragment_config, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true, or this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentConfigBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // Each step stores the id before looking it up, so after a break id still holds the id that
      // failed. Checks stop at the first miss: if both configName and uuidArea are absent, the
      // message names only configName.
      id = R.id.btnVpnSetup;
      AppCompatButton btnVpnSetup = ViewBindings.findChildViewById(rootView, id);
      if (btnVpnSetup == null) {
        break missingId;
      }

      id = R.id.configArea;
      LinearLayout configArea = ViewBindings.findChildViewById(rootView, id);
      if (configArea == null) {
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

      id = R.id.configPassword;
      EditText configPassword = ViewBindings.findChildViewById(rootView, id);
      if (configPassword == null) {
        break missingId;
      }

      id = R.id.configUUID;
      EditText configUUID = ViewBindings.findChildViewById(rootView, id);
      if (configUUID == null) {
        break missingId;
      }

      id = R.id.configUsername;
      EditText configUsername = ViewBindings.findChildViewById(rootView, id);
      if (configUsername == null) {
        break missingId;
      }

      id = R.id.ic_password_toggle;
      ImageView icPasswordToggle = ViewBindings.findChildViewById(rootView, id);
      if (icPasswordToggle == null) {
        break missingId;
      }

      id = R.id.ic_password_toggle_uuid;
      ImageView icPasswordToggleUuid = ViewBindings.findChildViewById(rootView, id);
      if (icPasswordToggleUuid == null) {
        break missingId;
      }

      id = R.id.icon_config;
      ImageView iconConfig = ViewBindings.findChildViewById(rootView, id);
      if (iconConfig == null) {
        break missingId;
      }

      id = R.id.iconDrop;
      ImageView iconDrop = ViewBindings.findChildViewById(rootView, id);
      if (iconDrop == null) {
        break missingId;
      }

      id = R.id.iconLock;
      ImageView iconLock = ViewBindings.findChildViewById(rootView, id);
      if (iconLock == null) {
        break missingId;
      }

      id = R.id.iconLockUUID;
      ImageView iconLockUUID = ViewBindings.findChildViewById(rootView, id);
      if (iconLockUUID == null) {
        break missingId;
      }

      id = R.id.iconPerson;
      ImageView iconPerson = ViewBindings.findChildViewById(rootView, id);
      if (iconPerson == null) {
        break missingId;
      }

      id = R.id.imageDrop;
      LinearLayout imageDrop = ViewBindings.findChildViewById(rootView, id);
      if (imageDrop == null) {
        break missingId;
      }

      id = R.id.passwordArea;
      LinearLayout passwordArea = ViewBindings.findChildViewById(rootView, id);
      if (passwordArea == null) {
        break missingId;
      }

      id = R.id.usernameArea;
      LinearLayout usernameArea = ViewBindings.findChildViewById(rootView, id);
      if (usernameArea == null) {
        break missingId;
      }

      id = R.id.uuidArea;
      LinearLayout uuidArea = ViewBindings.findChildViewById(rootView, id);
      if (uuidArea == null) {
        break missingId;
      }

      // The cast throws ClassCastException if rootView is not a LinearLayout, so bind accepts only
      // a root of this layout's type.
      return new FragmentConfigBinding((LinearLayout) rootView, btnVpnSetup, configArea,
          configMode, configName, configPassword, configUUID, configUsername, icPasswordToggle,
          icPasswordToggleUuid, iconConfig, iconDrop, iconLock, iconLockUUID, iconPerson, imageDrop,
          passwordArea, usernameArea, uuidArea);
    }
    // Reached only through a break. getResourceName returns the full package:type/entry form of
    // the id, and throws Resources.NotFoundException if these resources do not know the id.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view surfaces as an unchecked exception at bind time rather than as a null field
    // later.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
