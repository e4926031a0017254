/*
 * Shows the RFID reader's state as an image. On PD67 devices it shows a connected or not-connected
 * icon. On other devices it shows a battery icon that reflects the connection, the ongoing
 * operation, charge, external power and temperature. Window visibility changes and setVisibility
 * calls both lead to updateReporting, which subscribes to the Ugi singleton when the view becomes
 * shown and unsubscribes when it stops being shown. reportingHandle is the shared state that
 * records whether a subscription is live. Each image choice picks the white variant whenever a
 * tint color is set. The battery callback also applies or clears that tint after every update.
 */
package com.nordalio.api;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Image view bound to the Ugi singleton that shows the reader's connection and battery state.
 * The image is only kept up to date while both the window and this view are visible.
 * <p>
 *     On PD67 devices only the connection state is shown.
 * </p>
 */
public class UgiStatusImageView extends ImageView {
    /**
     * NULL_COLOR means no tint. Any other value selects the white drawables and, in the battery
     * callback, becomes an SRC_ATOP color filter. Changing it takes effect only at the next state
     * report.
     */
    private int color = UgiUiUtil.NULL_COLOR;
    /**
     * Non-null exactly while subscribed. On PD67 it holds the value returned by
     * addConnectionStateListener; otherwise it holds the handle from
     * reportConnectionStateAndBatteryInfoPeriodically, which must be passed back to end the
     * reports.
     */
    private Object reportingHandle;
    private boolean displayVersionInfoOnTouch = false;
    /**
     * Read only in onWindowVisibilityChanged, so setting it after the window is already visible
     * has no effect until the window visibility changes again.
     */
    private boolean hideOnPD67 = false;

    /** @ugi.suppress **/
    public UgiStatusImageView(final Context context, AttributeSet attrs) {
        // The field initializers have run by this point, so color is still NULL_COLOR here and the
        // non-white PD67 image is always chosen.
        super(context, attrs);

        if (Ugi.isPD67())
            setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_pd67_white_not_connected : R.drawable.ugi_pd67_not_connected);
        else
            setImageResource(R.drawable.ugi_battery_not_connected);

