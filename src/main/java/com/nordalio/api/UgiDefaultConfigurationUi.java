package com.nordalio.api;

import android.content.Context;
import android.content.Intent;
import android.text.InputType;

import java.net.HttpURLConnection;
import java.text.DecimalFormat;
import java.util.Stack;

public class UgiDefaultConfigurationUi implements UgiConfigurationDelegate {
    public UgiDefaultConfigurationUi() {
        srDialogs = new Stack<Object>();
    }

    private Ugi ugi;

    /**
     * Gets the Ugi singleton
     * @return The Ugi singleton
     */
    @Override
    public Ugi getUgi() { return ugi; }

    /**
     * Sets the Ugi singleton.
     * @param u The new Ugi singleton
     */
    @Override
    public void setUgi(Ugi u) {
        ugi = u;
    }

    private boolean sendGrokkerSerialNumber = true;

    /**
     * Whether to send the Grokker's serial number to the server
     * @return True iff we send the Grokker's serial number to the server
     */
    @Override
    public boolean getSendGrokkerSerialNumber() { return sendGrokkerSerialNumber; }

    /**
     * Sets whether to send the Grokker's serial number to the server
     * @param send True iff we should send the Grokker serial number
     */
    @Override
    public void setSendGrokkerSerialNumber(boolean send) { sendGrokkerSerialNumber = send; }

    /**
     * Call completion when the UI is ready for us
     * @param completion A completion to run when the UI is ready
     */
    @Override
    public void waitUntilReady(Runnable completion) {
        // Defers the completion until the library has seen its first activity.
        ugi.waitForFirstActivity(completion);
    }

    private Runnable permissionNeededCompletion;

