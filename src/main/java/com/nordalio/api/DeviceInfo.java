/*
 * Chooses and stores the audio connection configuration for the phone model the app runs on, kept
 * in one shared static DeviceInfo. init must run first, since it sets the Ugi that every
 * preference and resource access goes through. It then uses the saved configuration, or matches
 * Build.MODEL against a JSON list bundled as a raw resource, or asks the server for a list. A
 * server request sets a flag that getDeviceInfo uses to hold back its callback until the request
 * ends, guarded by a shared monitor. Auto-configuration and resetPreferences later replace the
 * shared object and record which source produced it, and usage reports are posted to the server.
 */
package com.nordalio.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.nordalio.api.Ugi.AudioConfigurationSource;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class DeviceInfo {

    private static final boolean DEBUG_LOG = false;
    private static final boolean DEBUG_REMOVE_PREFERENCES_IN_INIT = false;
    private static final boolean DEBUG_DONT_FIND_LOCAL = false;
    private static final boolean DEBUG_DONT_LOAD_FROM_SERVER = false;
    private static final boolean DEBUG_ALWAYS_SEND_FIRST_CONNECTION = false;

    /**
     * Set by init. getPreferences and getCompiledInDevices dereference it, so neither may run
     * before init.
     */
    private static Ugi ugi;
    /**
     * The configuration chosen for this device. It stays null until a source matches, and
     * determineDeviceInfo, the server callback and auto-configuration all replace it.
     */
    private static DeviceInfo theDeviceInfo;
    /**
     * The flag is true from when a server load is started until its callback finishes. Waiters in
     * getDeviceInfo block on the monitor until the flag is cleared.
     */
    private static final Object loadingFromServerMontior = new Object();
    private static boolean loadingFromServerFlag = false;

    // Preferences-related
    private static final String DEVICE_INFO_KEY = "deviceInfo";
    /**
     * Set after a successful server download, even if the list had no match, so
     * determineDeviceInfo does not query the server again.
     */
    private static final String LIST_LOADED_FROM_SERVER_KEY = "listLoadedFromServer";
    /**
     * Holds the AudioConfigurationSource int of the saved configuration. Every read treats a
     * missing value as Local.
     */
    private static final String INFO_SOURCE_KEY = "configSource";
    private static final String CONNECTION_REPORTED_KEY = "connectionReported";
    private static final String CONNECTED_ONCE_KEY = "connectedOnce";

    /**
     * Cached result of getIsPD67. The _initialized flag tells a computed false apart from a value
     * not yet computed.
     */
    private static boolean isPD67 = false;
    private static boolean isPD67_initialized = false;

    public String name;
    /**
     * Strings compared with Build.MODEL, first exactly and then as prefixes.
     */
    public List<String> models;
    public DeviceConfiguration configuration;

    /**
     * Returns null when the values are acceptable, or a message for the first bad value. A missing
     * configuration or missing params counts as acceptable. For example, a sample rate of 22050
     * returns "Bad sample rate: 22050" without checking samples per bit.
     */
    private String validate() {

        if (configuration != null) {
            AudioConnectionParams acp = configuration.getAudioConnectionParams();
            if (acp != null) {
                switch (acp.getSampleRate()) {
                    case 44100:
                    case 48000:
                        break;
                    default:
                        return "Bad sample rate: " + acp.getSampleRate();
                }
                switch (acp.getSamplesPerBit()) {
                    case 8:
                    case 10:
                    case 12:
                    case 16:
                    case 20:
                    case 24:
                    case 36:
                    case 48:
                    case 72:
                        break;
                    default:
                        return "Bad samples/bit: " + acp.getSamplesPerBit();
                }
            }
        }
        return null;
    }

    /**
     * Shape of both the bundled JSON and the server response. Gson fills the fields by name.
     */
    private static class DeviceInfoList {
        public String date;
        public int version;
        public List<DeviceInfo> devices;
    }

    /**
     * Parses the bundled device list. On malformed JSON it logs and returns null, and it closes
     * the reader and the stream in every case.
     */
    private static DeviceInfoList getCompiledInDevices() {
        DeviceInfoList result = null;
        InputStream is = null;
        InputStreamReader isr = null;
        Gson g = new Gson();
        try {
            is = ugi.getContext().getResources().openRawResource(R.raw.android_devices);
            isr = new InputStreamReader(is);
            try {
                result = g.fromJson(isr, DeviceInfoList.class);
            }
            catch (JsonSyntaxException e) {
                Ugi.log("getCompiledInDevices: While parsing", e);
            }
        }
        finally {
            Util.silentClose(isr);
            Util.silentClose(is);
        }
        return result;
    }

    /**
     * Returns the entry for the current Build.MODEL, or null. All entries are scanned for an exact
     * match before any prefix scan, so an exact match anywhere beats a prefix match in an earlier
     * entry. With model SM-G900F and entries [SM-G900] then [SM-G900F], the second entry is
     * returned. Had only SM-G900 been listed, the prefix pass would return it.
     */
    private static DeviceInfo findDeviceInList(String listName, DeviceInfoList list) {
        if (list != null) {

            String model = android.os.Build.MODEL;

            // First look for an exact match
            for (DeviceInfo di : list.devices) {
                // A problem is only logged, and the entry can still match. Validation happens only
                // during the exact pass, so entries after an exact match are not checked.
                String problem = di.validate();
                if (problem != null) {
                    Ugi.log("Bad device info from " + listName + ": " + di.name + ": " + problem);
                }
                for (String s : di.models) {
                    if (model.equals(s)) {
                        return di;
                    }
                }
            }

            // Next look for a prefix match
            for (DeviceInfo di : list.devices) {
                for (String s : di.models) {
                    if (model.startsWith(s)) {
                        return di;
                    }
                }
            }
        }
        return null;
    }

    /**
     * At startup, lookup in the bundled list is always allowed.
     */
    public static void init(Ugi u, boolean loadFromServer) {

        ugi = u;

        logPreferences("init()");

        determineDeviceInfo(true, loadFromServer);
    }

    // Saved preferences first, then the compiled-in list, then (optionally) the server
    private static void determineDeviceInfo(boolean canLoadCompiledIn, boolean canLoadFromServer) {

        // Cleared first, so any path that finds nothing leaves the shared info null rather than
        // stale.
        theDeviceInfo = null;

        SharedPreferences prefs = getPreferences();
        String devicejson = prefs.getString(DEVICE_INFO_KEY, null);

        if (devicejson != null) {
            // A saved Local configuration is looked up again in the bundled list, so an updated
            // list takes effect. Saved Server or AutoConfig data is used as stored, and the saved
            // JSON is also the fallback when the model is no longer listed.
            if (AudioConfigurationSource.fromInt(prefs.getInt(INFO_SOURCE_KEY, AudioConfigurationSource.Local.getInt())) == AudioConfigurationSource.Local) {
                theDeviceInfo = findDeviceInList("compiled-in", getCompiledInDevices());
            }
            if (theDeviceInfo == null) {
                Gson g = new Gson();
                theDeviceInfo = g.fromJson(devicejson, DeviceInfo.class);
            }
        }

        // If nothing was saved, the bundled list is tried when allowed, then an emulator
        // placeholder with default settings. Either result is saved as Local.
        if (theDeviceInfo == null) {
            if (canLoadCompiledIn) {
                theDeviceInfo = findDeviceInList("compiled-in", getCompiledInDevices());
            }

            if (Jni.isEmulator && theDeviceInfo == null) {
                theDeviceInfo = new DeviceInfo();
                theDeviceInfo.configuration = new DeviceConfiguration();
                theDeviceInfo.models = new ArrayList<String>();
                theDeviceInfo.models.add(android.os.Build.MODEL);
                theDeviceInfo.name = "Emulator " + new Date().toString();
            }

            if (theDeviceInfo != null) {
                saveDeviceInfo(AudioConfigurationSource.Local);
            }
            else if (canLoadFromServer && !prefs.getBoolean(LIST_LOADED_FROM_SERVER_KEY, false)) {
                // The flag is set before the delayed request is posted, so a getDeviceInfo call
                // made right after this already waits. The server is skipped once a download has
                // been recorded as successful.
                loadingFromServerFlag = true;
                loadDevicesFromServer();
            }
        }
    }

    /**
     * A null shared info removes the saved JSON, but the source is written either way. So a server
     * list without a match is still recorded as Server.
     */
    private static void saveDeviceInfo(AudioConfigurationSource source) {
        SharedPreferences.Editor edit = getPreferences().edit();

        if (theDeviceInfo != null) {
            Gson g = new Gson();
            String devicejson = g.toJson(theDeviceInfo);
            edit.putString(DEVICE_INFO_KEY, devicejson);
        }
        else {
            edit.remove(DEVICE_INFO_KEY);
        }

        edit.putInt(INFO_SOURCE_KEY, source.getInt()).apply();
        logPreferences("saveDeviceInfo(" + source + ")");
    }

    private static void loadDevicesFromServer() {

        // Posts the request to the main thread with a delay value of 10. Both branches clear
        // loadingFromServerFlag and notify, so getDeviceInfo waiters are released whether the
        // server check is disabled, fails or answers.
        Util.runOnMainThreadDelayed(10, new Runnable() {
            @Override
            public void run() {
                if (!ugi.getConfigurationDelegate().getCheckServerForUnknownDevices()) {
                    synchronized (loadingFromServerMontior) {
                        loadingFromServerFlag = false;
                        loadingFromServerMontior.notifyAll();
                    }
                } else {
                    String url = "/firmware/devices";
                    url += "?platform=android";
                    url += "&model=" + UgiServer.urlEncode(Build.MODEL);

                    UgiServer.getSingleton().apiGet(url, DeviceInfoList.class, new UgiServer.ApiJsonCompletion<DeviceInfoList>() {
                        @Override
                        public void exec(DeviceInfoList result, int responseCode) {
                            if (result == null) {
                                // On failure the list-loaded flag stays unset, so a later
                                // determineDeviceInfo may try the server again.
                                Ugi.log("Cannot load device list from server: " + responseCode);
                            } else {
                                // This can set null when the server list has no entry for this
                                // model, and the list is still marked as loaded.
                                theDeviceInfo = findDeviceInList("server", result);
                                getPreferences().edit().putBoolean(LIST_LOADED_FROM_SERVER_KEY, true).apply();
                                saveDeviceInfo(Ugi.AudioConfigurationSource.Server);
                                Jni.updateRotation();
                            }
                            synchronized (loadingFromServerMontior) {
                                loadingFromServerFlag = false;
                                loadingFromServerMontior.notifyAll();
                            }
                        }
                    });
                }
            }
        });
    }

    public static DeviceInfo getDeviceInfoAfterLoaded() {
        return theDeviceInfo;
    }

    public interface GetDeviceInfoCompletion {
        void exec(DeviceInfo deviceInfo, boolean fromServer);
    }

    /**
     * If no server load is pending, calls completion at once on the caller's thread and returns
     * false. Otherwise it waits on a background thread, calls completion on the main thread with
     * fromServer true, and returns true.
     */
    public static boolean getDeviceInfo(final GetDeviceInfoCompletion completion) {
        if (!loadingFromServerFlag) {
            completion.exec(theDeviceInfo, false);
            return false;
        }
        else {
            Util.runInBackground(new Runnable() {
                @Override
                public void run() {
                    synchronized (loadingFromServerMontior) {
                        // The loop rechecks the flag after every wake-up, so an interrupt only
                        // logs and the wait continues.
                        while (loadingFromServerFlag) {
                            try {
                                loadingFromServerMontior.wait();
                            } catch (InterruptedException e) {
                                Ugi.log("Interrupted while waiting in getDeviceInfo");
                            }
                        }
                    }
                    Util.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            completion.exec(theDeviceInfo, true);
                        }
                    });
                }
            });
            return true;
        }
    }

    /**
     * Stores the params found by automatic configuration, or default params when none were given.
     * If nothing was known, it first creates a placeholder entry for this model. It then saves
     * with source AutoConfig and reports.
     */
    public static void setAudioConfigurationFromAutoConfig(Ugi u, boolean succeeded, AudioConnectionParams optimalAcp, int elapsedSeconds) {
        if (optimalAcp == null) {
            optimalAcp = new AudioConnectionParams();
        }

        if (theDeviceInfo == null) {
            theDeviceInfo = new DeviceInfo();
            theDeviceInfo.configuration = new DeviceConfiguration();
            theDeviceInfo.models = new ArrayList<String>();
            theDeviceInfo.models.add(android.os.Build.MODEL);
            theDeviceInfo.name = "Unknown " + new Date().toString();
        }
        theDeviceInfo.configuration.setAudioConnectionParams(optimalAcp);

        saveDeviceInfo(Ugi.AudioConfigurationSource.AutoConfig);

        reportAutoConfig(u, succeeded, elapsedSeconds);
    }

    private static class AutoConfigReport {
        int defaultSampleRate;
        String androidManufacturer;
        String androidProduct;
        String androidBrand;
        String androidDevice;
        int apiLevel;
        String sdkVersion;
        String firmwareVersion;
        int hardwareRevision;
        int serialNumber;
        DeviceInfo deviceInfo;
        Date date;
        boolean success;
        int elapsedSeconds;
        boolean volumeAtMaximum, failedSettingVolume, successSettingVolume;
    }

    private static void reportAutoConfig(Ugi u, boolean success, int elapsedSeconds) {
        // Sent only if the delegate allows it. The serial number stays 0 unless that is separately
        // allowed, and the server reply is ignored.
        if (u.getConfigurationDelegate().getSendFirstConnectionAndAutomaticConfigurationReports()) {
            AutoConfigReport acr = new AutoConfigReport();
            acr.defaultSampleRate = new AudioConnectionParams().getSampleRate();
            acr.androidManufacturer = android.os.Build.MANUFACTURER;
            acr.androidProduct = android.os.Build.PRODUCT;
            acr.androidBrand = android.os.Build.BRAND;
            acr.androidDevice = android.os.Build.DEVICE;
            acr.deviceInfo = theDeviceInfo;
            acr.success = success;
            acr.apiLevel = Build.VERSION.SDK_INT;
            acr.sdkVersion = u.getSdkVersionMajor() + "." + u.getSdkVersionMinor() + "." + u.getSdkVersionBuild();
            acr.firmwareVersion = u.getFirmwareVersionMajor() + "." + u.getFirmwareVersionMinor() + "." + u.getFirmwareVersionBuild();
            acr.hardwareRevision = u.getReaderHardwareRevision();
            acr.date = new Date();
            acr.elapsedSeconds = elapsedSeconds;
            acr.volumeAtMaximum = Jni.volumeAtMaximum;
            acr.failedSettingVolume = Jni.failedSettingVolume;
            acr.successSettingVolume = Jni.successSettingVolume;
            if (u.getConfigurationDelegate().getSendGrokkerSerialNumber()) {
                acr.serialNumber = u.getReaderSerialNumber();
            }

            UgiServer.getSingleton().apiPost("/firmware/deviceAutoConfig", acr, String.class, new UgiServer.ApiJsonCompletion<Object>() {
                @Override
                public void exec(Object result, int responseCode) {
                }
            });
        }
        else {
            Ugi.log("Automatic configuration report not sent");
        }
    }

    private static class FirstConnectionReport {
        String model;
        AudioConfigurationSource audioConfigurationSource;
        String androidManufacturer;
        String androidProduct;
        String androidBrand;
        String androidDevice;
        int apiLevel;
        String sdkVersion;
        String firmwareVersion;
        int hardwareRevision;
        int serialNumber;
        DeviceInfo deviceInfo;
        Date date;
        boolean volumeAtMaximum, failedSettingVolume, successSettingVolume;
    }

    /**
     * Marked as reported only when the server answers HTTP 200, so a failed send is tried again on
     * a later call.
     */
    public static void reportConnectedIfFirstConnection(Ugi u) {

        if (u.getConfigurationDelegate().getSendFirstConnectionAndAutomaticConfigurationReports()) {
            // Don't report device again if it's already been reported
            if (!getPreferences().getBoolean(CONNECTION_REPORTED_KEY, false)) {
                FirstConnectionReport fcr = new FirstConnectionReport();
                fcr.model = android.os.Build.MODEL;
                fcr.audioConfigurationSource = u.getAudioConfigurationSource();
                fcr.androidManufacturer = android.os.Build.MANUFACTURER;
                fcr.androidProduct = android.os.Build.PRODUCT;
                fcr.androidBrand = android.os.Build.BRAND;
                fcr.androidDevice = android.os.Build.DEVICE;
                fcr.deviceInfo = theDeviceInfo;
                fcr.apiLevel = Build.VERSION.SDK_INT;
                fcr.sdkVersion = u.getSdkVersionMajor() + "." + u.getSdkVersionMinor() + "." + u.getSdkVersionBuild();
                fcr.firmwareVersion = u.getFirmwareVersionMajor() + "." + u.getFirmwareVersionMinor() + "." + u.getFirmwareVersionBuild();
                fcr.hardwareRevision = u.getReaderHardwareRevision();
                fcr.date = new Date();
                fcr.volumeAtMaximum = Jni.volumeAtMaximum;
                fcr.failedSettingVolume = Jni.failedSettingVolume;
                fcr.successSettingVolume = Jni.successSettingVolume;
                if (u.getConfigurationDelegate().getSendGrokkerSerialNumber()) {
                    fcr.serialNumber = u.getReaderSerialNumber();
                }
                UgiServer.getSingleton().apiPost("/firmware/deviceFirstConnection", fcr, String.class, new UgiServer.ApiJsonCompletion<Object>() {
                    @Override
                    public void exec(Object result, int responseCode) {
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            getPreferences().edit().putBoolean(CONNECTION_REPORTED_KEY, true).apply();
                        }
                    }
                });
            }
        }
    }

    /**
     * Set by callers through setConnectedOnce, never by a server reply.
     */
    public static boolean getConnectedOnce() {
        return getPreferences().getBoolean(CONNECTED_ONCE_KEY, false);
    }

    public static void setConnectedOnce() {
        getPreferences().edit().putBoolean(CONNECTED_ONCE_KEY, true).apply();
    }

    /**
     * Also clears the reported and connected-once flags, so after a reset the first-connection
     * report can be sent again.
     */
    private static void deletePreferences() {
        SharedPreferences.Editor edit = getPreferences().edit();

        edit.remove(DEVICE_INFO_KEY);
        edit.remove(LIST_LOADED_FROM_SERVER_KEY);
        edit.remove(INFO_SOURCE_KEY);
        edit.remove(CONNECTION_REPORTED_KEY);
        edit.remove(CONNECTED_ONCE_KEY);
        edit.apply();
    }

    public static void resetPreferences(Ugi u) {
        // The current source is read before deletion and decides the next step. Local moves to a
        // server-only lookup. Server moves to no lookup, leaving the info null except on an
        // emulator until auto-configuration runs. Any other source goes back to the bundled list
        // and the server. Because the list-loaded flag is deleted, the server may be queried
        // again.
        AudioConfigurationSource currentVal = AudioConfigurationSource.fromInt(getPreferences().getInt(INFO_SOURCE_KEY, AudioConfigurationSource.Local.getInt()));

        deletePreferences();

        // 0x1000 is the state logging flag
        switch (currentVal) {
            case Local:
                if ((u.getLoggingStatus() & 0x1000) != 0) {
                    Ugi.log("STATE: resetPreferences: moving from local to server");
                }
                determineDeviceInfo(false, true);
                break;
            case Server:
                if ((u.getLoggingStatus() & 0x1000) != 0) {
                    Ugi.log("STATE: resetPreferences: moving from server to auto-config");
                }
                determineDeviceInfo(false, false);
                break;
            default:
                if ((u.getLoggingStatus() & 0x1000) != 0) {
                    Ugi.log("STATE: resetPreferences: moving from auto-config to local");
                }
                determineDeviceInfo(true, true);
                break;
        }
    }

    public static AudioConfigurationSource getAudioConfigurationSource() {
        // Returns Local when nothing has been saved.
        return AudioConfigurationSource.fromInt(getPreferences().getInt(INFO_SOURCE_KEY, AudioConfigurationSource.Local.getInt()));
    }

    private static SharedPreferences getPreferences() {
        // All keys live in one private preferences file with a fixed name.
        return ugi.getContext().getSharedPreferences("com.nordalio.discovergrok", Context.MODE_PRIVATE);
    }

    public static boolean getIsPD67() {
        if (!isPD67_initialized) {
            // Build.MODEL is fixed for the process, so the result is computed once on the first
            // call.
            isPD67 = android.os.Build.MODEL.startsWith("TURCK-PD67");
            isPD67_initialized = true;
        }
        return isPD67;
    }

    @Override
    public String toString() {
        return "name: " + name + ", " + models.size() + " models, " + configuration;
    }

    private static void logPreferences(String where) {
    }
}