        // The listener replaces normal touch handling for the whole view, so the alert is the only
        // touch behavior this view has.
        setOnTouchListener(
            new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The alert is shown only when no inventory is running or the running one is
                    // paused, and only on the finger-up event, so one tap gives one alert.
                    if (displayVersionInfoOnTouch &&
                        (Ugi.getSingleton().getActiveInventory() == null || Ugi.getSingleton().getActiveInventory().isPaused()) &&
                        event.getAction() == MotionEvent.ACTION_UP)
                        UgiUiUtil.showVersionAlert(context, null, false);

                    // Returning true consumes ACTION_DOWN too, which is what lets the later
                    // ACTION_UP of the same gesture reach this listener.
                    return true;
                }
            });
    }

    /** returns the tint color, or UgiUiUtil.NULL_COLOR if none is set **/
    public int getColor() { return color; }
    /** sets the tint color; UgiUiUtil.NULL_COLOR means no tint **/
    public void setColor(int color) { this.color = color; }

    /** returns whether version info is shown on touch **/
    public boolean getDisplayVersionInfoOnTouch() { return displayVersionInfoOnTouch; }
    /** true shows version info when touched **/
    public void setDisplayVersionInfoOnTouch(boolean displayVersionInfoOnTouch) { this.displayVersionInfoOnTouch = displayVersionInfoOnTouch; }

    /** returns whether the view is hidden on PD67 devices **/
    public boolean getHideOnPD67() { return hideOnPD67; }
    /** true: do not display on PD67 devices **/
    public void setHideOnPD67(boolean hideOnPD67) { this.hideOnPD67 = hideOnPD67; }

    // starts or stops state reporting so that it only runs while the view is showing
    private void updateReporting() {
        // In edit mode (the layout preview) nothing subscribes, so the singleton is never touched
        // while the view is being previewed.
        boolean shouldReport = getWindowVisibility() == VISIBLE && getVisibility() == VISIBLE && !isInEditMode();
        // Returns when the subscription already matches the wanted state. For example, if the
        // window becomes visible while the view is GONE, shouldReport is false and the handle is
        // null, so nothing happens and no second subscription can be made.
        if (shouldReport == (reportingHandle != null))
            return;
        if (shouldReport) {
            // The listener object returned by the add call is stored as the handle, cast back, and
            // called at once with the current state. This way the image is right immediately
            // instead of waiting for the next connection change.
            if (Ugi.isPD67())
                ((Ugi.ConnectionStateListener) (reportingHandle = Ugi.getSingleton().addConnectionStateListener(new Ugi.ConnectionStateListener() {
                    @Override
                    public void connectionStateChanged(Ugi.ConnectionStates connectionState) {
                        if (connectionState == Ugi.ConnectionStates.CONNECTED)
                            setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_pd67_white_connected : R.drawable.ugi_pd67_connected);
                        else
                            setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_pd67_white_not_connected : R.drawable.ugi_pd67_not_connected);
                    }
                }))).connectionStateChanged(Ugi.getSingleton().getConnectionState());
            else
                reportingHandle = Ugi.getSingleton().reportConnectionStateAndBatteryInfoPeriodically(new Ugi.ReportConnectionStateAndBatteryInfoPeriodicallyCallback() {
                    // Of the reported values, only these decide the image: connectionState,
                    // activeOperation, batteryInformationIsValid, externalPowerIsConnected,
                    // isCharging, canResetContinueIfBusy, the at-or-above and within-10-degree
                    // temperature flags, and batteryPercent.
                    @Override
                    public void exec(Ugi.ConnectionStates connectionState, Ugi.OngoingOperations activeOperation, boolean batteryInformationIsValid, boolean externalPowerIsConnected, boolean isCharging, boolean readerIsIdleAndCouldInitiateAnAction, boolean canResetContinueIfBusy, boolean temperatureAtOrAboveThreshold, boolean temperatureWithin5DegreesOfThreshold, boolean temperatureWithin10DegreesOfThreshold, boolean temperatureWithin20DegreesOfThreshold, int batteryPercent, String batteryPercentFriendlyName) {
                        // Every path through this switch either sets an image or leaves
                        // showBattery to choose one, and every path ends at the tint step below.
                        switch (connectionState) {
                            case NOT_CONNECTED:
                                setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery_not_connected : R.drawable.ugi_battery_not_connected);
                                break;
                            case CONNECTING:
                                // The cast requires the connecting drawable to be an
                                // AnimationDrawable; start() is needed because setImageResource
                                // does not run the animation by itself.
                                setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery_connecting : R.drawable.ugi_battery_connecting);
                                ((AnimationDrawable) getDrawable()).start();
                                break;
                            // Any connection state other than NOT_CONNECTED or CONNECTING is
                            // handled here by looking at the ongoing operation.
                            default:
                                boolean showBattery = false;
                                // An inventory during which the reader can get its battery and
                                // an inactive reader both fall through to the battery images.
                                // Another inventory shows the scanning animation and any other
                                // operation shows the busy one.
                                if (activeOperation == Ugi.OngoingOperations.INVENTORY)
                                    if (canResetContinueIfBusy)
                                        showBattery = true;
                                    else {
                                        // An inventory that does not have canResetContinueIfBusy
                                        // set shows the animated scanning image, and no battery
                                        // level is drawn.
                                        setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery_scanning : R.drawable.ugi_battery_scanning);
                                        ((AnimationDrawable) getDrawable()).start();
                                    }
                                else if (activeOperation == Ugi.OngoingOperations.INACTIVE)
                                    showBattery = true;
                                else {
                                    setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery_busy : R.drawable.ugi_battery_busy);
                                    ((AnimationDrawable) getDrawable()).start();
                                }

                                // When the battery report is not valid, the animated connected
                                // image is shown instead of a level, even if external power is
                                // attached.
                                if (showBattery)
                                    if (!batteryInformationIsValid) {
                                        setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery_connected : R.drawable.ugi_battery_connected);
                                        ((AnimationDrawable) getDrawable()).start();
                                    }
                                    else if (externalPowerIsConnected) {
                                        // With external power the charging flag picks the charging
                                        // images, otherwise the fully charged ones. Hot is tested
                                        // before warm, so when both are set the hot image wins.
                                        if (isCharging)
                                            if (temperatureAtOrAboveThreshold)
                                                setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery_charging_hot : R.drawable.ugi_battery_charging_hot);
                                            else if (temperatureWithin10DegreesOfThreshold)
                                                setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery_charging_warm : R.drawable.ugi_battery_charging_warm);
                                            else
                                                setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery_charging : R.drawable.ugi_battery_charging);
                                        else if (temperatureAtOrAboveThreshold)
                                            setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery_fully_charged_hot : R.drawable.ugi_battery_fully_charged_hot);
                                        else if (temperatureWithin10DegreesOfThreshold)
                                            setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery_fully_charged_warm : R.drawable.ugi_battery_fully_charged_warm);
                                        else
                                            setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery_fully_charged : R.drawable.ugi_battery_fully_charged);
                                    } else {
                                        // Maps the percentage to five levels in steps of 20. For
                                        // example, 0–19 gives 0, 45 gives 2, 85 gives 4, and 100
                                        // gives 5, which the clamp below turns into 4.
                                        int powerLevel = batteryPercent / 20;
                                        if (powerLevel > 4)
                                            powerLevel = 4;
                                        switch (powerLevel) {
                                            case 0:
                                                // Each level tests hot before warm, as the charging
                                                // branch does. Warm uses only the within-10-degrees
                                                // flag; the 5- and 20-degree flags never change the
                                                // image.
                                                if (temperatureAtOrAboveThreshold)
                                                    setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery0_hot : R.drawable.ugi_battery0_hot);
                                                else if (temperatureWithin10DegreesOfThreshold)
                                                    setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery0_warm : R.drawable.ugi_battery0_warm);
                                                else
                                                    setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery0 : R.drawable.ugi_battery0);
                                                break;
                                            case 1:
                                                if (temperatureAtOrAboveThreshold)
                                                    setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery1_hot : R.drawable.ugi_battery1_hot);
                                                else if (temperatureWithin10DegreesOfThreshold)
                                                    setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery1_warm : R.drawable.ugi_battery1_warm);
                                                else
                                                    setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery1 : R.drawable.ugi_battery1);
                                                break;
                                            case 2:
                                                if (temperatureAtOrAboveThreshold)
                                                    setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery2_hot : R.drawable.ugi_battery2_hot);
                                                else if (temperatureWithin10DegreesOfThreshold)
                                                    setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery2_warm : R.drawable.ugi_battery2_warm);
                                                else
                                                    setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery2 : R.drawable.ugi_battery2);
                                                break;
                                            case 3:
                                                if (temperatureAtOrAboveThreshold)
                                                    setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery3_hot : R.drawable.ugi_battery3_hot);
                                                else if (temperatureWithin10DegreesOfThreshold)
                                                    setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery3_warm : R.drawable.ugi_battery3_warm);
                                                else
                                                    setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery3 : R.drawable.ugi_battery3);
                                                break;
                                            case 4:
                                                if (temperatureAtOrAboveThreshold)
                                                    setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery4_hot : R.drawable.ugi_battery4_hot);
                                                else if (temperatureWithin10DegreesOfThreshold)
                                                    setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery4_warm : R.drawable.ugi_battery4_warm);
                                                else
                                                    setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery4 : R.drawable.ugi_battery4);
                                                break;
                                        }
                                    }
                                break;
                        }

                        // The tint is applied again after each image change. SRC_ATOP colors only
                        // the drawn pixels of the white image and keeps its transparent areas.
                        if (color != UgiUiUtil.NULL_COLOR) {
                            setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                        }
                        else {
                            // Clearing the filter removes a tint left over from an earlier report
                            // after color has been reset to NULL_COLOR.
                            setColorFilter(null);
                        }
                    }
                });
        }
        else {
            // Unsubscribes with the call that matches the way the subscription was made for this
            // device kind.
            if (Ugi.isPD67())
                Ugi.getSingleton().removeConnectionStateListener((Ugi.ConnectionStateListener)reportingHandle);
            else
                Ugi.getSingleton().endReportConnectionStateAndBatteryInfoPeriodically(reportingHandle);
            // Clearing the handle records that no subscription is live, so the next time the view
            // is shown it subscribes again.
            reportingHandle = null;
        }
    }

    /** @ugi.suppress **/
    @Override protected void onWindowVisibilityChanged (int visibility) {
        // With hideOnPD67 set on a PD67 device, setVisibility(GONE) already reaches
        // updateReporting through the override below. The second call at the end then returns
        // early, because the state already matches.
        super.onWindowVisibilityChanged(visibility);
        if (hideOnPD67 && Ugi.isPD67())
            setVisibility(View.GONE);

        updateReporting();
    }

    /** @ugi.suppress **/
     @Override public void setVisibility (int visibility) {
     // Only a real change calls super and updateReporting, so repeated calls with the same value
     // neither redraw nor resubscribe.
     if (visibility != getVisibility()) {
         super.setVisibility(visibility);

        updateReporting();
        }
    }
}
