/*
 * Holds the one process-wide reader session and routes the app's calls to the native layer in Jni.
 * createSingleton must run first, because the static helpers read singleton. openConnection then
 * resolves audio settings through DeviceInfo and the configuration delegate before asking Jni to
 * connect. Jni reports state back through jniConnectionStateChanged, which fans out to the
 * listeners and, on each new connection, starts either the region flow or the firmware check. Both
 * flows are chains of asynchronous callbacks that call UgiServer and show each step through
 * configurationDelegate, which also receives auto-configuration progress.
 */
package com.nordalio.api;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The library's singleton: the connection to the reader, the reader's information and battery,
 * regions, firmware updates, the audio configuration, the activity lifecycle, logging and strings.
 * Create it once with createSingleton, from the main thread, then open the connection.
 */
public class Ugi {
    /**
     * Assigned by createSingleton. getString and isTablet dereference it, so calling them before
     * createSingleton throws a NullPointerException.
     */
    static Ugi singleton;
    /**
     * Bits: 0x100 audio focus and volume, 0x1000 state, 0x2000 inventory, 0x8000 battery.
     */
    static int loggingStatus = 0;
    /**
     * The audio-jack reader needs it; a USB-only app may turn it off before createSingleton.
     */
    static boolean enableAudioProtocol = true;
    static ByteProtocolHandler byteProtocolHandler;

    /**
     * From the server's update list. If set, serial number 1 in an update's reader list also
     * accepts firmware whose version starts with it (see UgiFirmwareUpdateInfo).
     */
    String requiredFirmwareVersion;

    /**
     * Name of the private preferences file that holds the audio jack location.
     */
    private static final String PREFERENCES = "com.nordalio.discovergrok";
    private static final String JACK_LOCATION_KEY = "audioJackLocation";

    private final Context context;
    private UgiConfigurationDelegate configurationDelegate;
    /**
     * Changed only by jniConnectionStateChanged; isConnected and getConnectionState read it.
     */
    private ConnectionStates connectionState = ConnectionStates.NOT_CONNECTED;
    /**
     * Iterated through a copy in jniConnectionStateChanged, so a listener may add or remove
     * listeners while it is being called.
     */
    private final List<ConnectionStateListener> connectionStateListeners = new ArrayList<ConnectionStateListener>();
    private final List<Runnable> inventoryStateListeners = new ArrayList<Runnable>();
    private UgiInventory activeInventory;
    /**
     * Weak keys let a finished activity be collected even if activityOnDestroy was never called.
     * Each value is {handleRotation, allowRotationOnTablet} as passed to activityOnCreate.
     */
    private final Map<Activity, boolean[]> activityRotationFlags = new WeakHashMap<Activity, boolean[]>();
    /**
     * Completions queued by waitForFirstActivity while no activity was current;
     * currentActivityChanged runs them and empties the list.
     */
    private final List<Runnable> waitingForFirstActivity = new ArrayList<Runnable>();
    /**
     * Kept per instance rather than per activity, so the auto-rotate notice is shown at most once,
     * whichever activity triggers it.
     */
    private boolean autoRotateOffNotified = false;
    /**
     * True only while an auto-configuration search is in progress. It is cleared before each
     * connect attempt, set by each progress report, and cleared when the search completes or the
     * reader disconnects.
     */
    private boolean autoConfigurationRan = false;

