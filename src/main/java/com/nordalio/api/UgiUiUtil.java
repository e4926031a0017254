package com.nordalio.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Static functions for showing common user interfaces, such as alerts.
 */
public class UgiUiUtil {
    // Default input type for edit text when showing an alert
    public static final int DEFAULT_INPUT_TYPE = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;

    // Constant that represents an "empty" color
    public final static int NULL_COLOR = Color.argb(69, 18, 35, 52);

    // Minimum luminance difference between text and its background
    final private static double MIN_LUMINANCE_DELTA_FOR_TEXT = 0.3;

    // Marker for dialog messages that should be left-justified
    public static final String DIALOG_MESSAGE_LEFT_JUSTIFY = "@left@";

    // UiDelegate used by library
    private static UiDelegate uiDelegate = new DefaultUiDelegate();

    // For when we cannot call View.generateViewId()
    private static int viewIdCounter = 1;

    // Set this to true if you want alerts that look like nordalio alerts
    private static boolean useNordaLioStyleAlerts = false;

    // The time it takes to consider a transition to a state other than CONNECTED as a problem the user should know about
    private static final int DISCONNECTED_DELAY_AFTER_CONNECT_FOR_PROBLEM = 3000;

    // When disconnectedCount > 0, we show an alert if we're disconnected
    private static int disconnectedCount = 0;
    /**
     * State of the disconnected alert. The context and cancel completion come from the latest
     * startDisconnectedAlert call, and disconnectedAlert is null whenever no disconnected alert is
     * shown.
     */
    private static Context disconnectedContext = null;
    private static Ugi.ConnectionStateListener disconnectedListener = null;
    private static Object disconnectedAlert = null;
    private static Runnable disconnectedCancelCompletion = null;
    /**
     * Connection state seen at the previous listener callback.
     */
    private static Ugi.ConnectionStates disconnectedState = Ugi.ConnectionStates.NOT_CONNECTED;
    /**
     * Set when a NOT_CONNECTED to CONNECTING step is seen and null otherwise. It is compared by
     * identity so that stale timers are discarded.
     */
    private static Date disconnectedStartedConnecting = null;

    // A dialog that is currently displayed and can be updated by calling showWaiting() and hideWaiting()
    // Is either an AlertDialog or a UgiDialog
    private static Object waitingAlert;

    /**
     * UI Delegate that can be set as a target for view controllers or customized.
     *
     * Used when showing alerts to discover which View to show the alert as a child of &amp; what theme color to use.
     */
    public interface UiDelegate {
        /**
         * Gets the alerts theme color.
         * @return The alert's theme color.
         */
        public int getUiThemeColor();
        /**
         * Gets the alerts text color on the theme color.
         * @return The alert's text color on the theme color.
         */
        public int getUiTextColorOnThemeColor();
        /**
         * Shows the given alert.
         * @param dialog The alert to show. It must have been constructed with the Context returned by getContext().
         */
        public void showDialog(Dialog dialog);
        /**
         * Gets the Context that alerts will be associated with.
         * @return The Context that alerts will be associated with.
         */
        public Context getContext();
    }

    /**
     * Default delegate: a fixed theme color, white text on it, and dialogs shown directly.
     */
    public static class DefaultUiDelegate implements UiDelegate {

        @Override
        public int getUiThemeColor() {
            return Color.parseColor("#446bcd");
        }

        @Override
        public int getUiTextColorOnThemeColor() {
            return Color.WHITE;
        }

        @Override
        public void showDialog(Dialog dialog) {
            dialog.show();
        }

        @Override
        public Context getContext() {
            // Alerts use the activity that the Ugi singleton reports as current.
            return Ugi.getSingleton().getCurrentActivity();
        }
    }

    /**
     * Gets the delegate currently used for configuring alerts.
     * @return The delegate currently used for configuring alerts.
     */
    public static UiDelegate getUiDelegate() { return uiDelegate; }

    /**
     * Sets the delegate used for configuring alerts.
     * @param newUiDelegate The delegate to use for configuring alerts.
     */
    public static void setUiDelegate(UiDelegate newUiDelegate) {
        // A null argument restores the default delegate, so uiDelegate is never null.
        uiDelegate = newUiDelegate != null ? newUiDelegate : new DefaultUiDelegate();
    }

