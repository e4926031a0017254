/*
 * Declares the callbacks Ugi uses to involve the user and to show progress, covering connection
 * and audio setup, firmware updates, region setting and background waits. Every method except the
 * getters returns void. Follow-up steps arrive as Runnable or completion arguments, so an
 * implementation can answer later, after user input. Boolean getter and setter pairs keep the
 * policy flags on the delegate, and getUgi and setUgi link the delegate to its Ugi instance.
 */
package com.nordalio.api;

import android.content.Context;

/**
 * The user-facing side of the Ugi library: Ugi calls these when it needs the user, or needs to
 * show the user what it is doing. UgiDefaultConfigurationUi is the default implementation.
 */
public interface UgiConfigurationDelegate {
    /**
     * What startBackgroundAction is waiting for
     */
    enum WaitingCauses {
        LoadingDeviceList,
        LoadingFirmwareUpdate,
        LoadingRegions,
        SettingRegion,
        StartingUpdate
    }

    Ugi getUgi();
    void setUgi(Ugi u);
    Context getContext();

    /**
     * Each flag below is a getter and setter pair, so these policies live in the delegate
     * implementation rather than in Ugi.
     */
    boolean getSendGrokkerSerialNumber();
    void setSendGrokkerSerialNumber(boolean send);
    boolean getCheckServerForUnknownDevices();
    void setCheckServerForUnknownDevices(boolean b);
    boolean getSendFirstConnectionAndAutomaticConfigurationReports();
    void setSendFirstConnectionAndAutomaticConfigurationReports(boolean b);
    boolean getDoAutomaticFirmwareUpdate();
    void setDoAutomaticFirmwareUpdate(boolean value);

    void waitUntilReady(Runnable completion);
    void permissionNeeded(Runnable completion);
    void notifyPermissionRequestFailed(Runnable completion);
    void notifyAutoRotateOff(Runnable completion);
    void showUserMessageBeforeFirstConnect(String msg, Runnable completion);
    void promptAudioJackLocation();
    void notifyCantSetVolume(Runnable completion);
    void cancelNotifyCantSetVolume();
    void autoConfigurationProgress(boolean tryingNewSettings, AudioConnectionParams params, int numWarnings, int numErrors, int receivedValidAudio);
    void autoConfigurationCompleted(boolean success, AudioConnectionParams params, int validAudioLevel);
    void promptAudioReconfiguration();

    /**
     * Gets three separate continuations: one for when the update is accepted, one for when it is
     * declined, and one for when the firmware file has just been updated.
     */
    void promptForFirmwareUpdate(UgiFirmwareUpdateInfo info, Runnable updateButtonWasClicked, Runnable updateButtonWasNotClicked, Runnable firmwareFileWasJustUpdated);
    void notifyFirmwareUpdateErrorLoadingUpdate(Runnable completion);
    void displayFirmwareUpdateProgress(Runnable cancel);
    void updateFirmwareUpdateProgress(int numComplete, int numToComplete, boolean reset);
    void notifyFirmwareUpdateSuccess(int bytes, Runnable completion);
    /**
     * The failure reason comes with tryAgain and dismiss continuations, so the user's choice
     * decides what runs next.
     */
    void notifyFirmwareUpdateFailure(boolean resetDevice, Ugi.FirmwareUpdateReturnValues errorReason, Runnable tryAgain, Runnable dismiss);
    void abortFirmwareUpdateInteraction();
    void afterFirmwareUpdate(boolean startedSuccessfully);

    /**
     * The completion types here and in chooseRegionFromRegions are nested in
     * UgiDefaultConfigurationUi, so this interface depends on that class.
     */
    void promptForRegionSettingPassword(boolean viewTestingRegions, UgiDefaultConfigurationUi.PromptForRegionSettingPasswordCompletion completion);
    void notifyLoadRegionFailure(int httpResposneCode, Runnable badPassword, Runnable tryAgain);
    void chooseRegionFromRegions(String[] regions, int currentRegionIndex, UgiDefaultConfigurationUi.ChooseRegionCompletion completion);
    void setRegionCancelled();
    void notifySetRegionSuccess(String regionString, Runnable completion);
    void notifySetRegionFailure(String regionString, Runnable completion);
    void notifyFirmwareDoesNotSupportSetRegion();
    void afterSetRegionSuccess();

    /**
     * Start and finish bracket a wait, and the cause says which wait is in progress.
     */
    void startBackgroundAction(WaitingCauses cause);
    void finishBackgroundAction();
}
