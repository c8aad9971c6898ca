/*
 * Holds app-wide settings that Gson fills from JSON through the @SerializedName keys. These cover
 * theme colours, logo and background images, dialog colours and images, a message with its type, a
 * tile icon, contact link and icon, and a display mode. Nearly every accessor returns or stores
 * its field unchanged, with two exceptions. getApp_text_check_user puts a built-in template into
 * the field when it is null or empty and keeps it there. getApp_limiter_is_active turns its string
 * field into a boolean. No field is validated, so colours, image strings and sizes reach callers
 * exactly as parsed or set.
 */
package com.config.models;

import com.google.gson.annotations.SerializedName;

public class AppConfig {



    /**
     * Preset to "0", so a JSON document without this key leaves the limiter reading as off.
     */
    @SerializedName("app_limiter_is_active")
    private String app_limiter_is_active = "0";

    /**
     * When this is missing or empty, the getter supplies a default template.
     */
    @SerializedName("app_text_check_user")
    private String app_text_check_user;

    public String getApp_text_check_user() {
        // Null and the empty string both count as unset. A string of only spaces does not, and is
        // returned as it is.
        if (app_text_check_user == null||app_text_check_user.isEmpty()){
            // The default is written back into the field, so later calls return the same instance
            // without rebuilding it. Placeholders in braces such as {username}, {days} and
            // {limit_connections} are not filled in here. Lines are split with <br> tags rather
            // than newline characters.
            app_text_check_user="\ud83d\udc64 Usuario: {username}<br>\ud83d\udcc6 Expira em: {validate}<br>\ud83d\udcc5 Dias: {days}<br>\ud83d\udeab Conexoes: {connections}|{limit_connections}";
        }
        return app_text_check_user;
    }

    public void setApp_text_check_user(String app_text_check_user) {
        // Setting null or an empty string does not clear the template for good, because the next
        // get call restores the default.
        this.app_text_check_user = app_text_check_user;
    }

    /**
     * Only the exact string "1" turns the limiter on. Values like "true", "01" or "1 ", and null,
     * all read as off.
     */
    public boolean getApp_limiter_is_active() {
        // Calling equals on the literal rather than on the field means a null field yields false
        // instead of throwing.
        return "1".equals(app_limiter_is_active);
    }

    public void setApp_limiter_is_active(String app_limiter_is_active) {
        // The raw string is stored as given, and the boolean view is worked out again on every
        // read.
        this.app_limiter_is_active = app_limiter_is_active;
    }

    public int getShow_config_mode() {
        return show_config_mode;
    }

    public void setShow_config_mode(int show_config_mode) {
        this.show_config_mode = show_config_mode;
    }

    /**
     * Primitive int, so when the key is absent the value stays 0.
     */
    @SerializedName("show_config_mode")
    private int show_config_mode;


    /**
     * All colour values are kept as plain strings, with no format check anywhere in this class.
     */
    @SerializedName("background_color")
    private String backgroundColor;

    @SerializedName("card_color")
    private String cardColor;

    @SerializedName("text_color")
    private String textColor;

    @SerializedName("button_color")
    private String buttonColor;

    @SerializedName("icon_color")
    private String iconColor;

    @SerializedName("border_color")
    private String borderColor;

    /**
     * Unlike the check-user text, the logo, name and images have no fallback, so their getters
     * return null when the key was absent.
     */
    @SerializedName("app_logo")
    private String appLogo;

    @SerializedName("app_name")
    private String appName;

    @SerializedName("app_background_image")
    private String app_background_image;

    @SerializedName("app_background_no_color")
    private String app_background_no_color;

    @SerializedName("default_config_icon")
    private String defaultConfigIcon;


    /**
     * Width and height are primitives, so a missing key gives 0 for each rather than null.
     */
    @SerializedName("logo_width")
    private int logo_width;

    @SerializedName("logo_height")
    private int logo_height;