    /**
     * Recursively traverses a view's sub-views.
     * @param startingView The view to start traversing from.
     * @param callback The callback to call for each sub-view.
     * @return A view that the callback returned for.
     */
    public static View traverseSubviews(View startingView, TraverseSubviewsCallback callback) {
        // Walks depth-first, parent before children. The callback is never called for startingView
        // itself, and a start that is not a ViewGroup returns null at once.
        if (startingView instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup)startingView;
            for (int child = 0; child < viewGroup.getChildCount(); child++) {
                View subview = viewGroup.getChildAt(child);

                // A non-null view from the callback, here or below, stops the traversal and is
                // returned.
                View returnView = callback.exec(subview);
                if (returnView != null)
                    return returnView;

                returnView = traverseSubviews(subview, callback);
                if (returnView != null)
                    return returnView;
            }
        }
        return null;
    }

    /**
     * Gets the Activity that contains the given view.
     * @param view The view to get the Activity for.
     * @return The Activity that contains the view.
     */
    public static Activity getParentActivity(View view) {
        Context context = view.getContext();
        if (context instanceof Activity) {
            return (Activity)context;
        }
        // Returns null and logs when the view's context is not itself an Activity.
        Ugi.log("getParentActivity: getContext() did not return an Activity: " + context);
        return null;
    }

    /**
     * Logs the view tree contained by the given Activity using Ugi.log().
     * @param activity The Activity to log a view tree for.
     */
    public static void logViewTree(Activity activity) {
        logViewTree(activity.getWindow().getDecorView().getRootView());
    }

    /**
     * Logs the view tree contained by the given view using Ugi.log().
     * @param v The viewgroup to log a view tree for.
     */
    public static void logViewTree(View v) {
        Ugi.log("-------------------- logViewTree: " + v.getClass());
        logViewTree2(v, 2);
    }

    private static void logViewTree2(View v, int indentLevel) {
        // The format pads a single space to a width of indentLevel, so each line starts with
        // indentLevel spaces: "%4c%s" prints four spaces then the view. The root starts at 2 and
        // each level adds 2.
        Ugi.log(String.format("%" + indentLevel + "c%s", ' ', v));
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)v;
            for (int ii = 0; ii < vg.getChildCount(); ii++)
                logViewTree2(vg.getChildAt(ii), indentLevel + 2);
        }
    }

    /**
     * Updates the theme color and and text color on theme color in a view tree.
     * @param root The view whose sub-views are updated.
     * @param themeColor The theme color to apply.
     * @param textColorOnThemeColor The text color to use on the theme color.
     */
    static public void updateThemeColorsInChildren(View root, final int themeColor, final int textColorOnThemeColor) {
        traverseSubviews(root, new TraverseSubviewsCallback() {
            @Override
            public View exec(View v) {
                // Only views whose tag matches the exact strings below are restyled. The callback
                // always returns null, so the whole tree under root is walked. root itself is not
                // visited.
                if (v instanceof UgiFooterView)
                    ((UgiFooterView)v).setThemeColor(themeColor);
                else if (v instanceof UgiTitleView) {
                    ((UgiTitleView)v).setThemeColor(themeColor);
                    ((UgiTitleView)v).setTextColorOnThemeColor(textColorOnThemeColor);
                }
                else if (v instanceof UgiSegmentedControl)
                    ((UgiSegmentedControl)v).updateColors();
                else if (v instanceof EditText && "UgiEditText".equals(v.getTag())) {
                    // setBackground needs API 16; older devices keep their existing background.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        EditText e = (EditText) v;
                        GradientDrawable background = new GradientDrawable();
                        background.setColor(Color.TRANSPARENT);
                        background.setStroke((int)UgiUiUtil.dpToPx(1), themeColor);
                        e.setBackground(background);
                    }
                }
                else if (v instanceof CheckBox && "UgiCheckbox".equals(v.getTag())) {
                    CheckBox cb = (CheckBox)v;
                    // setButtonTintList needs API 21. Both states use the theme color, so the box
                    // keeps one color whether checked or not.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        int[][] states = {
                                {-android.R.attr.state_checked}, // unchecked
                                {android.R.attr.state_checked},  // checked
                        };
                        int colors[] = {themeColor, themeColor};
                        cb.setButtonTintList(new ColorStateList(states, colors));
                    }
                }
                else if (v instanceof Button && "UgiButton_button_border".equals(v.getTag())) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        Button b = (Button) v;
                        GradientDrawable background = new GradientDrawable();
                        background.setColor(Color.TRANSPARENT);
                        // Example at density 2.0: the corner radius is 8 px and the stroke is 4
                        // px.
                        background.setCornerRadius(UgiUiUtil.dpToPx(4));
                        background.setStroke((int)UgiUiUtil.dpToPx(2), themeColor);
                        b.setBackground(background);
                    }
                }
                return null;
            }
        });
    }

    /**
     * Gets the number pixels per density unit for the display.
     * @return The number pixels per density unit for the display.
     */
    public static float getDisplayDensity() { return Resources.getSystem().getDisplayMetrics().density; }

    /**
     * Gets the display's width in pixels.
     * @return The display's width in pixels.
     */
    public static float getDisplayWidthPixels() { return Resources.getSystem().getDisplayMetrics().widthPixels; }

    /**
     * Gets the display's height in pixels.
     * @return The display's height in pixels.
     */
    public static float getDisplayHeightPixels() { return Resources.getSystem().getDisplayMetrics().heightPixels; }

    /**
     * Gets the display's width in density independent pixels.
     * @return The display's width in density independent pixels.
     */
    public static float getDisplayWidthUnits() { DisplayMetrics dm = Resources.getSystem().getDisplayMetrics(); return dm.widthPixels / dm.density; }

    /**
     * Gets the display's height in density independent pixels.
     * @return The display's height in density independent pixels.
     */
    public static float getDisplayHeightUnits() { DisplayMetrics dm = Resources.getSystem().getDisplayMetrics(); return dm.heightPixels / dm.density; }

    /**
     * Gets the display's width in inches.
     * @return The display's width inches.
     */
    public static float getDisplayWidthInches() { DisplayMetrics dm = Resources.getSystem().getDisplayMetrics(); return dm.widthPixels / dm.xdpi; }

    /**
     * Gets the display's height in inches.
     * @return The display's height in inches.
     */
    public static float getDisplayHeightInches() { DisplayMetrics dm = Resources.getSystem().getDisplayMetrics(); return dm.heightPixels / dm.ydpi; }

    /**
     * Converts density indepdent points to pixels.
     * @return The number of pixels in the given number of points.
     */
    public static float dpToPx(float dp) {
        // Example: a density of 2.0 turns 4 dp into 8 px. The system display metrics are used, not
        // those of a particular activity.
        return dp * getDisplayDensity();
    }

    /**
     * Generates a view ID that is unique among all other view IDs, according to the limitations of View.generateViewId().
     * @return A view ID that is unique among all other view IDs, according to the limitations of View.generateViewId().
     */
    public static int generateViewId() {
        // Below API 17, ids come from a counter that starts at 1 and rises by one per call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
            return viewIdCounter++;
        else
            //noinspection WrongConstant
            return View.generateViewId();
    }

    /**
     * Returns a color that is lighter (closer to white) than the target color by the specified amount.
     * @param color The non-lighter color.
     * @param amount The amount to lighten the color by.
     * @return The lighter color.
     */
    static public int lightenColor(int color, double amount) {
        // Channels are divided by 256 and multiplied back by the same factor, so an amount of 1.0
        // returns the input unchanged. amount scales the remaining distance to white, so smaller
        // values give lighter colors. Example with 0.95: red 100 becomes 1 - (1 - 100/256) * 0.95
        // = 0.4211, times 256 = 107.8, truncated to 107.
        double r = ((double)Color.red(color)) / 256.0;
        double g = ((double)Color.green(color)) / 256.0;
        double b = ((double)Color.blue(color)) / 256.0;
        float alpha = Color.alpha(color);

        r = 1.0 - (1.0 - r) * amount;
        g = 1.0 - (1.0 - g) * amount;
        b = 1.0 - (1.0 - b) * amount;

        return Color.argb((int)alpha, (int)(r * 256), (int)(g * 256), (int)(b * 256));
    }

    /**
     * Returns a color that is darker (closer to black) than the target color by the specified amount.
     * @param color The non-darker color.
     * @param amount The amount to darken the color by.
     * @return The darker color.
     */
    static public int darkenColor(int color, double amount) {
        // amount multiplies each channel directly: 1.0 keeps the color and smaller values darken
        // it. Example with 0.95: 200 becomes 200/256 * 0.95 * 256 = 190. Alpha passes through
        // unchanged.
        double r = ((double)Color.red(color)) / 256.0;
        double g = ((double)Color.green(color)) / 256.0;
        double b = ((double)Color.blue(color)) / 256.0;
        float alpha = Color.alpha(color);

        r *= amount;
        g *= amount;
        b *= amount;

        return Color.argb((int)alpha, (int)(r * 256), (int)(g * 256), (int)(b * 256));
    }

    /**
     * Gets the luminance of the given color.
     * @param color The color to get the luminance for.
     * @return The luminance of the color (0.0 to 1.0).
     */
    static public double getColorLuminance(int color) {
        double r = Color.red(color) / 255.0;
        double g = Color.green(color) / 255.0;
        double b = Color.blue(color) / 255.0;

        // Weighted root-mean-square of the channels, each scaled to 0..1. Black gives 0.0, white
        // gives 1.0, and pure red (255,0,0) gives sqrt(0.299) ≈ 0.547. Alpha is ignored.
        return Math.sqrt(0.299*r*r + 0.587*g*g + 0.114*b*b);
    }

    /**
     * Converts a color to a string of "r=..,g=..,b=.." (with alpha if not opaque) for logging.
     * @param color The color to convert to a string.
     * @return The resulting string.
     */
    static public String colorToString(int color) {
        int a = Color.alpha(color);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        // Alpha appears only when the color is not fully opaque. Opaque red gives "r=255,g=0,b=0";
        // red with alpha 128 gives "a=128,r=255,g=0,b=0".
        return (a == 255 ? "" : ("a=" + a + ",")) + "r=" + r + ",g=" + g + ",b=" + b;
    }

    /**
     * Modifies the text color so that it is sufficiently different in luminance to be readable over the given background color.
     * @param textColor The text color.
     * @param backgroundColor The background color.
     * @return The possibly-modified text color.
     */
    static public int modifyColorToBeSufficientlyDarkForText(int textColor, int backgroundColor) {
        // Text and background are compared by luminance only; alpha plays no part.
        double backgroundLuminance = getColorLuminance(backgroundColor);
        // Luminance 0.5 splits light from dark backgrounds, and the text must end more than 0.3
        // away. On a background of 1.0, the text is darkened in 0.95 steps until its luminance
        // drops below 0.7. On a background of 0.2, it is lightened until above 0.5. Every target
        // lies between 0.2 and 0.8, which repeated darkening or lightening reaches, so the loops
        // end.
        if (backgroundLuminance >= 0.5) {
            // Light background, darken text as necessary
            while (backgroundLuminance - getColorLuminance(textColor) <= MIN_LUMINANCE_DELTA_FOR_TEXT)
                textColor = darkenColor(textColor, 0.95);
        }
        else {
            // Dark background, lighten text as necessary
            while (getColorLuminance(textColor) - backgroundLuminance <= MIN_LUMINANCE_DELTA_FOR_TEXT)
                textColor = lightenColor(textColor, 0.95);
        }
        return textColor;
    }

    /**
     * Gets whether we should show NordaLioStyleAlerts.
     * @return Whether we should show NordaLioStyleAlerts.
     */
    public static boolean getUseNordaLioStyleAlerts() {
        return useNordaLioStyleAlerts;
    }

    /**
     * Sets whether we should show NordaLioStyleAlerts.
     * @param newUseNordaLioStyleAlerts Whether we should show NordaLioStyleAlerts.
     */
    public static void setUseNordaLioStyleAlerts(boolean newUseNordaLioStyleAlerts) {
        useNordaLioStyleAlerts = newUseNordaLioStyleAlerts;
    }

    private static String getOkText() {
        return Ugi.getString(R.string.UgiAlertOk);
    }

    private static String getCancelText() {
        return Ugi.getString(R.string.UgiAlertCancel);
    }

    /**
     * Padding grows by 10 px on each side. The button is null when the dialog has no button of
     * this kind, and nothing is changed.
     */
    static private void styleAlertButton(AlertDialog alert, int which) {
        Button button = alert.getButton(which);
        if (button != null) {
            button.setPadding(button.getPaddingLeft() + 10, button.getPaddingTop(), button.getPaddingRight() + 10, button.getPaddingBottom());
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            button.setBackgroundColor(Color.TRANSPARENT);
            // setAllCaps needs API 14.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                button.setAllCaps(false);
        }
    }

    private static AlertDialog showAndroidAlert(AlertDialog.Builder builder) {
        // Buttons are styled after showDialog because AlertDialog creates its buttons only when
        // shown.
        final AlertDialog alert = builder.create();
        moveDisconnectedOnTopIfNeeded(new Runnable() {
            @Override
            public void run() {
                uiDelegate.showDialog(alert);
                styleAlertButton(alert, DialogInterface.BUTTON_POSITIVE);
                styleAlertButton(alert, DialogInterface.BUTTON_NEGATIVE);
                styleAlertButton(alert, DialogInterface.BUTTON_NEUTRAL);
            }
        });
        return alert;
    }

    private static UgiDialog showUgiAlert(UgiDialog.Builder builder) {
        final UgiDialog alert = builder.build();
        moveDisconnectedOnTopIfNeeded(new Runnable() {
            @Override
            public void run() {
                uiDelegate.showDialog(alert);
            }
        });
        return alert;
    }

    /**
     * Shows a custom alert.
     * @param context The Context to show the alert as a child of.
     * @param title The alert's title.
     * @param customView The view containing custom UI that will be shown under the title.
     * @param cancelable If True, shows a Cancel button and hides any UGrok It logo. If false, does not show a Cancel button and shows a UGrok It logo, if using UGrok It-style alerts.
     * @param showCloseButton Only used when using UGrok It-style alerts. Whether to show the close button.
     * @param cancelCompletion The code to run when the user presses the Cancel button, or nil for none.
     * @return The alert that was shown. Can be given to hideUI to allow your code to dismiss the alert.
     */
    static public Object showCustomAlert(Context context, String title, View customView, boolean cancelable, boolean showCloseButton, Runnable cancelCompletion) {
        return showUgiAlert(new UgiDialog.Builder(context)
                .withTitle(title)
                .withCustomView(customView)
                .withCancelable(cancelable)
                .withShowCloseButton(showCloseButton)
                .withCancelCompletion(cancelCompletion));
    }

    /**
     * Hides an alert.
     * @param alert The alert to hide.
     */
    static public void hideUI(Object alert) {
        // alert must be a Dialog, as returned by the show methods; anything else fails the cast.
        Dialog dialog = (Dialog)alert;
        dialog.dismiss();
    }

    /**
     * Updates the title of an already-shown alert.
     * @param alert The alert to update the title of. Can be either an AlertDialog or UgiDialog.
     * @param title The new title.
     */
    static public void updateAlertTitle(Object alert, String title) {
        // Anything that is not a UgiDialog is treated as an AlertDialog, which includes the
        // ProgressDialog used by showWaiting.
        if (alert instanceof UgiDialog)
            ((UgiDialog)alert).setTitle(title);
        else
            ((AlertDialog)alert).setTitle(title);
    }

    /**
     * Updates the body of an already-shown alert.
     * @param alert The alert to update the title of. Can be either an AlertDialog or UgiDialog.
     * @param message The new message.
     */
    static public void updateAlert(Object alert, String message) {
        if (alert instanceof UgiDialog)
            ((UgiDialog)alert).setMessage(message);
        else
            ((AlertDialog)alert).setMessage(message);
    }

    /**
     * Shows an alert with OK, Cancel, and a neutral button
     * @param context The Context to show the alert as a child of.
     * @param title The alert's title.
     * @param message The alert's message.
     * @param okString The string to use for the OK button, or nil for no OK button.
     * @param neutralString The string to use for the Neutral button, or nil for no Neutral button.
     * @param cancelString The string to use for the Cancel button.
     * @param completion The code to run if the user presses the OK button, or nil for none.
     * @param neutralCompletion The code to run if the user presses the Neutral button, or nil for none.
     * @param cancelCompletion The code to run if the user presses the Cancel button, or nil for none.
     * @return The alert that was shown. Can be given to hideUI to allow your code to dismiss the alert.
     */
    static public Object showOkNeutralCancel(final Context context, final String title, final String message, String okString, String neutralString, String cancelString, final Runnable completion, final Runnable neutralCompletion, final Runnable cancelCompletion) {
        // For okString and cancelString, "" selects the default localized label and null removes
        // the button. neutralString is used as given. In this branch the alert is cancelable only
        // when a cancel string is given.
        if (useNordaLioStyleAlerts) {
            return showUgiAlert(new UgiDialog.Builder(context)
                    .withTitle(title)
                    .withMessage(message)
                    .withCancelable(cancelString != null)
                    .withOkString(okString != null && okString.equals("") ? getOkText() : okString)
                    .withCancelString(cancelString != null && cancelString.equals("") ? getCancelText() : cancelString)
                    .withNeutralString(neutralString)
                    .withOkCompletion(completion)
                    .withCancelCompletion(cancelCompletion)
                    .withNeutralCompletion(neutralCompletion));
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            builder.setMessage(message);
            if (okString != null) {
                builder.setPositiveButton(okString.equals("") ? getOkText() : okString, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (completion != null)
                            completion.run();
                    }
                });
            }
            if (neutralString != null) {
                builder.setNeutralButton(neutralString, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (neutralCompletion != null)
                            neutralCompletion.run();
                    }
                });
            }
            if (cancelString != null) {
                builder.setNegativeButton(cancelString.equals("") ? getCancelText() : cancelString, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (cancelCompletion != null)
                            cancelCompletion.run();
                    }
                });
                // BACK or a touch outside cancels the dialog and runs the same completion as the
                // Cancel button. A button press dismisses without cancelling, so cancelCompletion
                // does not run twice.
                if (cancelCompletion != null) {
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            cancelCompletion.run();
                        }
                    });
                }
            }
            else {
                builder.setCancelable(false); // Needed so pressing BACK button won't dismiss
            }
            return showAndroidAlert(builder);
        }
    }

    /**
     * Shows an alert with OK and Cancel buttons.
     * @param context The Context to show the alert as a child of.
     * @param title The alert's title.
     * @param message The alert's message.
     * @param okString The string to use for the OK button, or nil for no OK button.
     * @param cancelString The string to use for the Cancel button.
     * @param completion The code to run if the user presses the OK button, or nil for none.
     * @param cancelCompletion The code to run if the user presses the Cancel button, or nil for none.
     * @return The alert that was shown. Can be given to hideUI to allow your code to dismiss the alert.
     */
    static public Object showOkCancel(final Context context, final String title, final String message, String okString, String cancelString, final Runnable completion, final Runnable cancelCompletion) {
        return showOkNeutralCancel(context, title, message, okString, null, cancelString, completion, null, cancelCompletion);
    }

    /**
     * Shows an alert with an OK button.
     * @param context The Context to show the alert as a child of.
     * @param title The alert's title.
     * @param message The alert's message.
     * @param okString The string to use for the OK button.
     * @param completion The code to run if the user presses the OK button, or nil for none.
     * @return The alert that was shown. Can be given to hideUI to allow your code to dismiss the alert.
     */
    static public Object showOk(final Context context, final String title, final String message, String okString, final Runnable completion) {
        return showOkCancel(context, title, message, okString, null, completion, null);
    }

    /**
     * Shows an alert with an OK button.
     * @param context The Context to show the alert as a child of.
     * @param title The alert's title.
     * @param message The alert's message.
     * @return The alert that was shown. Can be given to hideUI to allow your code to dismiss the alert.
     */
    static public Object showOk(final Context context, final String title, final String message) {
        // "" gives the default OK label.
        return showOk(context, title, message, "", null);
    }

    /**
     * Shows an alert with only a Cancel button.
     * @param context The Context to show the alert as a child of.
     * @param title The alert's title.
     * @param message The alert's message.
     * @param cancelCompletion The code to run if the user presses the Cancel button, or nil for none.
     * @return The alert that was shown. Can be given to hideUI to allow your code to dismiss the alert.
     */
    static public Object showCancel(final Context context, final String title, final String message, final Runnable cancelCompletion) {
        // The cancel label is put on the OK button and no Cancel button is added. The dialog
        // therefore cannot be dismissed with BACK, and the completion runs from that one button.
        return showOk(context, title, message, getCancelText(), cancelCompletion);
    }

    /**
     * A completion that is called when the user confirms a choice.
     */
    public interface ShowChoicesCompletion {
        /**
         * The code to run when a choice has been confirmed.
         * @param index The selected choice's index.
         * @param choice The selected choice's title.
         */
        void exec(int index, String choice);
    }

    /**
     * A completion that is called when a choices alert is dismissed
     */
    public interface ShowChoicesConfirmationCompletion {
        /**
         * The code to run when the selection has been changed. The alert won't be dismissed until completion() is called.
         * @param index The selected choice's index.
         * @param choice The selected choice's title.
         * @param completion A completion to call when the selection should be confirmed.
         */
        void exec(int index, String choice, Runnable completion);
    }

    // Class that allows us to mutate a value used by an Android alert button
    static private class ShowChoicesIndex {
        int index;
    }

    /**
     * Shows a choices alert.
     * @param context The Context to show the alert as a child of.
     * @param choices The list of choices that the user can pick from.
     * @param initialChoice The index of the initially-selected choice.
     * @param title The alert's title.
     * @param message The alert's message body.
     * @param okString The string to use for the OK button, or nil for no OK button.
     * @param showCancel Whether to show a cancel button.
     * @param completion The code to run when the alert is dismissed by pressing OK, or nil for none.
     * @param confirmationCompletion The confirmation block that is called when the user presses the completion button, before completion is called
     * @param cancelCompletion The code to run when the alert is dismissed by pressing Cancel, or nil for none.
     * @return The alert that was shown. Can be given to hideUI to allow your code to dismiss the alert.

     */
    static public Object showChoices(final Context context, final String[] choices, int initialChoice, final String title, final String message, String okString, boolean showCancel, final ShowChoicesCompletion completion, final ShowChoicesConfirmationCompletion confirmationCompletion, final Runnable cancelCompletion) {
        if (useNordaLioStyleAlerts) {
            // Only the empty string is replaced with the default label; null leaves no OK button.
            if (okString != null && okString.equals(""))
                okString = getOkText();
            return showUgiAlert(new UgiDialog.Builder(context)
                    .withTitle(title)
                    .withMessage(message)
                    .withCancelable(showCancel)
                    .withOkString(okString)
                    .withCancelString(showCancel ? getCancelText() : null)
                    .withChoices(Arrays.asList(choices))
                    .withInitialChoice(initialChoice)
                    .withChoiceCompletion(new UgiDialog.ChoicesCompletion() {
                        @Override
                        public void exec(int index, String choice) {
                            if (completion != null)
                                completion.exec(index, choice);
                        }
                    })
                    .withChoicesConfirmationCompletion(new UgiDialog.ChoicesConfirmationCompletion() {
                        @Override
                        public void exec(final int index, final String choice, Runnable confirm) {
                            // A confirm with index -1 shows a separate "must choose" alert and
                            // leaves this one open.
                            if (index == -1)
                                UgiUiUtil.showOk(context,  title, Ugi.getString(R.string.UgiChooseOptionMustChoose), "", null);
                            else if (confirmationCompletion != null)
                                confirmationCompletion.exec(index, choice, confirm);
                            else
                                confirm.run();
                        }
                    })
                    .withCancelCompletion(cancelCompletion));
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            // A holder object is used because the anonymous listeners can only capture final
            // locals. Index -1 means nothing is selected, which is the starting state when
            // initialChoice is -1.
            final ShowChoicesIndex showChoicesIndex = new ShowChoicesIndex();
            showChoicesIndex.index = initialChoice;
            builder.setSingleChoiceItems(choices, initialChoice, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    showChoicesIndex.index = which;
                }
            });

            if (okString != null) {
                // The listener is null here and the real one is attached after show, so a click
                // does not dismiss the dialog by itself. The alert stays open while no choice is
                // selected, or until confirmationCompletion calls its Runnable.
                builder.setPositiveButton(okString.equals("") ? getOkText() : okString, null); // We set this later to we can do input validation
            }
            if (showCancel) {
                builder.setNegativeButton(getCancelText(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (cancelCompletion != null)
                            cancelCompletion.run();
                    }
                });
                if (cancelCompletion != null) {
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            cancelCompletion.run();
                        }
                    });
                }
            }
            else {
                builder.setCancelable(false); // Needed so pressing BACK button won't dismiss
            }

            final AlertDialog alert = showAndroidAlert(builder);
            // getButton returns the button only after the dialog is shown, which is why this runs
            // after showAndroidAlert.
            alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (showChoicesIndex.index == -1)
                        UgiUiUtil.showOk(context, null, Ugi.getString(R.string.UgiChooseOptionMustChoose), "",null);
                    else if (confirmationCompletion != null) {
                        // The dialog stays open until the confirmation code runs the given
                        // Runnable. That Runnable dismisses the dialog and then calls completion
                        // with the index current at that moment.
                        confirmationCompletion.exec(showChoicesIndex.index, choices[showChoicesIndex.index], new Runnable() {
                            @Override
                            public void run() {
                                alert.dismiss();
                                if (completion != null)
                                    completion.exec(showChoicesIndex.index, choices[showChoicesIndex.index]);
                            }
                        });
                    }
                    else {
                        alert.dismiss();
                        if (completion != null)
                            completion.exec(showChoicesIndex.index, choices[showChoicesIndex.index]);
                    }
                }
            });
            return alert;
        }
    }

    /**
     * Represents a menu item and its handler.
     */
    static public class MenuTitleAndHandler {
        final String title;
        final Runnable handler;

        /**
         * @param title The menu item's title.
         * @param handler A runnable that is called when the menu item has been selected.
         */
        public MenuTitleAndHandler(String title, Runnable handler) {
            this.title = title;
            this.handler = handler;
        }
    }

    /**
     * Shows a menu.
     * @param context The Context to show the alert as a child of.
     * @param title The alert's title.
     * @param cancelCompletion The code to run when the alert is dismissed by pressign Cancel, or nil for none.
     * @param items Third and subsequent arguments are MenuTitleAndHandler's that contain the menu items and their handlers.
     * @return The alert that was shown. Can be given to hideUI to allow your code to dismiss the alert.
     */
    static public Object showMenu(final Context context, final String title, final Runnable cancelCompletion, MenuTitleAndHandler ... items) {
        // Titles are copied into a parallel array, so the index from either path maps straight
        // back to items. Every handler must be non-null.
        final MenuTitleAndHandler[] itemsAsArray = items;
        String[] textItems = new String[items.length];
        for (int ii = 0; ii < items.length; ii++)
            textItems[ii] = items[ii].title;

        if (useNordaLioStyleAlerts) {
            return showUgiAlert(new UgiDialog.Builder(context)
                    .withTitle(title)
                    .withCanceledOnTouchOutside(true)
                    .withMenuItems(Arrays.asList(textItems))
                    .withMenuCompletion(new UgiDialog.MenuCompletion() {
                        @Override
                        public void exec(final int which) {
                            itemsAsArray[which].handler.run();
                        }
                    })
                    .withCancelString(getCancelText())
                    .withCancelCompletion(cancelCompletion));
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            builder.setItems(textItems, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    itemsAsArray[which].handler.run();
                }
            });
            builder.setNegativeButton(getCancelText(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (cancelCompletion != null)
                        cancelCompletion.run();
                }
            });
            if (cancelCompletion != null) {
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancelCompletion.run();
                    }
                });
            }
            return showAndroidAlert(builder);
        }
    }

    /**
     * Shows an alert that will automatically dismiss itself.
     * @param context The Context to show the alert as a child of.
     * @param title The alert's title.
     * @param message The alert's message body.
     * @param seconds The time in seconds that the user sees the toast.
     */
    static public void showToast(final Context context, final String title, final String message, double seconds) {
        if (useNordaLioStyleAlerts) {
            final Object dialog = showUgiAlert(new UgiDialog.Builder(context)
                    .withTitle(title)
                    .withMessage(message)
                    .withCancelable(false));
            // Example: 2.0 seconds gives a 2000 ms delay, and fractions of a millisecond are
            // truncated. The alert is not cancelable, so BACK does not end it early.
            Util.runOnMainThreadDelayed((int) (seconds * 1000.0), new Runnable() {
                @Override
                public void run() {
                    hideUI(dialog);
                }
            });
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setCancelable(false); // Needed so pressing BACK button won't dismiss
            final AlertDialog alert = showAndroidAlert(builder);
            Util.runOnMainThreadDelayed((int) (seconds * 1000.0), new Runnable() {
                @Override
                public void run() {
                    alert.dismiss();
                }
            });
        }
    }

    /**
     * Shows an alert that will automatically dismiss itself.
     * @param context The Context to show the alert as a child of.
     * @param title The alert's title.
     * @param message The alert's message body.
     */
    static public void showToast(final Context context, final String title, final String message) {
        showToast(context, title, message, 2.0);
    }

    /**
     * A completion that is called when the user presses the Ok button on a text input alert.
     */
    public interface ShowTextInputCompletion {
        /**
         * @param enteredText The text that the user entered.
         * @param switchValue The value of the switch, if shown. If no switch is shown, will always be false.
         */
        public void exec(String enteredText, boolean switchValue);
    }

    /**
     * A completion that is used to determine if text is valid when the user presses the Ok button on a text input alert.
     */
    public interface ShowTextInputShouldEnableForTextCompletion {
        /**
         * @param text The text entered by the user.
         * @return True if it is okay for the Ok button to be clicked with the current entered text.
         */
        boolean exec(String text);
    }

    /**
     * Shows an alert with a text input.
     * @param context The Context to show the alert as a child of.
     * @param title The alert's title.
     * @param message The alert's message body.
     * @param okString The string to use for the OK button. Must be non-nil.
     * @param initialText The string to use for the initial text.
     * @param inputType The text input type to use for the edit text.
     * @param switchText The string to use for the switch label, or null to not show a switch.
     * @param initialSwitchValue The starting value for the switch.
     * @param actionCompletion The code to run when the alert is dismissed by pressing OK.
     * @param cancelCompletion The code to run when the alert is dismissed by pressing Cancel, or nil for none.
     * @param shouldEnableForTextCompletion The completion that is used to determine if text is valid. If nil, the OK button will always be enabled.
     * @return The alert that was shown. Can be given to hideUI to allow your code to dismiss the alert.
     */
    static public Object showTextInput(final Context context, final String title, final String message, String okString, final String initialText, final int inputType, String switchText, boolean initialSwitchValue, final ShowTextInputCompletion actionCompletion, final Runnable cancelCompletion, final ShowTextInputShouldEnableForTextCompletion shouldEnableForTextCompletion) {
        if (useNordaLioStyleAlerts) {
            // okString must be non-null in both branches; only "" is swapped for the default
            // label.
            if (okString.equals(""))
                okString = getOkText();
            // A null initialText starts the field empty, and a null shouldEnableForTextCompletion
            // leaves OK always enabled.
            return showUgiAlert(new UgiDialog.Builder(context)
                    .withTitle(title)
                    .withMessage(message)
                    .withOkString(okString)
                    .withCancelString(getCancelText())
                    .withInitialEditText(initialText != null ? initialText : "")
                    .withEnableForEditTextCompletion(new UgiDialog.EnableForEditTextCompletion() {
                        @Override
                        public boolean exec(final String enteredText) {
                            return shouldEnableForTextCompletion != null ? shouldEnableForTextCompletion.exec(enteredText) : true;
                        }
                    })
                    .withInputType(inputType)
                    .withSwitchText(switchText)
                    .withInitialSwitchValue(initialSwitchValue)
                    .withTextInputCompletion(new UgiDialog.TextInputCompletion() {
                        @Override
                        public void exec(final String enteredText, final boolean switchValue) {
                            if (actionCompletion != null)
                                actionCompletion.exec(enteredText, switchValue);
                        }
                    })
                    .withCancelCompletion(cancelCompletion));
        }
        else {
            // This branch shows no switch. actionCompletion always receives false and must be
            // non-null.
            final EditText editText = new EditText(context);
            editText.setInputType(inputType);
            editText.setText(initialText);

            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setView(editText);

            builder.setPositiveButton(okString.equals("") ? getOkText() : okString, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    actionCompletion.exec(editText.getText().toString(), false);
                }
            });
            builder.setNegativeButton(getCancelText(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (cancelCompletion != null)
                        cancelCompletion.run();
                }
            });
            if (cancelCompletion != null) {
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancelCompletion.run();
                    }
                });
            }
            final AlertDialog alert = showAndroidAlert(builder);

            // The listener needs the positive button, which exists only once the dialog is shown,
            // so it is attached after showAndroidAlert.
            if (shouldEnableForTextCompletion != null) {
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        boolean enable = shouldEnableForTextCompletion.exec(s.toString());
                        alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enable);
                    }
                });
                // Applied once now too, so OK matches the initial text before any typing.
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(shouldEnableForTextCompletion.exec(editText.getText().toString()));
            }
            return alert;
        }
    }

    /**
     * Shows an alert that contains a progress indicator.
     *
     * @param context The Context to show the alert as a child of.
     * @param title The alert's title.
     * @param cancelCompletion The code to run if the user presses the Cancel button, or nil for none.
     */
    static public void showWaiting(final Context context, final String title, final Runnable cancelCompletion) {
        // Only one waiting alert is tracked, so any earlier one is dismissed first.
        hideWaiting();
        // What Cancel and BACK run: waitingAlert is cleared before the caller's code runs, so that
        // code may call showWaiting again.
        final Runnable hideAndCancel = cancelCompletion == null ? null : new Runnable() {
            @Override
            public void run() {
                hideWaiting();
                cancelCompletion.run();
            }
        };
        if (useNordaLioStyleAlerts) {
            // "..." is appended, so "Stopping" becomes "Stopping...". Cancel appears only when a
            // completion is given.
            waitingAlert = showUgiAlert(new UgiDialog.Builder(context)
                    .withTitle(title + "...")
                    .withActivityIndicator(true)
                    .withCancelable(cancelCompletion != null)
                    .withCancelString(cancelCompletion != null ? getCancelText() : null)
                    .withCancelCompletion(hideAndCancel));
        }
        else if (context instanceof Activity) {
            // Use an indeterminate ProgressDialog as the waiting alert
            final ProgressDialog dialog = new ProgressDialog(context);
            // A ProgressDialog is used only for an Activity context; other contexts fall back to
            // showOk below.
            waitingAlert = dialog;
            dialog.setTitle(title + "...");
            dialog.setIndeterminate(true);
            // Only a dialog with a cancel completion may be cancelled; BACK then runs it as Cancel does.
            dialog.setCancelable(cancelCompletion != null);
            if (cancelCompletion != null)
            {
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getCancelText(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hideAndCancel.run();
                    }
                });
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        hideAndCancel.run();
                    }
                });
            }

            moveDisconnectedOnTopIfNeeded(new Runnable() {
                @Override
                public void run() {
                    dialog.show();
                    // The button exists only once the dialog is shown.
                    UgiUiUtil.styleAlertButton(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
            });
        }
        else {
            // With no completion the label is null, which leaves an alert with no buttons that
            // BACK cannot dismiss. Only hideWaiting removes it.
            waitingAlert = showOk(context, null, title + "...", (cancelCompletion != null ? getCancelText() : null), cancelCompletion);
        }
    }

    /**
     * Shows an alert that contains a progress indicator.
     *
     * @param context The Context to show the alert as a child of.
     * @param title The alert's title.
     */
    static public void showWaiting(final Context context, final String title) { showWaiting(context, title, null); }

    /**
     * Hides the wait alert shown with showWaiting() if active.
     */
    static public void hideWaiting() {
        if (waitingAlert != null) {
            if (waitingAlert instanceof ProgressDialog)
                ((ProgressDialog)waitingAlert).dismiss();
            else
                hideUI(waitingAlert);
            // From here on, isWaitingShown reports false.
            waitingAlert = null;
        }
    }

    /**
     * Updates the wait alert shown with showWaiting() if active.
     *
     * @param title The alert's title.
     */
    static public void updateWaiting(String title) {
        if (waitingAlert != null) {
            // "..." is appended to match the title set by showWaiting.
            if (waitingAlert instanceof ProgressDialog)
                ((ProgressDialog)waitingAlert).setTitle(title + "...");
            else
                updateAlertTitle(waitingAlert, title + "...");
        }
    }

    /**
     * Returns whether the waiting alert is being dislpayed.
     * @return Whether the waiting alert is being dislpayed.
     */
    static public boolean isWaitingShown() {
        return waitingAlert != null;
    }

    /**
     * Convenience method for stopping the current inventory and showing a wait dialog in the meantime.
     * @param context A context to use to show the wait dialog.
     * @param completion The code to run after the inventory has been stopped.
     */
    public static void stopInventoryWithCompletionShowWaiting(Context context, UgiInventory.StopInventoryCompletion completion) {
        final UgiInventory inventory = Ugi.getSingleton().getActiveInventory();
        if (inventory != null) {
            // The waiting alert appears only while scanning, but hideWaiting runs whenever the
            // stop completes. With no active inventory, the completion runs synchronously.
            if (inventory.isScanning())
                showWaiting(context, Ugi.getString(R.string.UgiWaitingStoppingInventory));
            inventory.stopInventory(new UgiInventory.StopInventoryCompletion() {
                @Override
                public void exec() {
                    hideWaiting();
                    if (completion != null)
                        completion.exec();
                }
            });
        }
        else if (completion != null)
            completion.exec();
    }

    /**
     * Convenience method for stopping the current inventory which waits until both the inventory is stopped
     * the given alert is dismissed before running a completion block.
     * @param context A context to use to show the wait dialog.
     * @param alert The alert that the user must dismiss to continue.
     * @param completion The code to run after the alert is dismissed and the inventory has been stopped.
     */
    public static void stopInventoryWithShownAlert(final Context context, Object alert, final Runnable completion) {
        // One-element arrays let the two callbacks share mutable flags. completion runs from
        // whichever event happens last. If the inventory stops first, the dismiss listener runs
        // it. If the alert is dismissed first, a waiting alert is shown, and the stop callback
        // hides it and runs completion.
        final boolean inventoryStopped[] = new boolean[1];
        final boolean dialogDismissed[] = new boolean[1];

        if (Ugi.getSingleton().getActiveInventory() != null) {
            Ugi.getSingleton().getActiveInventory().stopInventory(new UgiInventory.StopInventoryCompletion() {
                @Override
                public void exec() {
                    inventoryStopped[0] = true;
                    if (dialogDismissed[0]) {
                        hideWaiting();
                        if (completion != null)
                            completion.run();
                    }
                }
            });
        }
        else
            inventoryStopped[0] = true;

        // alert must be a Dialog. This replaces any dismiss listener already set on it.
        Dialog dialog = (Dialog)alert;
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogDismissed[0] = true;
                if (inventoryStopped[0]) {
                    if (completion != null)
                        completion.run();
                }
                else
                    showWaiting(context, Ugi.getString(R.string.UgiWaitingStoppingInventory));
            }
        });
    }

    /**
     * Starts showing the "disconnected" alert if the app is not connected to a reader.
     * This method ref-counts, meaning that the alert will continue to show until stopDisconnectedAlert() has been called
     * as many times as this method.
     * @param context The Context to show the alert as a child of.
     * @param cancelCompletion A completion to run if the user presses the Cancel button. If the completion is not null, Cancel will always preform the completion. If null, Cancel will have no effect until connected.
     */
    static public void startDisconnectedAlert(Context context, Runnable cancelCompletion) {
        disconnectedContext = context;
        disconnectedCancelCompletion = cancelCompletion;

        // Reference count. Only the first call shows the alert and registers the listener. Every
        // call replaces the context and cancel completion, so the values from the latest call are
        // used.
        disconnectedCount++;
        if (disconnectedCount == 1) {
            disconnectedStartedConnecting = null;
            updateDisconnectedAlert(false);

            disconnectedListener = new Ugi.ConnectionStateListener() {
                @Override
                public void connectionStateChanged(Ugi.ConnectionStates state) {
                    // Only a NOT_CONNECTED to CONNECTING step starts the timer. The current state
                    // is read from the singleton rather than from the state argument.
                    if (disconnectedState == Ugi.ConnectionStates.NOT_CONNECTED && Ugi.getSingleton().getConnectionState() == Ugi.ConnectionStates.CONNECTING) {
                        disconnectedStartedConnecting = new Date();
                        final Date thisStartedConnecting = disconnectedStartedConnecting;
                        // Re-check 10 ms past the 3000 ms threshold, so the elapsed-time test in
                        // getDisconnectedAlertTitleAndMessage (>= 3000) is already true when this
                        // runs. The alert then switches from the connecting text to the error
                        // text. Only the attempt that set the stamp acts: a newer attempt replaces
                        // the Date and any other state change nulls it, so the identity check
                        // fails for stale timers.
                        Util.runOnMainThreadDelayed(DISCONNECTED_DELAY_AFTER_CONNECT_FOR_PROBLEM + 10, new Runnable() {
                            @Override
                            public void run() {
                                if (disconnectedCount > 0 && thisStartedConnecting == disconnectedStartedConnecting)
                                    updateDisconnectedAlert(false);
                            }
                        });
                    }
                    else {
                        disconnectedStartedConnecting = null;
                    }

                    updateDisconnectedAlert(false);
                    // This is recorded after the alert is updated. While the alert text is built,
                    // disconnectedState still holds the previous state, and
                    // getDisconnectedAlertTitleAndMessage relies on that to show the disconnected
                    // text right after leaving CONNECTED.
                    disconnectedState = Ugi.getSingleton().getConnectionState();
                }
            };

            Ugi.getSingleton().addConnectionStateListener(disconnectedListener);
        }
    }

    /**
     * Stops showing the "disconnected" alert unless startDisconnectedAlert() has been called more times than stopDisconnectedAlert() has.
     */
    static public void stopDisconnectedAlert() {
        // The guard on the listener stops extra calls from driving the count below zero once it
        // has reached zero.
        if (disconnectedListener != null) {
            disconnectedCount--;
            if (disconnectedCount == 0) {
                Ugi.getSingleton().removeConnectionStateListener(disconnectedListener);
                disconnectedListener = null;
                // end=true forces the alert to hide whatever the connection state. The cancel
                // completion is cleared only after hiding.
                updateDisconnectedAlert(true);
                disconnectedCancelCompletion = null;
            }
        }
    }

    /**
     * Determines whether the disconnected alert is active, meaning startDisconnectedAlert() has been called more times than stopDisconnectedAlert()
     * @return Whether the disconnected alert active, meaning startDisconnectedAlert() has been called more times than stopDisconnectedAlert()
     */
    public static boolean isDisconnectedAlertActive() { return disconnectedCount > 0; }

    static private void updateDisconnectedAlert(boolean end) {
        // The alert is hidden when connected, when Jni.AutoConfigIsRunning() returns true, or at
        // the end of the session. Otherwise an existing alert has its title and message replaced
        // in place rather than being re-created.
        if (end || Ugi.getSingleton().isConnected() || Jni.AutoConfigIsRunning()) {
            if (disconnectedAlert != null)
                hideDisconnectedAlertLow();
        }
        else {
            if (disconnectedAlert == null)
                showDisconnectedAlertLow();
            else {
                String[] titleAndMessage = getDisconnectedAlertTitleAndMessage();
                updateAlertTitle(disconnectedAlert, titleAndMessage[0]);
                updateAlert(disconnectedAlert, titleAndMessage[1]);
            }
        }
    }

    static private void showDisconnectedAlertLow() {
        String[] titleAndMessage = getDisconnectedAlertTitleAndMessage();
        // "" as the cancel text selects the default Cancel label. The help button hides the alert
        // before starting the help activity and re-shows it only while the count is still above
        // zero.
        disconnectedAlert = showOkCancel(disconnectedContext, titleAndMessage[0], titleAndMessage[1], Ugi.getString(R.string.UgiDisconnectedAlertHelpButton), "", new Runnable() {
            @Override
            public void run() { // okCompletion
                hideDisconnectedAlertLow();

                Intent viewHelpIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.readerhelp.example/help-android"));
                disconnectedContext.startActivity(viewHelpIntent);

                if (disconnectedCount > 0)
                    updateDisconnectedAlert(false);
            }
        }, new Runnable() {
            @Override
            public void run() { // cancelCompletion
                // Cancel has dismissed the alert, so it is no longer tracked and a later update
                // shows a new one.
                disconnectedAlert = null;
                // The caller's completion runs before this Cancel press drops one reference. If
                // the count reaches zero, the listener is removed and the alert hidden.
                if (disconnectedCancelCompletion != null)
                    disconnectedCancelCompletion.run();
                stopDisconnectedAlert();
            }
        });
    }

    static private void hideDisconnectedAlertLow() {
        hideUI(disconnectedAlert);
        // Clearing the field lets updateDisconnectedAlert and moveDisconnectedOnTopIfNeeded treat
        // the alert as absent and create a new one.
        disconnectedAlert = null;
    }

    static private String[] getDisconnectedAlertTitleAndMessage() {
        // Three cases. Not connected, or a previous state of CONNECTED, gives the disconnected
        // text. Connecting for at least 3000 ms since leaving NOT_CONNECTED gives the error text.
        // Otherwise the connecting title is shown with "..." appended.
        if (Ugi.getSingleton().getConnectionState() == Ugi.ConnectionStates.NOT_CONNECTED || disconnectedState == Ugi.ConnectionStates.CONNECTED) {
            return new String[] {
                    Ugi.getString(R.string.UgiDisconnectedAlertStateDisconnectedTitle),
                    Ugi.getString(R.string.UgiDisconnectedAlertStateDisconnectedBody) + "\n "
            };
        }
        else {
            // Example: with the stamp at time t and now at t+3010, 3010 >= 3000 gives the error
            // text. A null stamp never counts as a problem, so the connecting text is shown.
            if (disconnectedStartedConnecting != null && new Date().getTime() - disconnectedStartedConnecting.getTime() >= DISCONNECTED_DELAY_AFTER_CONNECT_FOR_PROBLEM) {
                return new String[] {
                        Ugi.getString(R.string.UgiDisconnectedAlertStateErrorTitle),
                        Ugi.getString(R.string.UgiDisconnectedAlertStateErrorBody)
                };
            }
            else {
                return new String[] {
                        Ugi.getString(R.string.UgiDisconnectedAlertStateConnectingTitle) + "...",
                        " \n "
                };
            }
        }
    }

    /**
     * Hides the disconnected alert, shows the new dialog, then lets updateDisconnectedAlert
     * recreate it, so the disconnected alert is always the last one shown. Recreating goes through
     * showOkCancel and back here, but disconnectedAlert is null by then, so the else branch runs
     * and nothing loops.
     */
    static private void moveDisconnectedOnTopIfNeeded(final Runnable runWhenFront) {
        if (disconnectedAlert != null) {
            // Re-show the disconnected alert after the new alert so it stays on top
            hideDisconnectedAlertLow();
            runWhenFront.run();
            updateDisconnectedAlert(false);
        }
        else
            runWhenFront.run();
    }

    /**
     * Gets an error message for an error code that can be returned by UgiInventory.startInventory(), and shows an error alert.
     * @param context The Context to show the alert as a child of.
     * @param error The error code to show the alert for.
     * @return The alert that was shown. Can be null if the error was not bad enough to show an alert on or if no replacement string has been set for the error.
     */
    static public Object showInventoryError(Context context, final int error) {
        return showInventoryError(context, error, null);
    }

    static public Object showInventoryError(Context context, final int error, final Runnable completion) {
        String message = getInventoryErrorMessage(error);
        // When no message exists for the code, no alert is shown, completion runs immediately, and
        // null is returned.
        if (message != null)
            return showOk(context,Ugi.getString(R.string.UgiInventoryErrorTitle), message, "", completion);
        else {
            if (completion != null)
                completion.run();
            return null;
        }
    }

    /**
     * Gets an error message for a UgiInventory.TagAccessReturnValue
     * @param retval The error code to get the error message for
     * @return The error message for the code, or null for no error.
     */
    static public String getTagAccessErrorMessage(UgiInventory.TagAccessReturnValues retval) {
        switch (retval) {
            case OK:
                return null;
            case WRONG_PASSWORD:
                return Ugi.getString(R.string.UgiTagAccessErrorWrongPassword);
            case PASSWORD_REQUIRED:
                return Ugi.getString(R.string.UgiTagAccessErrorPasswordRequired);
            case MEMORY_OVERRUN:
                return Ugi.getString(R.string.UgiTagAccessErrorMemoryOverrun);
            case TAG_NOT_FOUND:
                return Ugi.getString(R.string.UgiTagAccessErrorTagNotFound);
            case GENERAL_ERROR:
                return Ugi.getString(R.string.UgiTagAccessErrorGeneral);
            case INVENTORY_STOPPED:
                return Ugi.getString(R.string.UgiTagAccessErrorInventoryStopped);
            case REQUIRES_AUTHENTICATION:
                return Ugi.getString(R.string.UgiTagAccessErrorRequiresAuthentication);
            default:
                // Any value outside the listed cases is passed to the unknown-error format string.
                return String.format(Ugi.getString(R.string.UgiTagAccessErrorUnknown), retval);
        }
    }

    /**
     * Gets an error message for an error from UgiInventory.startInventory().
     * @param error The error code to show the alert for.
     * @return the string or nil if no alert should be shown.
     */
    static public String getInventoryErrorMessage(int error) {
        switch (error) {
            // Codes 0 and 99 produce no message, so showInventoryError shows nothing for them.
            case 0:
            case 99:
                return null;
            case 10:
                return Ugi.getString(R.string.UgiInventoryErrorRegionNotSet);
            case 9:
                return UgiUiUtil.getStringWithDeviceName("PD20 is not provisioned");
            case 8:
                return Ugi.getString(R.string.UgiInventoryErrorTooHot);
            case 7:
                return Ugi.getString(R.string.UgiInventoryErrorBatteryLow);
            case 4:
                return Ugi.getString(R.string.UgiInventoryErrorHfNotSupported);
            case 98:
                return Ugi.getString(R.string.UgiInventoryErrorErrorCommunicating);
            default:
                // Any other code is inserted into the unknown-error format string.
                return String.format(Ugi.getString(R.string.UgiInventoryErrorUnknown), error);
        }
    }

    /**
     * Gets an error message for a failure to scan a barcode.
     * @return The error message string.
     */
    static public String getBarcodeScanErrorMessage() {
        if (!Ugi.getSingleton().isConnected())
            return Ugi.getString(R.string.UgiBarcodeScanNotConnected);
        else
            return Ugi.getString(R.string.UgiBarcodeScanBarcodeNotSupported);
    }

    /**
     * Shows an alert that barcode scanning failed, giving the reason
     * @param context The Context to show the alert as a child of.
     * @param completion The code to run if the user presses the OK button, or nil for none.
     */
    static public Object showBarcodeError(Context context, Runnable completion) {
        return showOk(context,Ugi.getString(R.string.UgiBarcodeScanTitle), getBarcodeScanErrorMessage(), "", completion);
    }

    /**
     * Shows an alert that shows library and reader versions
     * @param context The Context to show the alert as a child of.
     * @param title The alert title.
     * @param fullInfo If true, shows the SDK build date &amp; time. If false, shows only major &amp; minor version numbers.
     * @return The alert that was shown.
     */
    static public Object showVersionAlert(final Context context, String title, final boolean fullInfo) {
        if (title == null) {
            // Without a title, the app label is used, followed by ": " and the version name. If
            // package info cannot be read, the label alone is used and the failure is logged.
            title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
            try {
                title += ": " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (Exception e) {
                Ugi.log("showVersionAlert", e);
            }
        }

        // Using an array so we can make it final and yet still change it
        final Object[] id = new Object[1];

        // The message holds the left-justify marker and blank lines until the first periodic
        // callback replaces it. The OK completion reads id[0] only when pressed, and by then id[0]
        // has been assigned below.
        final Object dialog = UgiUiUtil.showOk(context, title, UgiUiUtil.DIALOG_MESSAGE_LEFT_JUSTIFY + "\n\n\n", "", new Runnable() {
            @Override
            public void run() {
                Ugi.getSingleton().endReportConnectionStateAndBatteryInfoPeriodically(id[0]);
            }
        });
        

        id[0] = Ugi.getSingleton().reportConnectionStateAndBatteryInfoPeriodically(new Ugi.ReportConnectionStateAndBatteryInfoPeriodicallyCallback() {
            @Override
            public void exec(Ugi.ConnectionStates connectionState, Ugi.OngoingOperations ongoingOperations, boolean batteryInformationIsValid, boolean externalPowerIsConnected, boolean isCharging, boolean readerIsIdleAndCouldInitiateAnAction, boolean canResetContinueIfBusy, boolean temperatureAtOrAboveThreshold, boolean temperatureWithin5DegreesOfThreshold, boolean temperatureWithin10DegreesOfThreshold, boolean temperatureWithin20DegreesOfThreshold, int percentRemaining, String batteryInfoString) {
                String message;
                if (Ugi.isPD67())
                    message = String.format(Ugi.getString(R.string.UgiAndroidVersionAlertPD67Model), Ugi.getSingleton().getReaderHardwareModel());
                else
                    message = String.format(Ugi.getString(R.string.UgiAndroidVersionAlertAndroidModel), android.os.Build.MODEL);

                // SDK info
                if (fullInfo) {
                    // Locale.US keeps the month abbreviation in English whatever the device
                    // locale.
                    SimpleDateFormat dateFormatter = new SimpleDateFormat("MMM d yyyy", Locale.US);
                    message += "\n" + String.format(Ugi.getString(R.string.UgiVersionAlertExtraInfoSDK),
                            Ugi.getSingleton().getSdkVersionMajor(),
                            Ugi.getSingleton().getSdkVersionMinor(),
                            Ugi.getSingleton().getSdkVersionBuild(),
                            dateFormatter.format(Ugi.getSingleton().getSdkVersionDateTime()),
                            Ugi.getSingleton().getSupportedProtocolVersion());
                }

                // Hardware info
                if (connectionState == Ugi.ConnectionStates.CONNECTED) {
                    String barcodeVersionAddendum = "";
                    // Locale.ENGLISH keeps the digits ASCII. Example: version 1.2.3 gives
                    // ",1.2.3".
                    if (Ugi.getSingleton().getHasBarcodeReader())
                        barcodeVersionAddendum = String.format(Locale.ENGLISH, ",%d.%d.%d", Ugi.getSingleton().getBarcodeVersionMajor(), Ugi.getSingleton().getBarcodeVersionMinor(), Ugi.getSingleton().getBarcodeVersionBuild());
                    if (Ugi.isPD67()) {
                        message += "\n" + String.format(Ugi.getString(R.string.UgiVersionPD67AlertBody),
                                Ugi.getSingleton().getReaderSerialNumber(),
                                android.os.Build.ID,
                                Ugi.getSingleton().getFirmwareVersionMajor(),
                                Ugi.getSingleton().getFirmwareVersionMinor(),
                                Ugi.getSingleton().getFirmwareVersionBuild(),
                                Ugi.getSingleton().getHfVersionMajor(),
                                Ugi.getSingleton().getHfVersionMinor(),
                                Ugi.getSingleton().getHfVersionBuild(),
                                barcodeVersionAddendum
                        );
                    }
                    else {
                        message += "\n" + String.format(Ugi.getString(R.string.UgiVersionAlertBody),
                                Ugi.getSingleton().getReaderHardwareModel(),
                                Ugi.getSingleton().getReaderSerialNumber(),
                                Ugi.getSingleton().getFirmwareVersionMajor(),
                                Ugi.getSingleton().getFirmwareVersionMinor(),
                                Ugi.getSingleton().getFirmwareVersionBuild()
                        );
                        if (Ugi.getSingleton().getHasHfReader()) {
                            message += " (" + Ugi.getSingleton().getHfVersionMajor() + "." +
                                    Ugi.getSingleton().getHfVersionMinor() + "." +
                                    Ugi.getSingleton().getHfVersionBuild() +
                                    barcodeVersionAddendum + ")";
                        }
                    }
                    if (fullInfo) {
                        message += "\n" + String.format(Ugi.getString(R.string.UgiVersionAlertExtraInfoGrokkerProtocol),
                                Ugi.getSingleton().getReaderProtocolVersion());
                    }
                }
                if (!Ugi.isPD67())
                    message += "\n" + batteryInfoString;
                UgiUiUtil.updateAlert(dialog, message);
            }
        });

        return dialog;
    }

    /**
     * Replaces PD20 with PD67 when the device is a PD67
     * @param s String to replace PD20 with PD67 in when the device is a PD67
     * @return The new string.
     */
    public static String getStringWithDeviceName(String s) {
        if (s == null)
            return null;
        // s is returned unchanged unless Ugi.isPD67() is true, and null stays null. replaceAll
        // treats the first argument as a regular expression, and this literal has no special
        // characters.
        return Ugi.isPD67() ? s.replaceAll("PD20", "PD67") : s;
    }

}