    @Override
    public void permissionNeeded(Runnable completion) {
        // Kept in a field because the permission activity reports back through the static
        // marshmallowPermissionsCallback, not through this call.
        permissionNeededCompletion = completion;
        Intent intent = new Intent(getContext(), UgiMarshmallowPermissionActivity.class);
        // NEW_TASK is added because getContext() may not be an Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    static void marshmallowPermissionsCallback(boolean permissionGranted)
    {
        // The cast assumes the configuration delegate is this class. This is a static callback, so
        // it reaches the instance through the singleton.
        UgiDefaultConfigurationUi ui = (UgiDefaultConfigurationUi)Ugi.singleton.getConfigurationDelegate();
        if(permissionGranted) {
            ui.permissionNeededCompletion.run();
        }
        else {
            ui.notifyPermissionRequestFailed(new Runnable() {
                @Override
                public void run() {
                    // Relaunches the permission activity with the same stored completion, so a
                    // denial leads to the warning and then another request.
                    ui.permissionNeeded(ui.permissionNeededCompletion);   // try again
                }
            });
        }
    }

    /**
     * Notifies the user that permission to access the microphone was not granted.
     * @param completion Completion to run after the user dismisses the message
     */
    @Override
    public void notifyPermissionRequestFailed(final Runnable completion) {
        showOk(Ugi.getString(R.string.UgiAndroidWarning), Ugi.getString(R.string.UgiAndroidNeedRecordAudioPermission), "", completion);
    }

    /**
     * Notifies the user that they have auto-rotate turned off.
     * @param completion Completion to run after the user dismisses the message
     */
    public void notifyAutoRotateOff(Runnable completion) {
        showOk(Ugi.getString(R.string.UgiAndroidWarning), Ugi.getString(R.string.UgiAndroidAutoRotationOff), "", completion);
    }

    /**
     * Notifies the user of a device specific message before the first connect
     * @param msg The device specific message to show to the user
     * @param completion Completion to run after the user dismisses the message
     */
    public void showUserMessageBeforeFirstConnect(String msg, Runnable completion) {
        showOk(Ugi.getString(R.string.UgiAndroidDeviceSpecificMessageTitle), msg, "", completion);
    }

    /**
     * If needed, display UI to ask the user the location of the audio jack
     */
    public void promptAudioJackLocation() {
        Ugi.AudioJackLocation location = getUgi().getAudioJackLocationPreference();

        showChoices(
                new String[] {
                        Ugi.getString(R.string.UgiAndroidAudioJackLocationAuto),
                        Ugi.getString(R.string.UgiAndroidAudioJackLocationTop),
                        Ugi.getString(R.string.UgiAndroidAudioJackLocationBottom)
                },
                location.getInt(),
                Ugi.getString(R.string.UgiAndroidAudioJackLocationTitle),
                null,
                Ugi.getString(R.string.UgiAndroidDeviceSpecificMessageSetButton),
                true,
                new UgiUiUtil.ShowChoicesCompletion() {
                    @Override
                    public void exec(int choiceIndex, String choiceName) {
                        // The choice index is turned back into a location with fromInt, so the
                        // label order above must match the enum's integer values.
                        Ugi.AudioJackLocation loc2 = Ugi.AudioJackLocation.fromInt(choiceIndex);
                        getUgi().setAudioJackLocation(loc2);
                    }
                },
                null,
                null);
    }

    private Object notifyCantSetVolumeObject = null;

    /**
     * Called if the Ugi library is unable to set the volume to all the way up for any reason.
     * @param completion A completion that is run when the user dismisses the message
     */
    public void notifyCantSetVolume(final Runnable completion) {
        // Hides any volume warning still open, so at most one is ever shown and tracked.
        cancelNotifyCantSetVolume();
        notifyCantSetVolumeObject = showOk(
                Ugi.getString(R.string.UgiAndroidVolumeTitle),
                Ugi.getString(R.string.UgiAndroidVolumeBody),
                "",
                new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before running the completion, so a later
                        // cancelNotifyCantSetVolume does not hide an alert that is already
                        // dismissed.
                        notifyCantSetVolumeObject = null;
                        completion.run();
                    }
                });
    }

    /**
     * Cancels an instance of "notifyCantSetVolume" previously created
     */
    public void cancelNotifyCantSetVolume() {
        if(notifyCantSetVolumeObject != null) {
            hideAlert(notifyCantSetVolumeObject);
            notifyCantSetVolumeObject = null;
        }
    }

    private boolean checkServerForUnknownDevices = true;

    /**
     * Should we ping the server to find out what the best settings for this new make/model are
     * @return True iff we should ping the server
     */
    public boolean getCheckServerForUnknownDevices() {
        return checkServerForUnknownDevices;
    }
    public void setCheckServerForUnknownDevices(boolean b) {
        checkServerForUnknownDevices = b;
    }

    private boolean sendFirstConnectionAndAutomaticConfigurationReports = true;

    /**
     * Should we send the server data about this device on first connect and when we auto-configure it
     * @return True iff we should send the data
     */
    public boolean getSendFirstConnectionAndAutomaticConfigurationReports() {
        return sendFirstConnectionAndAutomaticConfigurationReports;
    }
    public void setSendFirstConnectionAndAutomaticConfigurationReports(boolean b) {
        sendFirstConnectionAndAutomaticConfigurationReports = b;
    }

    private Object acAlertDialog;

    private void hideAutoConfigAlert() {
        if(acAlertDialog != null) {
            hideAlert(acAlertDialog);
            acAlertDialog = null;
        }
    }

    private static String getConnectionParamsDesc(AudioConnectionParams cp) {
        // Builds a short summary such as "44100,8" from the sample rate and samples per bit.
        // Optional parts are appended only when set.
        String ret = cp.getSampleRate() + "," + cp.getSamplesPerBit();
        if(cp.getSendNonSymmetric()) {
            ret += ", non-symm";
        }
        if(cp.getDefeatMicFilteringThreshhold() != 0) {
            // Printed with two decimals, so 0.5 appears as "0.50". The value is omitted entirely
            // when it is zero.
            ret += ", " + new DecimalFormat("0.00").format(cp.getDefeatMicFilteringThreshhold());
        }
        return ret;
    }

    /**
     * Called during the process of determining the best settings for this device
     *
     * @param tryingNewSettings true if we're setting up to try new settings, false if we've already done so.
     * @param params The settings being tried
     * @param numWarnings Number of warnings from the device
     * @param numErrors Number of errors from the device
     * @param receivedValidAudio Indicates whether we got valid audio
     */
    public void autoConfigurationProgress(boolean tryingNewSettings, AudioConnectionParams params, int numWarnings, int numErrors, int receivedValidAudio) {
        if(tryingNewSettings) {
            String message = String.format(Ugi.getString(R.string.UgiAndroidAutoConfigBody), numWarnings, numErrors, receivedValidAudio, getConnectionParamsDesc(params));
            // The first progress call creates the alert, and later calls reuse it by updating its
            // text.
            if(acAlertDialog == null) {
                acAlertDialog = showOk(Ugi.getString(R.string.UgiAndroidAutoConfigTitle), message, null, null);
            }
            else {
                updateAlert(acAlertDialog, message);
            }
        }
        else {
            // A false tryingNewSettings closes the progress alert.
            hideAutoConfigAlert();
        }
    }

    public void autoConfigurationCompleted(boolean success, AudioConnectionParams params, int validAudioLevel) {
        // The progress alert is closed before the result is shown, so the two never appear
        // together.
        hideAutoConfigAlert();

        String msg = null;

        if(success) {
            msg = String.format(Ugi.getString(R.string.UgiAndroidAutoConfigCompletedSuccess), validAudioLevel, getConnectionParamsDesc(params));
        }
        else {
            msg = Ugi.getString(R.string.UgiAndroidAutoConfigCompletedFailed);
        }

        showOk(Ugi.getString(R.string.UgiAndroidAutoConfigTitle), msg, "", null);
    }

    public void promptAudioReconfiguration() {
        Ugi.AudioConfigurationSource source = getUgi().getAudioConfigurationSource();
        // Stays "Unknown" if the source matches none of the cases below.
        String sourceString = "Unknown";
        switch(source) {
            case Local:
                sourceString = Ugi.getString(R.string.UgiAndroidAudioConfigurationSourceLocal);
                break;
            case Server:
                sourceString = Ugi.getString(R.string.UgiAndroidAudioConfigurationSourceServer);
                break;
            case AutoConfig:
                sourceString = Ugi.getString(R.string.UgiAndroidAudioConfigurationSourceAuto);
                break;
        }

        showOkCancel(
                Ugi.getString(R.string.UgiAndroidAudioConfigurationTitle),
                String.format(Ugi.getString(R.string.UgiAndroidAudioConfigurationBody), sourceString),
                Ugi.getString(R.string.UgiAndroidAudioConfigurationReconfigureButton),
                "",
                new Runnable() {
                    @Override
                    public void run() {
                        getUgi().forceAudioReconfiguration();
                    }
                },
                null);
    }

    private boolean doAutomaticFirmwareUpdate = true;

    /**
     * Should we do a firmware update if one is available?
     * @return True iff we should automatically do a firmware update
     */
    public boolean getDoAutomaticFirmwareUpdate() {
        return doAutomaticFirmwareUpdate;
    }

    /**
     * Sets the value of getDoAutomaticFirmwareUpdate
     * @param value If true, automatically do firmware updates
     */
    public void setDoAutomaticFirmwareUpdate(boolean value) {
        doAutomaticFirmwareUpdate = value;
        // Changing this setting triggers a new firmware check straight away, so the new value
        // takes effect without waiting.
        Ugi.getSingleton().forceFirmwareGrokkerCheck();
    }

    /// The alert currently shown for the firmware update
    private Object fuAlertDialog;

    /// True if fuAlertDialog has a cancel button, false if it only has one button
    private boolean fuAlertViewHasCancel;

    @Override
    public void afterFirmwareUpdate(boolean startedSuccessfully) {
        // nothing to do
    }

    private void hideFirmwareUpdateAlert() {
        if(fuAlertDialog != null) {
            hideAlert(fuAlertDialog);
            fuAlertDialog = null; // do this right away so we don't dismiss it more than once
        }
    }

    /**
     * The Ugi object calls this when a firmware update is available (in order to prompt the user)
     * @param info Information about the upgrade (main firmware version, reader version)
     * @param updateButtonWasClicked This completion should be called if the user says they want to update
     * @param updateButtonWasNotClicked This completion should be called if the user says they do not want to update
     * @param firmwareFileWasJustUpdated Not used by this UI
     */
    public void promptForFirmwareUpdate(UgiFirmwareUpdateInfo info, final Runnable updateButtonWasClicked, final Runnable updateButtonWasNotClicked, final Runnable firmwareFileWasJustUpdated) {
        // Any firmware alert still shown is hidden before the prompt replaces it.
        hideFirmwareUpdateAlert();

        String readerString = "";

        // The HF reader line is added only when a reader is present and the update names one;
        // otherwise it stays empty.
        if(Ugi.getSingleton().getHasHfReader() && info.getHfName() != null) {
            readerString = String.format(Ugi.getString(R.string.UgiReaderDescriptionConnectedHf), info.getHfVersionMajor(), info.getHfVersionMinor(), info.getHfVersionBuild());
        }

        fuAlertDialog = showOkCancel(
                Ugi.getString(R.string.UgiFirmwareUpdateTitle),
                String.format(Ugi.getString(R.string.UgiFirmwareUpdateBody), info.getSoftwareVersionMajor(), info.getSoftwareVersionMinor(), info.getSoftwareVersionBuild(), readerString, info.getNotes()),
                Ugi.getString(R.string.UgiFirmwareUpdateUpdateButton),
                Ugi.getString(R.string.UgiFirmwareUpdateLaterButton),
                updateButtonWasClicked,
                updateButtonWasNotClicked);
    }

    /**
     * The Ugi object calls this to inform us that there was a problem loading an update from the server.
     * @param completion Called when the user closes the dialog in whatever way this UI displays alerts.
     */
    public void notifyFirmwareUpdateErrorLoadingUpdate(Runnable completion) {
        // Stored in fuAlertDialog so that abortFirmwareUpdateInteraction or a later firmware alert
        // can hide it.
        fuAlertDialog = showOk(Ugi.getString(R.string.UgiFirmwareUpdateTitle),
                Ugi.getString(R.string.UgiFirmwareUpdateCantLoadUpdateBody),
                "",
                completion);
    }

    /**
     * The Ugi object calls this to inform us that we should display progress for a firmware update that is starting.
     * @param cancel A function that performs a cancel, null if the update is not cancellable at this stage.
     */
    public void displayFirmwareUpdateProgress(Runnable cancel) {
        showProgressAlert(Ugi.getString(R.string.UgiFirmwareUpdateStartingUpdate) + "...", cancel);
    }

    private void showProgressAlert(String msg, Runnable cancel) {
        // Any earlier firmware alert is hidden first, so only one firmware alert is ever tracked
        // in fuAlertDialog.
        hideFirmwareUpdateAlert();
        // Records whether this alert has a cancel button, so updateFirmwareUpdateProgress knows
        // when it must rebuild the alert without one.
        fuAlertViewHasCancel = (cancel != null);
        fuAlertDialog = showOkCancel(
                Ugi.getString(R.string.UgiFirmwareUpdateTitle),
                msg,
                null,
                (cancel != null ? "" : null),
                null,
                cancel);
    }

    /**
     * The Ugi object calls this to inform us that the progress of a firmware update needs to be updated
     * @param numComplete Number of packets completed
     * @param numToComplete Total number of packets
     * @param reset True iff we haven't resumed yet so there may be some additional messaging right around the beginning
     */
    public void updateFirmwareUpdateProgress(int numComplete, int numToComplete, boolean reset) {
        // Integer math, multiplied before dividing so the result is not truncated to zero first.
        // For example, 37 of 150 packets gives 3700 / 150 = 24, shown as "24%".
        String message = (numComplete * 100 / numToComplete) + "%";

        // once past the reset phase, replace a cancellable alert with one that cannot be cancelled
        if(!reset && fuAlertViewHasCancel) {
            showProgressAlert(message, null);
        }
        else {
            updateAlert(fuAlertDialog, message);
        }
    }

    /**
     * The Ugi object calls this when the firmware update is complete and successful. This gives the UI
     * code the chance to tell the user all is good and trigger logic that should run after the user
     * dismisses the dialog to resume normal operations.
     * @param bytes Number of bytes transfered
     * @param completion Completion that should be run after the user dismisses the dialog
     */
    public void notifyFirmwareUpdateSuccess(int bytes, final Runnable completion) {
        // The progress alert is hidden before the success message takes its place.
        hideFirmwareUpdateAlert();
        String readerString = "";

        if(Ugi.getSingleton().getHasHfReader()) {
            readerString = String.format(Ugi.getString(R.string.UgiReaderDescriptionConnectedHf),
                    Ugi.getSingleton().getHfVersionMajor(),
                    Ugi.getSingleton().getHfVersionMinor(),
                    Ugi.getSingleton().getHfVersionBuild());
        }

        fuAlertDialog = showOk(Ugi.getString(R.string.UgiFirmwareUpdateTitle),
                String.format(Ugi.getString(R.string.UgiFirmwareUpdateSuccessful), bytes, ugi.getFirmwareVersionMajor(), ugi.getFirmwareVersionMinor(), ugi.getFirmwareVersionBuild(), readerString),
                "",
                completion);
    }

    /**
     * The Ugi object calls this when the firmware update fails
     * @param resetDevice - true iff the device is being reset; no cancel button is shown then
     * @param errorReason - Reason for the failure
     * @param tryAgain - If != null, call this to try again
     * @param dismiss - If != null, call this to abandon the firmware update (supply if you don't supply tryAgain, otherwise there is no way out for the user)
     */
    public void notifyFirmwareUpdateFailure(boolean resetDevice, Ugi.FirmwareUpdateReturnValues errorReason, final Runnable tryAgain, final Runnable dismiss) {
        hideFirmwareUpdateAlert();
        String msg;
        // A low battery gets its own message; every other failure reason shares a generic one.
        if(errorReason == Ugi.FirmwareUpdateReturnValues.BATTERY_TOO_LOW) {
            msg = Ugi.getString(R.string.UgiInventoryErrorBatteryLow);
        }
        else {
            msg = Ugi.getString(R.string.UgiFirmwareUpdateFailed);
        }
        fuAlertDialog = showOkCancel(Ugi.getString(R.string.UgiFirmwareUpdateTitle),
                msg,
                (tryAgain != null ? Ugi.getString(R.string.UgiFirmwareUpdateTryAgain) : null),
                (resetDevice ? null : ""),
                tryAgain,
                dismiss);
    }

    /**
     * The Ugi object calls this when it abandons the process of getting the firmware update interface from the user
     */
    public void abortFirmwareUpdateInteraction() {
        hideFirmwareUpdateAlert();
    }

    //
    //---------------------------------------------------------------------	region set
    //

    /**
     * Call with the admin password
     * @param password Password that the user entered or null if the user clicked cancel
     * @param allowTestingRegions TRUE if we should show testing regions to the user
     */
    public interface PromptForRegionSettingPasswordCompletion {
        void exec(String password, boolean allowTestingRegions);
    }

    /**
     * The Ugi object calls this when it decides in needs to ask the user for the admin password for
     * region selection.
     *
     * @param viewTestingRegions true to offer the user a checkbox for including testing regions
     * @param completion called with the password the user entered or null if he clicked cancel
     */
    public void promptForRegionSettingPassword(boolean viewTestingRegions, final PromptForRegionSettingPasswordCompletion completion) {
        srDialogs.push(UgiUiUtil.showTextInput(
                getContext(),
                Ugi.getString(R.string.UgiSetRegionTitle),
                Ugi.getString(R.string.UgiSetRegionEnterPassword),
                "",
                null,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                (viewTestingRegions ? Ugi.getString(R.string.UgiSetRegionIncludeTestingRegions) : null),
                false,
                new UgiUiUtil.ShowTextInputCompletion() {
                    @Override
                    public void exec(String text, boolean checkboxWasChecked) {
                        completion.exec(text, checkboxWasChecked);
                    };
                },
                new Runnable() {
                    @Override
                    public void run() {
                        // Cancelling reports a null password and an unchecked testing-regions box.
                        completion.exec(null,false);
                    }
                },
                new UgiUiUtil.ShowTextInputShouldEnableForTextCompletion() {
                    @Override
                    public boolean exec(String text) {
                        // The OK button is enabled only once the password field is not empty.
                        return text.length() > 0;
                    }
                }));
    }

    /**
     * The Ugi object calls this when the region names can not be loaded.
     * @param httpResposneCode HTTP response code that Ugi got (401 means the password was wrong)
     * @param badPassword Completion run when the user clicks try again after a wrong password
     * @param tryAgain Completion run when the user clicks try again after any other failure
     */
    public void notifyLoadRegionFailure(int httpResposneCode, final Runnable badPassword, final Runnable tryAgain) {
        // An HTTP 401 is treated as a wrong password, and every other code as a connectivity
        // failure. The choice decides which completion runs on try again.
        final boolean passwordBad = (httpResposneCode == HttpURLConnection.HTTP_UNAUTHORIZED);

        srDialogs.push(showOkCancel(
                Ugi.getString(R.string.UgiSetRegionTitle),
                (passwordBad ? "Incorrect password" : Ugi.getString(R.string.UgiSetRegionConnectivityRequired)),
                Ugi.getString(R.string.UgiFirmwareUpdateTryAgain),
                (Ugi.getSingleton().getUserMustSetRegion(false) ? null : ""),
                new Runnable() {
                    @Override
                    public void run() {
                        // Pops this dialog's entry before running the follow-up, which may push a
                        // new dialog of its own.
                        srDialogs.pop();
                        if(passwordBad) {
                            badPassword.run();
                        }
                        else {
                            tryAgain.run();
                        }
                    }
                },
                null));
    }

    /**
     * Holds every region-setting dialog currently shown, most recent on top. Each dismiss callback
     * pops its own entry, and setRegionCancelled hides whatever is still here, so every push needs
     * a matching pop.
     */
    private Stack<Object> srDialogs;

    /**
     * Called after the region was set successfully; does nothing here
     */
    public void afterSetRegionSuccess()
    {
    }

    /**
     * Call with the name of the region
     */
    public interface ChooseRegionCompletion {
        void exec(String region);
    }

    /**
     * The Ugi object calls this when it wants the user to select a region.
     * @param regions List of names of valid regions
     * @param currentRegionIndex Index of the region that is currently set
     * @param completion Function to call with the name of the region the user specifies
     */
    public void chooseRegionFromRegions(String[] regions, int currentRegionIndex, final ChooseRegionCompletion completion) {
        // localizedRegions runs parallel to regions, index for index, so an index chosen in the
        // dialog is valid in both arrays.
        String[] localizedRegions = new String[regions.length];
        for(int i = 0 ; i < regions.length ; i++) {
            localizedRegions[i] = Ugi.getSingleton().getLocalizedRegionName(regions[i]);
        }

        srDialogs.push(showChoices(
                localizedRegions,
                currentRegionIndex,
                Ugi.getString(UgiUiUtil.getUseNordaLioStyleAlerts() ? R.string.UgiSetRegionTitle : R.string.UgiSetRegionChooseRegionMessage),
                Ugi.getString(R.string.UgiSetRegionChooseRegionMessage),
                Ugi.getString(R.string.UgiSetRegionSetButtonText),
                !ugi.getUserMustSetRegion(false),
                new UgiUiUtil.ShowChoicesCompletion() {
                    @Override
                    public void exec(int choiceIndex, String choiceText) {
                        srDialogs.pop();
                        // The chosen index points into the localized labels, but the completion
                        // receives the unlocalized name from regions at the same index.
                        completion.exec(regions[choiceIndex]);
                    }
                },
                new UgiUiUtil.ShowChoicesConfirmationCompletion() {
                    @Override
                    public void exec(int choiceIndex, String choiceText, final Runnable setRegionCompletion) {
                        // Confirming a choice pushes a warning dialog on top of the choices
                        // dialog. Both of its buttons pop it, and the region is set only through
                        // setRegionCompletion.
                        srDialogs.push(showOkCancel(
                                Ugi.getString(R.string.UgiSetRegionTitle),
                                Ugi.getString(R.string.UgiSetRegionWarning),
                                Ugi.getString(R.string.UgiSetRegionSetButtonText),
                                "",
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        srDialogs.pop();
                                        setRegionCompletion.run();
                                    }
                                },
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        srDialogs.pop();
                                    }
                                }));
                    }
                },
                null));
    }

    /**
     * The Ugi object calls this when it decides the user cancelled the entire setRegion process.
     * Hides all region-setting dialogs that are still shown.
     */
    public void setRegionCancelled() {
        // Drains the stack, hiding each remaining region dialog from newest to oldest. It does
        // nothing when no region dialog is shown.
        while(srDialogs.empty() == false) {
            hideAlert(srDialogs.pop());
        }
    }

    /**
     * The Ugi object calls this when the region is set while we are waiting
     */
    public void notifySetRegionSuccess(String regionString, final Runnable completion) {
        srDialogs.push(showOk(
                Ugi.getString(R.string.UgiSetRegionTitle),
                String.format(Ugi.getString(R.string.UgiSetRegionSuccess), regionString),
                Ugi.getString(R.string.UgiSetRegionSuccessContinueButton),
                new Runnable() {
                    @Override
                    public void run() {
                        // Pops its own stack entry before continuing, keeping srDialogs in step
                        // with the dialogs on screen.
                        srDialogs.pop();
                        completion.run();
                    }
                }));
    }

    /**
     * The Ugi object calls this when setting the region fails
     */
    public void notifySetRegionFailure(String regionString, final Runnable completion) {
        srDialogs.push(showOkCancel(
                Ugi.getString(R.string.UgiSetRegionTitle),
                String.format(Ugi.getString(R.string.UgiSetRegionFailure), regionString),
                Ugi.getString(R.string.UgiFirmwareUpdateTryAgain),
                null,
                new Runnable() {
                    @Override
                    public void run() {
                        srDialogs.pop();
                        completion.run();
                    }
                },
                null));
    }

    /**
     * The Ugi object calls this when it determines that the local firmware version does not support regions at all.
     */
    public void notifyFirmwareDoesNotSupportSetRegion() {
        srDialogs.push(showOk(
                Ugi.getString(R.string.UgiSetRegionTitle),
                "This firmware version does not support region setting. Please update the firmware first.",
                "",
                new Runnable() {
                    @Override
                    public void run() {
                        // Dismissing only removes the dialog from the stack, because there is no
                        // completion to run.
                        srDialogs.pop();
                    }
                }));
    }

    /**
     * Called when the API wants to do something that may take several seconds and wants the UI to
     * give the user some kind of feedback that they must continue to wait.
     *
     * If you call startBackgroundAction, you MUST call finishBackgroundAction (mark it with try/finally
     * so you don't forget)
     *
     * @param cause What we are waiting for
     */
    public void startBackgroundAction(UgiConfigurationDelegate.WaitingCauses cause) {
        // Stays empty if the cause matches none of the cases below.
        String waitingMessage = "";

        switch(cause) {
            case LoadingDeviceList:
                waitingMessage = Ugi.getString(R.string.UgiAndroidWaitingLoadingDeviceInfo);
                break;
            case LoadingFirmwareUpdate:
                waitingMessage = Ugi.getString(R.string.UgiWaitingLoadingUpdate);
                break;
            case LoadingRegions:
                waitingMessage = Ugi.getString(R.string.UgiWaitingLoadingRegions);
                break;
            case SettingRegion:
                waitingMessage = Ugi.getString(R.string.UgiWaitingSettingRegion);
                break;
            case StartingUpdate:
                waitingMessage = Ugi.getString(R.string.UgiFirmwareUpdateStartingUpdate);
                break;
        }

        showWaiting(waitingMessage);
    }

    /**
     * Called when the API is no longer waiting and the UI should let the user continue on with their task.
     */
    public void finishBackgroundAction() {
        hideWaiting();
    }

    //
    // Convenience methods to make the UI code call the statics on UgiUIUtil
    //

    /**
     * @return The context of the UI delegate
     */
    public Context getContext() {
        // All dialogs are created with the context the UI delegate supplies at the time of the
        // call.
        return UgiUiUtil.getUiDelegate().getContext();
    }

    public Object showChoices(
            String[] labels,
            int prechosenIndex,
            String dialogTitle,
            String dialogMessage,
            String confirmButtonLabel,
            boolean showCancelButton,
            UgiUiUtil.ShowChoicesCompletion completionWhenDone,
            UgiUiUtil.ShowChoicesConfirmationCompletion completionWhenConfirm,
            Runnable completionWhenCancel) {
        return UgiUiUtil.showChoices(getContext(), labels, prechosenIndex, dialogTitle, dialogMessage, confirmButtonLabel, showCancelButton, completionWhenDone, completionWhenConfirm, completionWhenCancel);
    }

    public Object showOkCancel(
            String dialogTitle,
            String dialogMessage,
            String okButtonLabel,
            String cancelButtonLabel,
            Runnable completionWhenOk,
            Runnable completionWhenCancel) {
        return UgiUiUtil.showOkCancel(getContext(), dialogTitle, dialogMessage, okButtonLabel, cancelButtonLabel, completionWhenOk, completionWhenCancel);
    }

    public Object showOk(
            String dialogTitle,
            String dialogMessage,
            String okButtonLabel,
            Runnable completion) {
        return UgiUiUtil.showOk(getContext(), dialogTitle, dialogMessage, okButtonLabel, completion);
    }

    public void hideAlert(Object dialogObject) {
        UgiUiUtil.hideUI(dialogObject);
    }

    public void updateAlert(Object dialogObject, String msg) {
        UgiUiUtil.updateAlert(dialogObject, msg);
    }

    public void showWaiting(String msg, Runnable completion) {
        UgiUiUtil.showWaiting(getContext(), msg, completion);
    }

    public void showWaiting(String msg) {
        UgiUiUtil.showWaiting(getContext(), msg);
    }

    public void hideWaiting() {
        UgiUiUtil.hideWaiting();
    }

    private final String DEFAULT_BUTTON_TEXT = "";
}