    // Getters and Setters
    public String getAppName() {
        // No default is applied, so a document without app_name yields null here.
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getCardColor() {
        return cardColor;
    }

    public void setCardColor(String cardColor) {
        this.cardColor = cardColor;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public String getButtonColor() {
        return buttonColor;
    }

    public void setButtonColor(String buttonColor) {
        this.buttonColor = buttonColor;
    }

    public String getIconColor() {
        return iconColor;
    }

    public void setIconColor(String iconColor) {
        this.iconColor = iconColor;
    }

    public String getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(String borderColor) {
        this.borderColor = borderColor;
    }

    public String getAppLogo() {
        return appLogo;
    }

    public void setAppLogo(String appLogo) {
        this.appLogo = appLogo;
    }

    public String getDefaultConfigIcon() {
        return defaultConfigIcon;
    }

    public void setDefaultConfigIcon(String defaultConfigIcon) {
        this.defaultConfigIcon = defaultConfigIcon;
    }

    /**
     * The background image and the no-color value are separate keys, and this class does not
     * relate them to each other.
     */
    public String getApp_background_image() {
        return app_background_image;
    }

    public void setApp_background_image(String app_background_image) {
        this.app_background_image = app_background_image;
    }

    public String getApp_background_no_color() {
        return app_background_no_color;
    }

    public void setApp_background_no_color(String app_background_no_color) {
        this.app_background_no_color = app_background_no_color;
    }

    public int getLogo_height() {
        return logo_height;
    }

    public void setLogo_height(int logo_height) {
        this.logo_height = logo_height;
    }

    public int getLogo_width() {
        return logo_width;
    }

    public void setLogo_width(int logo_width) {
        this.logo_width = logo_width;
    }


    /**
     * The contact link and icon are independent fields, so either can be null while the other is
     * set.
     */
    @SerializedName("app_contact_link")
    private String appContactLink;

    @SerializedName("app_contact_icon")
    private String appContactIcon;

    public String getAppContactLink() {
        return appContactLink;
    }

    public void setAppContactLink(String appContactLink) {
        this.appContactLink = appContactLink;
    }

    public String getAppContactIcon() {
        return appContactIcon;
    }

    public void setAppContactIcon(String appContactIcon) {
        this.appContactIcon = appContactIcon;
    }


    /**
     * Each dialog kind (config, success, error) has its own background colour key, and none falls
     * back to the general background colour.
     */
    @SerializedName("app_dialog_config_background_color")
    private String appDialogConfigBackgroundColor;

    public String getAppDialogConfigBackgroundColor() {
        return appDialogConfigBackgroundColor;
    }

    public void setAppDialogConfigBackgroundColor(String appDialogConfigBackgroundColor) {
        this.appDialogConfigBackgroundColor = appDialogConfigBackgroundColor;
    }

    /**
     * Background colour for config items, kept apart from the dialog colour above it.
     */
    @SerializedName("app_config_item_background_color")
    private String appConfigItemBackgroundColor;

    public String getAppConfigItemBackgroundColor() {
        return appConfigItemBackgroundColor;
    }

    public void setAppConfigItemBackgroundColor(String appConfigItemBackgroundColor) {
        this.appConfigItemBackgroundColor = appConfigItemBackgroundColor;
    }

    @SerializedName("app_dialog_success_background_color")
    private String appDialogSuccessBackgroundColor;

    public String getAppDialogSuccessBackgroundColor() {
        return appDialogSuccessBackgroundColor;
    }

    public void setAppDialogSuccessBackgroundColor(String appDialogSuccessBackgroundColor) {
        this.appDialogSuccessBackgroundColor = appDialogSuccessBackgroundColor;
    }

    @SerializedName("app_dialog_error_background_color")
    private String appDialogErrorBackgroundColor;

    public String getAppDialogErrorBackgroundColor() {
        return appDialogErrorBackgroundColor;
    }

    public void setAppDialogErrorBackgroundColor(String appDialogErrorBackgroundColor) {
        this.appDialogErrorBackgroundColor = appDialogErrorBackgroundColor;
    }


    /**
     * Message text and message type are read separately, so a text can arrive with the type left
     * at 0 when its key is absent.
     */
    @SerializedName("app_message_text")
    private String app_message_text;

    public String getApp_message_text() {
        return app_message_text;
    }

    public void setApp_message_text(String app_message_text) {
        this.app_message_text = app_message_text;
    }

    /**
     * An int, so a missing key gives 0.
     */
    @SerializedName("app_message_type")
    private int app_message_type;

    public int getApp_message_type() {
        return app_message_type;
    }

    public void setApp_message_type(int app_message_type) {
        this.app_message_type = app_message_type;
    }

    /**
     * A plain string. Note that the key keeps the mixed-case spelling app_qsTileIcon, which must
     * match the JSON exactly.
     */
    @SerializedName("app_qsTileIcon")
    private String app_qsTileIcon;

    public String getApp_qsTileIcon() {
        return app_qsTileIcon;
    }

    public void setApp_qsTileIcon(String app_qsTileIcon) {
        this.app_qsTileIcon = app_qsTileIcon;
    }

    /**
     * Each dialog image (success, fail, validate, message, limit exceeded, invalid data) is a
     * separate optional string with no shared default.
     */
    @SerializedName("app_dialog_image_success")
    private String app_dialog_image_success;

    public String getApp_dialog_image_success() {
        return app_dialog_image_success;
    }

    public void setApp_dialog_image_success(String app_dialog_image_success) {
        this.app_dialog_image_success = app_dialog_image_success;
    }

    @SerializedName("app_dialog_image_fail")
    private String app_dialog_image_fail;

    public String getApp_dialog_image_fail() {
        return app_dialog_image_fail;
    }

    public void setApp_dialog_image_fail(String app_dialog_image_fail) {
        this.app_dialog_image_fail = app_dialog_image_fail;
    }

    @SerializedName("app_dialog_image_validate")
    private String app_dialog_image_validate;

    public String getApp_dialog_image_validate() {
        return app_dialog_image_validate;
    }

    public void setApp_dialog_image_validate(String app_dialog_image_validate) {
        this.app_dialog_image_validate = app_dialog_image_validate;
    }

    @SerializedName("app_dialog_image_message")
    private String app_dialog_image_message;

    public String getApp_dialog_image_message() {
        return app_dialog_image_message;
    }

    public void setApp_dialog_image_message(String app_dialog_image_message) {
        this.app_dialog_image_message = app_dialog_image_message;
    }

    @SerializedName("app_dialog_image_limit_exceeded")
    private String app_dialog_image_limit_exceeded;

    public String getApp_dialog_image_limit_exceeded() {
        return app_dialog_image_limit_exceeded;
    }

    public void setApp_dialog_image_limit_exceeded(String app_dialog_image_limit_exceeded) {
        this.app_dialog_image_limit_exceeded = app_dialog_image_limit_exceeded;
    }

    @SerializedName("app_dialog_image_invalid_data")
    private String app_dialog_image_invalid_data;

    public String getApp_dialog_image_invalid_data() {
        return app_dialog_image_invalid_data;
    }

    public void setApp_dialog_image_invalid_data(String app_dialog_image_invalid_data) {
        this.app_dialog_image_invalid_data = app_dialog_image_invalid_data;
    }


    /**
     * Error and success dialogs each take their own text colour, separate from the general
     * text_color.
     */
    @SerializedName("app_dialog_error_text_color")
    private String app_dialog_error_text_color;

    public String getApp_dialog_error_text_color() {
        return app_dialog_error_text_color;
    }

    public void setApp_dialog_error_text_color(String app_dialog_error_text_color) {
        this.app_dialog_error_text_color = app_dialog_error_text_color;
    }


    /**
     * Read and stored unchanged, like the error text colour above.
     */
    @SerializedName("app_dialog_success_text_color")
    private String app_dialog_success_text_color;

    public String getApp_dialog_success_text_color() {
        return app_dialog_success_text_color;
    }

    public void setApp_dialog_success_text_color(String app_dialog_success_text_color) {
        this.app_dialog_success_text_color = app_dialog_success_text_color;
    }
}