    private Ugi(Context context) {
        // The application context outlives any activity, so keeping it does not pin the activity
        // that created the singleton; the passed context is the fallback when there is none.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Creates the singleton and brings up the native library. An app calls it once, on the main
     * thread.
     */
    public static Ugi createSingleton(Context context) {
        // Order matters here. singleton is assigned before Jni.init and DeviceInfo.init, so
        // getSingleton already returns this instance from anything they call, and the delegate
        // exists before DeviceInfo.init runs. A second call replaces singleton with a new
        // instance.
        Util.init();
        final Ugi ugi = new Ugi(context);
        singleton = ugi;
        Jni.init(ugi);
        ugi.configurationDelegate = new UgiDefaultConfigurationUi();
        ugi.configurationDelegate.setUgi(ugi);
        DeviceInfo.init(ugi, true);
        // Applies the saved jack location to the native layer before any connection is opened.
        Jni.overrideJackLocation(ugi.getAudioJackLocationPreference());
        final UgiUsb usb = new UgiUsb();
        // The USB side is set up after everything else, and the byte protocol is initialised last.
        usb.afterCreateSingleton();
        Jni.CallByteProtocolInit();
        return ugi;
    }

    public static Ugi getSingleton() {
        return singleton;
    }

    //
    // Logging and strings
    //
    public static void log(String s) {
        Log.i("Ugi", s);
    }

    public static void log(String s, Throwable t) {
        Log.i("Ugi", s, t);
    }

    public int getLoggingStatus() {
        return loggingStatus;
    }

    /**
     * loggingStatus is static, so this setter changes the bits for the whole process, not just
     * this instance; jniConnectionStateChanged tests bit 0x1000 of it.
     */
    public void setLoggingStatus(int status) {
        loggingStatus = status;
    }

    public static String getString(int resId) {
        // Goes through the singleton's stored context, so it needs createSingleton to have run.
        return singleton.context.getString(resId);
    }

    public Context getContext() {
        return context;
    }

    public UgiConfigurationDelegate getConfigurationDelegate() {
        return configurationDelegate;
    }

    public static boolean isPD67() {
        return DeviceInfo.getIsPD67();
    }

    public static boolean isTablet() {
        // Uses the common 600dp smallest-width cut: a 360dp phone gives false and a 600dp or wider
        // device gives true, in either orientation.
        return singleton.context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    //
    // Activities
    //
    public void activityOnCreate(Activity activity, boolean handleRotation, boolean allowRotationOnTablet) {
        // Stored for activityOnResume; calling it again for the same activity replaces the flags.
        activityRotationFlags.put(activity, new boolean[] {handleRotation, allowRotationOnTablet});
    }

    public void activityOnResume(Activity activity) {
        // An activity never registered through activityOnCreate gets {false, false}, so it gets no
        // rotation handling and no auto-rotate check.
        final boolean[] flags = activityRotationFlags.containsKey(activity) ? activityRotationFlags.get(activity) : new boolean[2];
        Jni.activityOnResume(activity, flags[0], flags[1]);

        // Rotation handling turns the activity itself, which is of no use when the user has
        // turned auto-rotate off; they are told once per session.
        if (flags[0] && !autoRotateOffNotified &&
            Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1) == 0) {
            autoRotateOffNotified = true;
            configurationDelegate.notifyAutoRotateOff(null);
        }
    }

    public void activityOnPause(Activity activity) {
        Jni.activityOnPause(activity);
    }

    public void activityOnDestroy(Activity activity) {
        Jni.activityOnDestroy(activity);
        // Dropping the entry here frees it at once instead of waiting for the weak key to clear.
        activityRotationFlags.remove(activity);
    }

    public Activity getCurrentActivity() {
        // Answered by Jni. waitForFirstActivity and currentActivityChanged use it to decide
        // whether to run completions now or queue them.
        return Jni.getCurrentActivity();
    }

    void currentActivityChanged() {
        // The queue is copied and cleared before any completion runs, so each queued completion
        // runs once and a completion that touches the queue does not disturb this loop.
        if (getCurrentActivity() != null && !waitingForFirstActivity.isEmpty()) {
            final List<Runnable> waiting = new ArrayList<Runnable>(waitingForFirstActivity);
            waitingForFirstActivity.clear();
            for (Runnable r : waiting) {
                r.run();
            }
        }
    }

    /**
     * Runs the completion at once if there is a current activity, otherwise when the first one
     * resumes.
     */
    void waitForFirstActivity(Runnable completion) {
        if (getCurrentActivity() != null) {
            completion.run();
        }
        else {
            waitingForFirstActivity.add(completion);
        }
    }

    /**
     * Called before the app leaves the foreground on purpose (the USB permission dialog), paired
     * with appOrServiceIsNotActive when it is back. Ugi keeps the connection open while the app is
     * in the background, so there is nothing to hold open here; the calls are logged.
     */
    void appOrServiceIsActive() {
        log("appOrServiceIsActive");
    }

    void appOrServiceIsNotActive() {
        log("appOrServiceIsNotActive");
    }

    //
    // Connection
    //
    /**
     * Opens the connection. On the audio path this waits for the UI and (Android 6+) the
     * microphone permission, and uses this phone's audio settings as the initial guess; without
     * any the reader auto-configures.
     */
    public void openConnection() {
        // Without the audio protocol there is no wait for the UI and no microphone permission
        // request.
        if (!enableAudioProtocol) {
            openConnection2();
            return;
        }
        configurationDelegate.waitUntilReady(new Runnable() {
            @Override
            public void run() {
                // Runtime permissions exist from Android 6 (API 23); below that, RECORD_AUDIO is
                // granted at install time, so the check is skipped. When the permission is
                // missing, openConnection2 is handed to the delegate's permissionNeeded.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    configurationDelegate.permissionNeeded(new Runnable() {
                        @Override
                        public void run() {
                            openConnection2();
                        }
                    });
                }
                else {
                    openConnection2();
                }
            }
        });
    }

    private void openConnection2() {
        if (enableAudioProtocol) {
            // A reader plugged in while the permission was asked is handed on, as activityOnResume does.
            Jni.requestAudioFocus();
            Jni.ByteProtocolHelperHandleReaderConnected(Jni.isPluggedIn(false));
        }
        // When getDeviceInfo returns true, a LoadingDeviceList wait is started below. The
        // completion finishes a background action only for a server answer, and then connects with
        // whatever settings it got.
        final boolean waiting = DeviceInfo.getDeviceInfo(new DeviceInfo.GetDeviceInfoCompletion() {
            @Override
            public void exec(DeviceInfo deviceInfo, boolean fromServer) {
                if (fromServer) {
                    configurationDelegate.finishBackgroundAction();
                }
                // Reset for each attempt, so only progress reports from this attempt mark a search
                // as running.
                autoConfigurationRan = false;
                // With no device info, null settings are passed, which per openConnection's note
                // lets the reader auto-configure.
                Jni.CallCommandOpenConnection(true,
                        deviceInfo != null ? deviceInfo.configuration.getAudioConnectionParams() : null,
                        new Jni.OpenConnectionConfigurationProgressCompletion() {
                            @Override
                            public void exec(boolean isPluggedIn, AudioConnectionParams configuration, int configurationNum, int progress, int total) {
                                autoConfigurationRan = true;
                                // Each progress report keeps autoConfigurationRan true, and that
                                // flag is what later lets the completion show and save the result.
                                configurationDelegate.autoConfigurationProgress(isPluggedIn, configuration, configurationNum, progress, total);
                            }
                        },
                        new Jni.OpenConnectionConfigurationCompletion() {
                            @Override
                            public void exec(boolean success, AudioConnectionParams configuration, int timeSeconds) {
                                // Settings that were only confirmed, not searched for, are
                                // neither shown nor saved.
                                if (autoConfigurationRan) {
                                    autoConfigurationRan = false;
                                    configurationDelegate.autoConfigurationCompleted(success, configuration, timeSeconds);
                                    // Only a successful search is stored through DeviceInfo; a
                                    // failed one is reported to the delegate but not saved.
                                    if (success) {
                                        DeviceInfo.setAudioConfigurationFromAutoConfig(Ugi.this, true, configuration, timeSeconds);
                                    }
                                }
                            }
                        });
            }
        });
        if (waiting) {
            configurationDelegate.startBackgroundAction(UgiConfigurationDelegate.WaitingCauses.LoadingDeviceList);
        }
    }

    public void closeConnection() {
        Jni.CommandCloseConnection(false);
        // Audio focus is released only on the audio path, where openConnection2 requested it.
        if (enableAudioProtocol) {
            Jni.abandonAudioFocus();
        }
    }

    void jniConnectionStateChanged(ConnectionStates state) {
        final ConnectionStates previous = connectionState;
        connectionState = state;
        // Logs only when bit 0x1000 of loggingStatus is set.
        if ((loggingStatus & 0x1000) != 0) {
            log("STATE: connection " + previous + " -> " + state);
        }
        // Listeners run before the follow-up work below, and they can already read the new state
        // through getConnectionState.
        for (ConnectionStateListener listener : new ArrayList<ConnectionStateListener>(connectionStateListeners)) {
            listener.connectionStateChanged(state);
        }
        // An auto-configuration ended by unplugging gets no result: its progress alert is closed.
        if (state == ConnectionStates.NOT_CONNECTED && autoConfigurationRan) {
            autoConfigurationRan = false;
            configurationDelegate.autoConfigurationProgress(false, null, 0, 0, 0);
        }
        // Runs only on the transition into CONNECTED, so a repeated CONNECTED report does not
        // start the region or firmware flow twice. A reader that needs a region goes to the region
        // flow; the firmware check runs only when no region must be set.
        if (state == ConnectionStates.CONNECTED && previous != ConnectionStates.CONNECTED) {
            DeviceInfo.reportConnectedIfFirstConnection(this);
            if (getUserMustSetRegion(false)) {
                startSetRegion();
            }
            else {
                forceFirmwareGrokkerCheck();
            }
        }
    }

    public boolean isConnected() {
        return connectionState == ConnectionStates.CONNECTED;
    }

    public ConnectionStates getConnectionState() {
        return connectionState;
    }

    /**
     * The listener is returned as the handle for removeConnectionStateListener. It is not called
     * here, only on later changes.
     */
    public ConnectionStateListener addConnectionStateListener(ConnectionStateListener listener) {
        // There is no duplicate check: adding the same listener twice makes it called twice, and
        // each remove takes out one copy.
        connectionStateListeners.add(listener);
        return listener;
    }

    public void removeConnectionStateListener(Object listener) {
        connectionStateListeners.remove(listener);
    }

    //
    // Inventory
    //
    public UgiInventory getActiveInventory() {
        // Null when no inventory is active; MainActivity uses a non-null result to show Stop and
        // to stop on tap.
        return activeInventory;
    }

    void setActiveInventory(UgiInventory inventory) {
        // Null means no inventory is active. Every change, including to null, notifies the
        // inventory listeners.
        activeInventory = inventory;
        notifyInventoryStateListeners();
    }

    void notifyInventoryStateListeners() {
        // Copied like the connection listeners, so a listener may remove itself while running.
        for (Runnable listener : new ArrayList<Runnable>(inventoryStateListeners)) {
            listener.run();
        }
    }

    /**
     * The listener runs whenever an inventory starts, pauses, resumes or stops. The returned
     * object is the handle for removeInventoryStateListener.
     */
    public Object addInventoryStateListener(Runnable listener) {
        inventoryStateListeners.add(listener);
        return listener;
    }

    public void removeInventoryStateListener(Object listener) {
        inventoryStateListeners.remove(listener);
    }

    //
    // Reader information
    //
    public int getSdkVersionMajor() { return 3; }
    public int getSdkVersionMinor() { return 8; }
    public int getSdkVersionBuild() { return 5; }

    /** The build date of the native library; null if it cannot be read. */
    public java.util.Date getSdkVersionDateTime() {
        try {
            // Runs of whitespace are collapsed to one space so the fixed US-locale pattern matches
            // the native string.
            return new java.text.SimpleDateFormat("MMM d yyyy HH:mm:ss", java.util.Locale.US).parse(Jni.GetCompileDateTime().replaceAll("\\s+", " "));
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    public int getFirmwareVersionMajor() { return Jni.GetSoftwareVersionMajor(); }
    public int getFirmwareVersionMinor() { return Jni.GetSoftwareVersionMinor(); }
    public int getFirmwareVersionBuild() { return Jni.GetSoftwareVersionBuild(); }
    public int getHfVersionMajor() { return Jni.GetHfVersionMajor(); }
    public int getHfVersionMinor() { return Jni.GetHfVersionMinor(); }
    public int getHfVersionBuild() { return Jni.GetHfVersionBuild(); }
    public int getBarcodeVersionMajor() { return Jni.GetBarcodeVersionMajor(); }
    public int getBarcodeVersionMinor() { return Jni.GetBarcodeVersionMinor(); }
    public int getBarcodeVersionBuild() { return Jni.GetBarcodeVersionBuild(); }
    public boolean getHasHfReader() { return Jni.GetHasHfReader(); }
    public boolean getHasBarcodeReader() { return Jni.GetHasBarcodeReader(); }
    public int getReaderSerialNumber() { return Jni.GetReaderSerialNumber(); }
    public String getReaderHardwareModel() { return Jni.CommandGetHardwareModel(); }
    public int getReaderHardwareRevision() { return Jni.GetReaderHardwareRevision(); }
    public int getReaderProtocolVersion() { return Jni.GetReaderProtocolVersion(); }
    public int getSupportedProtocolVersion() { return Jni.GetSupportedProtocolVersion(); }

    //
    // Battery
    //
    public BatteryInfo getBatteryInfo() {
        return Jni.getBatteryInfo();
    }

    public Object reportConnectionStateAndBatteryInfoPeriodically(ReportConnectionStateAndBatteryInfoPeriodicallyCallback callback) {
        // The returned handle is the one endReportConnectionStateAndBatteryInfoPeriodically takes.
        return Jni.reportConnectionStateAndBatteryInfoPeriodically(callback);
    }

    public void endReportConnectionStateAndBatteryInfoPeriodically(Object handle) {
        Jni.endReportConnectionStateAndBatteryInfoPeriodically(handle);
    }

    public void debug_setBatteryOrTemperature(boolean battery, int percentOrTemperature, DebugBattTempCompletion completion) {
        Jni.debug_setBatteryOrTemperature(battery, percentOrTemperature, completion);
    }

    //
    // Byte protocol handler (USB)
    //
    static void setByteProtocolHandler(ByteProtocolHandler handler) {
        byteProtocolHandler = handler;
    }

    static void byteProtocolHandlerHelper_setConnectionState(boolean isConnected) {
        // These static helpers each forward one call to the native protocol code: the USB
        // handler's connection state here, and each received byte below.
        Jni.ByteProtocolExternalHelperSetConnectionState(isConnected);
    }

    static void byteProtocolHandlerHelper_byteReceived(byte b) {
        Jni.ByteProtocolExternalHelperByteReceived(b);
    }

    //
    // Audio configuration
    //
    public AudioConfigurationSource getAudioConfigurationSource() {
        return DeviceInfo.getAudioConfigurationSource();
    }

    /**
     * Steps to the next source of audio settings (compiled-in list, server, auto-configuration)
     * and reconnects with it.
     */
    public void forceAudioReconfiguration() {
        // Preferences are reset before the reconnect, so openConnection2's DeviceInfo lookup sees
        // the reset state rather than the old settings.
        DeviceInfo.resetPreferences(this);
        closeConnection();
        openConnection();
    }

    private SharedPreferences getPreferences() {
        // MODE_PRIVATE keeps the file readable only by this app; the same file backs both the read
        // and the write of the jack location.
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public AudioJackLocation getAudioJackLocationPreference() {
        // A missing value reads as Default, and a stored index outside the enum also maps to
        // Default through fromInt.
        return AudioJackLocation.fromInt(getPreferences().getInt(JACK_LOCATION_KEY, AudioJackLocation.Default.getInt()));
    }

    public void setAudioJackLocation(AudioJackLocation location) {
        // apply writes the preference in the background, while the native override is applied at
        // once.
        getPreferences().edit().putInt(JACK_LOCATION_KEY, location.getInt()).apply();
        Jni.overrideJackLocation(location);
    }

    //
    // Regions
    //
    public boolean getUserMustSetRegion(boolean b) {
        return Jni.CommandUserMustSetRegion(b);
    }

    /**
     * The name shown for a region: its UgiRegionName string, or the name itself if it has none.
     */
    public String getLocalizedRegionName(String name) {
        // For a name N, looks up the string resource UgiRegionNameN in the app's package.
        // getIdentifier gives 0 when there is none, and then the raw name is shown.
        final int id = context.getResources().getIdentifier("UgiRegionName" + name, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : name;
    }

    public String getRegionName() {
        return Jni.GetRegionName();
    }

    /**
     * Lets the user set the reader's region: asks the admin password, loads the region names
     * from the server, lets the user choose and sets the chosen region on the reader.
     */
    public void startSetRegion() {
        // There are three outcomes. With no reader connected, a plain alert is shown. If the
        // firmware cannot set regions, the delegate shows its notice. Otherwise the password
        // prompt starts the flow.
        if (!isConnected()) {
            UgiUiUtil.showOk(configurationDelegate.getContext(), getString(R.string.UgiSetRegionTitle), getString(R.string.UgiSetRegionConnectTheGrokker), "", null);
        }
        else if (!Jni.CommandUserCanSetRegion()) {
            configurationDelegate.notifyFirmwareDoesNotSupportSetRegion();
        }
        else {
            askRegionPassword();
        }
    }

    private void askRegionPassword() {
        // The completion's allowTestingRegions is passed on and becomes includeTestingRegions in
        // the server request.
        configurationDelegate.promptForRegionSettingPassword(true, new UgiDefaultConfigurationUi.PromptForRegionSettingPasswordCompletion() {
            @Override
            public void exec(String password, boolean allowTestingRegions) {
                // A null password means the user cancelled the prompt.
                if (password == null) {
                    configurationDelegate.setRegionCancelled();
                }
                else {
                    loadRegions(password, allowTestingRegions);
                }
            }
        });
    }

    /** Body of the region-name request */
    static class RegionRequest {
        /**
         * Posted as the request body to /firmware/regions by loadRegions.
         */
        String password;
        boolean includeTestingRegions;
    }

    /** Answer to the region-name request */
    static class RegionList {
        /**
         * Filled from the server's answer; loadRegions treats a null array as a failure.
         */
        String[] regions;
    }

    private void loadRegions(final String password, final boolean includeTestingRegions) {
        final RegionRequest request = new RegionRequest();
        request.password = password;
        request.includeTestingRegions = includeTestingRegions;
        // The wait started here is finished first thing in the server completion, on success and
        // failure alike.
        configurationDelegate.startBackgroundAction(UgiConfigurationDelegate.WaitingCauses.LoadingRegions);
        UgiServer.getSingleton().apiPost("/firmware/regions", request, RegionList.class, new UgiServer.ApiJsonCompletion<RegionList>() {
            @Override
            public void exec(RegionList result, int responseCode) {
                configurationDelegate.finishBackgroundAction();
                // Failure covers both an answer that could not be read and one without a regions
                // array. The two retry options are asking for the password again or repeating the
                // same request with the same password.
                if (result == null || result.regions == null) {
                    configurationDelegate.notifyLoadRegionFailure(responseCode,
                            new Runnable() {
                                @Override
                                public void run() {
                                    askRegionPassword();
                                }
                            },
                            new Runnable() {
                                @Override
                                public void run() {
                                    loadRegions(password, includeTestingRegions);
                                }
                            });
                }
                else {
                    // The reader's current region is preselected by its index in the list; indexOf
                    // gives -1 when that region is not offered.
                    configurationDelegate.chooseRegionFromRegions(result.regions, Arrays.asList(result.regions).indexOf(getRegionName()),
                            new UgiDefaultConfigurationUi.ChooseRegionCompletion() {
                                @Override
                                public void exec(String region) {
                                    setRegionWithUi(region);
                                }
                            });
                }
            }
        });
    }

    private void setRegionWithUi(final String region) {
        configurationDelegate.startBackgroundAction(UgiConfigurationDelegate.WaitingCauses.SettingRegion);
        // On failure, the retry calls this method again with the same region, which starts a new
        // wait each time.
        setRegionByName(region, new SetRegionCompletion() {
            @Override
            public void exec(boolean success) {
                configurationDelegate.finishBackgroundAction();
                if (success) {
                    configurationDelegate.notifySetRegionSuccess(getLocalizedRegionName(region), new Runnable() {
                        @Override
                        public void run() {
                            configurationDelegate.afterSetRegionSuccess();
                        }
                    });
                }
                else {
                    configurationDelegate.notifySetRegionFailure(getLocalizedRegionName(region), new Runnable() {
                        @Override
                        public void run() {
                            setRegionWithUi(region);
                        }
                    });
                }
            }
        });
    }

    public void setRegionByName(String name, SetRegionCompletion completion) {
        // Both setters hand this instance to Jni along with the completion, which receives a
        // single success flag.
        Jni.setRegionByName(this, name, completion);
    }

    public void setRegion(RegionEntry region, SetRegionCompletion completion) {
        Jni.setRegion(this, region, completion);
    }

    public boolean validateRegionEntry(RegionEntry region) {
        return Jni.validateRegionEntry(region);
    }

    public RegionEntry getRegionData(int region) {
        return Jni.getRegionData(region);
    }

    public void tuneAntenna(TuneAntennaOneFrequencyTunedCompletion oneFrequencyTunedCompletion, TuneAntennaCompletion completion) {
        Jni.tuneAntenna(oneFrequencyTunedCompletion, completion);
    }

    //
    // Firmware update
    //
    /** One update offered by the server */
    static class FirmwareUpdate {
        /**
         * name and hfName are server file names downloaded by checkFirmwareCandidates, and hfName
         * is null when there is no HF file. protocol, notes and readerSerialNumbers pass through
         * to UgiFirmwareUpdateInfo.
         */
        String name;
        String hfName;
        String version;
        int protocol;
        String notes;
        List<Integer> readerSerialNumbers;
    }

    /** The server's list of firmware updates, and the firmware version it requires, if any */
    static class FirmwareUpdateList {
        List<FirmwareUpdate> updates;
        String requiredFirmwareVersion;
    }

    /**
     * Guards against overlapping checks. It is set when a check starts and cleared on every way
     * the check ends: no candidates left, a download missing, or just before the update is
     * offered.
     */
    private boolean firmwareCheckRunning = false;

    /**
     * Checks the server for a newer compatible firmware, if automatic updates are on and a reader
     * is connected, and offers it to the user.
     */
    public void forceFirmwareGrokkerCheck() {
        // A check is skipped when no reader is connected, when another check is running, or when
        // the delegate has automatic updates turned off.
        if (!isConnected() || firmwareCheckRunning || !configurationDelegate.getDoAutomaticFirmwareUpdate()) {
            return;
        }
        firmwareCheckRunning = true;
        UgiServer.getSingleton().apiGet("/firmware/updates", FirmwareUpdateList.class, new UgiServer.ApiJsonCompletion<FirmwareUpdateList>() {
            @Override
            public void exec(FirmwareUpdateList result, int responseCode) {
                final List<FirmwareUpdate> candidates = new ArrayList<FirmwareUpdate>();
                // The reader's version in the same number form as the server's; for example, 3.8.5
                // gives 3008005.
                final int current = versionValue(getFirmwareVersionMajor() + "." + getFirmwareVersionMinor() + "." + getFirmwareVersionBuild());
                if (result != null) {
                    // Kept from any non-null answer, even one with no updates, for
                    // UgiFirmwareUpdateInfo to read.
                    requiredFirmwareVersion = result.requiredFirmwareVersion;
                }
                if (result != null && result.updates != null) {
                    for (FirmwareUpdate u : result.updates) {
                        // Only strictly newer versions become candidates; an equal or older
                        // version, or an unreadable one (value 0), is dropped.
                        if (versionValue(u.version) > current) {
                            candidates.add(u);
                        }
                    }
                }
                // Sorted newest first, so the first candidate the reader accepts is the newest one
                // it accepts.
                Collections.sort(candidates, new Comparator<FirmwareUpdate>() {
                    @Override
                    public int compare(FirmwareUpdate a, FirmwareUpdate b) {
                        return versionValue(b.version) - versionValue(a.version);
                    }
                });
                checkFirmwareCandidates(candidates);
            }
        });
    }

    /** "a.b.c" as one comparable number; anything unreadable counts as 0 */
    private static int versionValue(String version) {
        // Example: 3.8.5 gives (3*1000+8)*1000+5 = 3008005. 2.1 gives 2001000, because the missing
        // part counts as 0. 1.x.3 gives 1000003, and null gives 0. Parts past the third are
        // ignored.
        final String[] parts = (version != null ? version : "").split("\\.");
        int value = 0;
        for (int i = 0; i < 3; i++) {
            int part = 0;
            try {
                part = i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
            } catch (NumberFormatException e) {
                part = 0;
            }
            value = value * 1000 + part;
        }
        return value;
    }

    /**
     * Downloads the newest candidate's files and offers it if the reader accepts it, otherwise
     * tries the next one.
     */
    private void checkFirmwareCandidates(final List<FirmwareUpdate> candidates) {
        // Each call consumes the list from the front, so the recursion walks the candidates in
        // order and ends here.
        if (candidates.isEmpty()) {
            firmwareCheckRunning = false;
            return;
        }
        final FirmwareUpdate update = candidates.remove(0);
        // Files go into the app cache under firmware; new File(name).getName() keeps only the last
        // path component of the server's name.
        final File dir = new File(context.getCacheDir(), "firmware");
        dir.mkdirs();
        final File file = new File(dir, new File(update.name).getName());
        final File hfFile = update.hfName != null ? new File(dir, new File(update.hfName).getName()) : null;
        // One wait covers both downloads and is finished before the result is judged.
        configurationDelegate.startBackgroundAction(UgiConfigurationDelegate.WaitingCauses.LoadingFirmwareUpdate);
        downloadFirmwareFile(update.name, file, new Runnable() {
            @Override
            public void run() {
                downloadFirmwareFile(update.hfName, hfFile, new Runnable() {
                    @Override
                    public void run() {
                        configurationDelegate.finishBackgroundAction();
                        // The downloads report no success flag, so success is judged by whether
                        // the files exist. A missing main file, or a missing HF file when one is
                        // required, ends the check with an error.
                        if (!file.exists() || (hfFile != null && !hfFile.exists())) {
                            firmwareCheckRunning = false;
                            configurationDelegate.notifyFirmwareUpdateErrorLoadingUpdate(null);
                            return;
                        }
                        // The compatibility verdict comes from this object, which is built from
                        // the downloaded paths and the update's metadata.
                        final UgiFirmwareUpdateInfo info = new UgiFirmwareUpdateInfo(Ugi.this, file.getPath(), hfFile != null ? hfFile.getPath() : null,
                                update.protocol, update.notes, update.readerSerialNumbers);
                        // The reader decides. Anything but COMPATIBLE_NEWER moves on to the next,
                        // older candidate, with firmwareCheckRunning still set.
                        if (info.getCompatibilityValue() != CompatibilityValues.COMPATIBLE_NEWER) {
                            checkFirmwareCandidates(candidates);
                            return;
                        }
                        // Cleared before the prompt, so another check can start while the offer is
                        // shown.
                        firmwareCheckRunning = false;
                        configurationDelegate.promptForFirmwareUpdate(info,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        startFirmwareUpdate(info);
                                    }
                                }, null, null);
                    }
                });
            }
        });
    }

    private void downloadFirmwareFile(String name, File file, final Runnable completion) {
        // An absent name, such as an update with no HF file, completes at once without a request.
        if (name == null) {
            completion.run();
            return;
        }
        // urlEncode is form-style (a space becomes '+'), but in a path '+' is a plus
        UgiServer.getSingleton().loadFileWithProgress("/firmware/files/" + UgiServer.urlEncode(name).replace("+", "%20"), file,
                new UgiServer.LoadFileWithProgressCompletion() {
                    @Override
                    public void exec(int responseCode, String responseMessage, boolean cancelled) {
                        // Runs whatever the response code or cancel flag; the caller judges the
                        // result by whether the file exists.
                        completion.run();
                    }
                },
                new UgiServer.LoadFileProgressCallback() {
                    @Override
                    public void exec(int read, int total) {
                    }
                });
    }

    private void startFirmwareUpdate(final UgiFirmwareUpdateInfo info) {
        // Single-element arrays let the anonymous callbacks write these values. The cancel
        // runnable sets the flag, and the next progress report returns it to stop the update.
        final boolean[] cancel = {false};
        final int[] totalBytes = {0};
        configurationDelegate.displayFirmwareUpdateProgress(new Runnable() {
            @Override
            public void run() {
                cancel[0] = true;
            }
        });
        // The reader's current version is passed as a string such as 3.8.5, built the same way as
        // in the check.
        Jni.firmwareUpdate(info.getName(), null,
                getFirmwareVersionMajor() + "." + getFirmwareVersionMinor() + "." + getFirmwareVersionBuild(), null, true, false,
                new FirmwareUpdateDelegate() {
                    @Override
                    public boolean firmwareUpdateProgress(int amountDone, int totalToDo, boolean canCancel) {
                        // The last total seen is kept for the success notice.
                        totalBytes[0] = totalToDo;
                        configurationDelegate.updateFirmwareUpdateProgress(amountDone, totalToDo, canCancel);
                        return cancel[0];
                    }

                    @Override
                    public void firmwareUpdateCompleted(FirmwareUpdateReturnValues result, int numSecondsInPreUpdateBeforeRestarting) {
                        // There are three outcomes. OK shows success, then
                        // afterFirmwareUpdate(true). CANCELLED closes the interaction without a
                        // message. Anything else offers a retry, which restarts with the same info
                        // and fresh flags, or a way to give up.
                        if (result == FirmwareUpdateReturnValues.OK) {
                            configurationDelegate.notifyFirmwareUpdateSuccess(totalBytes[0], new Runnable() {
                                @Override
                                public void run() {
                                    configurationDelegate.afterFirmwareUpdate(true);
                                }
                            });
                        }
                        else if (result == FirmwareUpdateReturnValues.CANCELLED) {
                            configurationDelegate.abortFirmwareUpdateInteraction();
                            configurationDelegate.afterFirmwareUpdate(false);
                        }
                        else {
                            configurationDelegate.notifyFirmwareUpdateFailure(false, result,
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            startFirmwareUpdate(info);
                                        }
                                    },
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            configurationDelegate.afterFirmwareUpdate(false);
                                        }
                                    });
                        }
                    }
                });
    }

    //
    // Reader calls handed on from Jni
    //
    public UgiBarcodeConfiguration barcodeConfigurationDefault() {
        return Jni.barcodeConfigurationDefault();
    }

    public void barcodeScan(UgiBarcodeConfiguration configuration, BarcodeScanCompletion completion) {
        Jni.BarcodeScan(configuration, completion);
    }

    public void cancelBarcodeScan() {
        Jni.CancelBarcodeScan();
    }

    public void testConnection(AudioConnectionParams audioConnectionParams, int testType, TestConnectionProgressCompletion progressCompletion, TestConnectionCompletion completion) {
        Jni.CallCommandTestConnection(audioConnectionParams, testType, progressCompletion, completion);
    }

    public void echoTest(double startProbability, double finishProbability, int maxPacketDataSize, EchoTestStatusCompletion statusCompletion, EchoTestCompletion completion) {
        Jni.CallCommandEchoTest(startProbability, finishProbability, maxPacketDataSize, statusCompletion, completion);
    }

    public void cancelEchoTest() {
        Jni.CommandEchoTestCancel();
    }

    public void startContinuousModulation(int region, boolean frequencyHopping, int frequencyDwellTimeInMs, double lowFrequencyMHz, double highFrequencyMHz, Runnable completion) {
        Jni.startContinuousModulation(region, frequencyHopping, frequencyDwellTimeInMs, lowFrequencyMHz, highFrequencyMHz, completion);
    }

    public void stopContinuousModulation() {
        Jni.stopContinuousModulation();
    }

    public GeigerCounterSound getGeigerCounterSound() { return Jni.getGeigerCounterSound(); }
    public void setGeigerCounterSound(GeigerCounterSound sound) { Jni.setGeigerCounterSound(sound); }
    public SpeakerTone[] getFoundItemSound() { return Jni.getFoundItemSound(); }
    public void setFoundItemSound(SpeakerTone[] sound) { Jni.setFoundItemSound(sound); }
    public SpeakerTone[] getFoundLastItemSound() { return Jni.getFoundLastItemSound(); }
    public void setFoundLastItemSound(SpeakerTone[] sound) { Jni.setFoundLastItemSound(sound); }

    //
    // Types
    //
    public enum ConnectionStates {
        /**
         * Only CONNECTED counts for isConnected, which the region and firmware flows both require.
         */
        NOT_CONNECTED,
        CONNECTING,
        CONNECTED,
        INCOMPATIBLE_READER
    }

    public enum OngoingOperations {
        INACTIVE,
        INVENTORY,
        FIRMWARE_UPDATE,
        OTHER
    }

    /** Where the audio jack is; the values are the choice indexes of promptAudioJackLocation */
    public enum AudioJackLocation {
        Default,
        Top,
        Bottom;

        /**
         * The ordinal is what is saved in preferences, so reordering these constants changes what
         * saved values mean.
         */
        public int getInt() { return ordinal(); }

        public static AudioJackLocation fromInt(int i) {
            // Any out-of-range index falls back to Default.
            return (i >= 0 && i < values().length) ? values()[i] : Default;
        }
    }

    /** Where this phone's audio settings came from; the values are stored in preferences */
    public enum AudioConfigurationSource {
        Local,
        Server,
        AutoConfig;

        /**
         * The ordinal is stored in preferences; fromInt maps anything out of range to Local.
         */
        public int getInt() { return ordinal(); }

        public static AudioConfigurationSource fromInt(int i) {
            return (i >= 0 && i < values().length) ? values()[i] : Local;
        }
    }

    /** The reader's verdict on a firmware file; TABLE is indexed by the reader's code */
    public enum CompatibilityValues {
        INVALID,
        NOT_CONNECTED,
        INCOMPATIBLE,
        COMPATIBLE_NEWER,
        COMPATIBLE_OLDER,
        COMPATIBLE_SAME;

        /**
         * values() follows declaration order, so the order above must match the reader's codes;
         * for example, code 3 maps to COMPATIBLE_NEWER.
         */
        static final CompatibilityValues[] TABLE = values();
    }

    public enum FirmwareUpdateReturnValues {
        OK,
        NOT_CONNECTED,
        BAD_FILE,
        CANCELLED,
        BATTERY_TOO_LOW,
        COMMUNICATION_ERROR;

        public static FirmwareUpdateReturnValues fromInt(int i) {
            // Unknown codes, negative or past the end, read as COMMUNICATION_ERROR; for example, 3
            // gives CANCELLED and 9 gives COMMUNICATION_ERROR.
            return (i >= 0 && i < values().length) ? values()[i] : COMMUNICATION_ERROR;
        }
    }

    /** Result of testConnection; TABLE is indexed by the reader's code */
    public enum TestConnectionResults {
        OK,
        NOT_CONNECTED,
        BAD_PARAMETERS;

        /**
         * Same rule as CompatibilityValues.TABLE: code 2 maps to BAD_PARAMETERS.
         */
        static final TestConnectionResults[] TABLE = values();
    }

    public static class BatteryInfo {
        public boolean canScan;
        public boolean externalPowerIsConnected;
        public boolean isCharging;
        public boolean temperatureAtOrAboveThreshold;
        public boolean temperatureWithin5DegreesOfThreshold;
        public boolean temperatureWithin10DegreesOfThreshold;
        public boolean temperatureWithin20DegreesOfThreshold;
        public int minutesRemaining;
        public int percentRemaining;
        public double voltage;
    }

    public static class RegionEntry {
        public int region;
        public int revisionNumber;
        public int frequencyBand;
        public int maxTimePerFrequency;
        public int minMsPerInventoryRound;
        public boolean listenBeforeTalkDefault;
        public boolean listenBeforeTalkAllowOverride;
        public int listenBeforeTalkMS;
        public int listenBeforeTalkThreshhold;
        public int maxPower;
        public int[] frequencies;
        public String name;
    }

    public static class GeigerCounterSound {
        public int frequency;
        public int durationMsec;
        public int clickRate;
        public int maxClicksPerSecond;
        public int historyDepthMsec;
    }

    public static class SpeakerTone {
        /**
         * Immutable: both fields are final and set only in the constructor.
         */
        private final int frequency;
        private final int durationMsec;

        public SpeakerTone(int frequency, int durationMsec) {
            this.frequency = frequency;
            this.durationMsec = durationMsec;
        }

        public int getFrequency() { return frequency; }
        public int getDurationMsec() { return durationMsec; }
    }

    public interface ConnectionStateListener {
        void connectionStateChanged(ConnectionStates connectionState);
    }

    public interface ReportConnectionStateAndBatteryInfoPeriodicallyCallback {
        void exec(ConnectionStates connectionState, OngoingOperations operation, boolean batteryInformationIsValid,
                  boolean externalPowerIsConnected, boolean isCharging, boolean readerIsIdleAndCouldInitiateAnAction,
                  boolean canResetContinueIfBusy, boolean temperatureAtOrAboveThreshold, boolean temperatureWithin5DegreesOfThreshold,
                  boolean temperatureWithin10DegreesOfThreshold, boolean temperatureWithin20DegreesOfThreshold,
                  int percentRemaining, String batteryInfoString);
    }

    public interface ByteProtocolHandler {
        void init();
        void open();
        void reopen();
        void close();
        void reset(boolean lowBatteryShutdown);
        void send(byte[] data);
        void abortSend();
        boolean isSending();
        long getTimeStartedReceiving();
        long getTimeFinishedSending();
        int getProtocolDelayMS();
        int getMSForBytes(int numBytes);
        String getConnectionDesc();
        void exit();
        void setSubsequentReadTimeout(boolean subsequentRead);
    }

    public interface TuneAntennaOneFrequencyTunedCompletion {
        /** @return true to cancel the tuning */
        boolean exec(int frequency, int reflectedPower, int frequenciesTuned, int totalFrequencies);
    }

    public interface TuneAntennaCompletion {
        void exec(boolean success);
    }

    public interface SetRegionCompletion {
        void exec(boolean success);
    }

    public interface TestConnectionProgressCompletion {
        void exec(int state, int count, int countsPerState);
    }

    public interface TestConnectionCompletion {
        void exec(TestConnectionResults result, int count, int countsPerState);
    }

    public interface EchoTestStatusCompletion {
        void exec(String status);
    }

    public interface EchoTestCompletion {
        void exec(boolean completed);
    }

    public interface FirmwareUpdateDelegate {
        /** @return true to cancel the update */
        boolean firmwareUpdateProgress(int amountDone, int totalToDo, boolean canCancel);
        void firmwareUpdateCompleted(FirmwareUpdateReturnValues result, int numSecondsInPreUpdateBeforeRestarting);
    }

    public interface DebugBattTempCompletion {
        void exec(boolean success);
    }

    public interface BarcodeScanCompletion {
        void exec(byte[] data);
    }
}
