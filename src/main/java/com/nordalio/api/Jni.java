/*
 * Bridges the Java side of a reader SDK to a native library. It loads the library, calls into it
 * through the static native methods at the bottom, and receives its callbacks through the static
 * methods above them. Many callbacks turn flat int or double arrays into Java objects and post the
 * result to the main thread with Util.runOnMainThread; long-running commands are started with
 * Util.runInBackground. Static state is shared across the class: audio focus, the headset jack,
 * the saved media volume, the current activity and its rotation policy, and the pending
 * completions for barcode scans, continuous modulation and power changes. init must run before the
 * audio-focus and volume paths, because it creates the AudioManager and headset receiver they use.
 */
package com.nordalio.api;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;

class Jni {
    static {
        // Runs once when the class is initialized, before any other member is used. The library
        // has to load first, because BridgeInit and every other native method link against it.
        try {
            System.loadLibrary("ugrokitapi");

            // An emulator is recognized by a product name that starts with "sdk_" or ends with
            // "_sdk". On an emulator, isHeadsetPluggedIn, isPluggedIn, setOrResetVolume and
            // setRotation all act as if a headset with a microphone were present.
            if ((Build.PRODUCT.startsWith("sdk_")) || (Build.PRODUCT.endsWith("_sdk"))){
                Ugi.log("Emulator detected: Build.PRODUCT = " + Build.PRODUCT);
                Jni.isEmulator = true;
            }

            // The PD67 flag comes from DeviceInfo and is handed over before any other native call
            // is made from this class.
            Jni.BridgeInit(DeviceInfo.getIsPD67());
        }
        catch (final UnsatisfiedLinkError ex) {
            Ugi.log("Loading library: ", ex);
            // Rethrowing makes class initialization fail. Every later use of the class then throws
            // NoClassDefFoundError instead of reaching native methods that were never linked.
            throw ex;
        }
    }

    static void setThreadName(final String threadName) {
        // Renames whichever thread makes the call, so the new name shows up in that thread's dumps
        // and log output.
        Thread.currentThread().setName(threadName);
    }

    /**
     * Passing true adds FLAG_KEEP_SCREEN_ON to the current window and passing false clears it.
     * Window flags are changed on the UI thread, so the work is posted with runOnUiThread. If no
     * activity is current, nothing happens.
     */
    static void enableDisableIdleTimeout(final boolean disable) {
        if (Jni.currentActivity != null) {
            Jni.currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // The activity is checked again because activityOnPause or activityOnDestroy
                    // may clear it between posting the runnable and running it.
                    if (Jni.currentActivity != null) {
                        final Window window = Jni.currentActivity.getWindow();

                        if (window == null) return;

                        if (disable) {
                            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                        else {
                            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    }
                }
            });
        }
    }

    static void loggingCallback(final String s) {
        // Forwards a line of text to the SDK log unchanged.
        Ugi.log(s);
    }

    //
    // Localization
    //
    private final static int[] localizeStrings = {
        R.string.UgiBatteryStateNotConnected,
        R.string.UgiBatteryStateConnecting,
        R.string.UgiBatteryStateCharging,
        R.string.UgiBatteryStateFullyCharged,
        R.string.UgiBatteryStateTemperatureTooHot,
        R.string.UgiBatteryStateTemperatureWithin5,
        R.string.UgiBatteryStateTemperatureWithin10,
        R.string.UgiBatteryStateTemperatureWithin20,
        R.string.UgiBatteryStateScanning,
        R.string.UgiBatteryStateFirmwareUpdate,
        R.string.UgiBatteryStateBusy,
        R.string.UgiBatteryStateConnected,
        R.string.UgiBatteryStateBatteryPercent,
        //
        R.string.UgiBarcodeScanTitle
    };

    /**
     * The key is a position in localizeStrings, so the table order is part of the contract. Key 2
     * gives UgiBatteryStateCharging and key 13 gives the barcode scan title. Any key at or past
     * the length, such as 14, returns the placeholder "[localize:14]" instead of throwing.
     */
    static String localize(final int key) {
        if (key < localizeStrings.length) {
            return Ugi.getString(localizeStrings[key]);
        }
        return "[localize:" + key + "]";
    }

    //
    // Volume Control
    //
    static boolean volumeAtMaximum = false;
    /**
     * successSettingVolume and failedSettingVolume are only ever set to true in this class, by
     * setOrResetVolume. They record whether a silent raise to maximum worked at least once or
     * failed at least once.
     */
    static boolean successSettingVolume = false;
    static boolean failedSettingVolume = false;
    /**
     * Cleared by startContinuousModulation and raised by stopContinuousModulation. The running
     * test reads it through commandContinuousTestPingCallback.
     */
    static boolean continuousTestCancelled = false;
    /**
     * Stays null until init runs with the audio protocol enabled. Every focus and volume method
     * below dereferences it.
     */
    static AudioManager audioManager = null;
    /**
     * This field has no initializer, so the true set by the static block above survives. Static
     * initializers run in textual order, and an initializer of false here would overwrite the
     * detection result.
     */
    static boolean isEmulator;
    /**
     * True from requestAudioFocus until abandonAudioFocus. While it is set, plug events, focus
     * losses and activity resumes all try to win focus back and report the reader state to native
     * code.
     */
    private static boolean inRequestAudioFocus = false;
    /**
     * Set from the headset broadcast's "state" extra. This flag alone drives rotation and
     * isHeadsetPluggedIn.
     */
    private static boolean isHeadsetPluggedIn = false;
    /**
     * Requires both a plugged headset and the broadcast's "microphone" extra, so a headset without
     * a microphone never counts for isPluggedIn or for raising the volume.
     */
    private static boolean isWiredHeadsetOn = false;
    /**
     * Changed only inside handleFocusChange, which also decides whether the volume needs raising
     * or restoring.
     */
    private static boolean haveAudioFocus = false;
    /**
     * Only ever set to true in this class. Once it is set, waitForVolumeSetSuccessfully runs its
     * completion immediately.
     */
    private static boolean volumeSetSuccessfully = false;
    /**
     * Holds at most one completion. A newer wait replaces an older one that has not run yet.
     */
    private static Runnable waitingForVolumeSetSuccessfullyObj = null;
    /**
     * The user's level from before the first raise. It is meaningful only while volumeIsSaved is
     * true, and the restore branch clears that flag after writing the level back.
     */
    private static int savedVolume = 0;
    private static boolean volumeIsSaved = false;
    /**
     * Once true it is never reset here, so the FLAG_SHOW_UI retry happens at most once per
     * process. Later failures while disconnected go straight to the user notification.
     */
    private static boolean haveTriedSettingVolumeWithShowUI = false;
    /**
     * Generation number for volume polling. Each raise that starts a poll increments it, which
     * ends any older poll chain.
     */
    private static int pollForFullVolumeCounter = 0;
    /**
     * The one instance used both for the broadcast registration and for every focus request and
     * abandon call.
     */
    private static ActionHeadsetPlugListener actionHeadsetPlugListener = null;

    /**
     * Reports only the jack state. Audio focus and the microphone do not matter here, and an
     * emulator always counts as plugged in.
     */
    static boolean isHeadsetPluggedIn() {
        return Jni.isEmulator || Jni.isHeadsetPluggedIn;
    }

    /**
     * Needs focus, unless bypassAudioFocus is true, and a headset with a microphone. For example,
     * with such a headset plugged in but no focus, the result is false unless the bypass is
     * passed. A headset without a microphone gives false either way.
     */
    static boolean isPluggedIn(final boolean bypassAudioFocus) {
        return (Jni.haveAudioFocus || bypassAudioFocus) && (Jni.isEmulator || Jni.isWiredHeadsetOn);
    }

    /**
     * Reduces an audio-focus code to a yes or no. Only AUDIOFOCUS_GAIN counts as focus, so
     * transient losses count as losses too, unless the loaded device configuration says focus is
     * always held. Only when that yes or no differs from the stored flag is it stored and
     * setOrResetVolume called to raise or restore the volume. A repeated state is just logged, so
     * the volume is never touched twice for the same state.
     */
    private static void handleFocusChange(final int focusChange) {
        final DeviceInfo di = DeviceInfo.getDeviceInfoAfterLoaded();
        // If device info is not loaded yet, there is no always-have-focus override.
        final boolean alwaysHaveAudioFocus = (di != null && di.configuration.isAlwaysHaveAudioFocus());
        final boolean nowHasFocus = ((alwaysHaveAudioFocus ? true : (focusChange == AudioManager.AUDIOFOCUS_GAIN)));

        if (nowHasFocus != Jni.haveAudioFocus) {
            Jni.haveAudioFocus = nowHasFocus;

            // Detailed audio logging depends on bit 0x100 of the logging status. The same test
            // guards every audio-related log line in this class.
            if ((Ugi.getSingleton().getLoggingStatus() & 0x100) != 0) {
                Ugi.log("handleFocusChange: haveAudioFocus = " + Jni.haveAudioFocus + " (" + focusChange + ")" + (alwaysHaveAudioFocus ? ", alwaysHaveAudioFocus" : ""));
            }

            Jni.setOrResetVolume();
        }
        else if ((Ugi.getSingleton().getLoggingStatus() & 0x100) != 0) {
            Ugi.log("handleFocusChange: ignoring redundant haveAudioFocus = " + Jni.haveAudioFocus + (alwaysHaveAudioFocus ? ", alwaysHaveAudioFocus" : ""));
        }
    }

    /**
     * Handles both ACTION_HEADSET_PLUG broadcasts, registered in init, and focus changes for the
     * requests made with this object. The same instance has to be passed to every
     * requestAudioFocus and abandonAudioFocus call so the system can match them up.
     */
    private static class ActionHeadsetPlugListener extends BroadcastReceiver implements AudioManager.OnAudioFocusChangeListener {
        public void onReceive(final Context context, final Intent intent) {
            // Any jack change raises the abort flag. A pending beforeAutoConfigAfterConnect2 then
            // hands abort=true to native code, unless a new beforeAutoConfigAfterConnect clears
            // the flag first.
            Jni.abortBeforeAutoConfigAfterConnect = true;
            // A "state" extra of 1 means plugged in. Unplugging clears isWiredHeadsetOn as well,
            // because that flag is computed from this one.
            Jni.isHeadsetPluggedIn = intent.getIntExtra("state", 0) == 1;
            Jni.isWiredHeadsetOn = Jni.isHeadsetPluggedIn && (intent.getIntExtra("microphone", 0) == 1);

            // Both flags are updated before these calls because setOrResetVolume reads
            // isWiredHeadsetOn and setRotation reads isHeadsetPluggedIn.
            Jni.setOrResetVolume();
            Jni.setRotation(Jni.currentActivity);

            if ((Ugi.getSingleton().getLoggingStatus() & 0x100) != 0) {
                Ugi.log("ActionHeadsetPlugListener: isHeadsetPluggedIn = " + Jni.isHeadsetPluggedIn + ", isWiredHeadsetOn = " + Jni.isWiredHeadsetOn + ", inRequestAudioFocus = " + inRequestAudioFocus + ", haveAudioFocus = " + haveAudioFocus);
            }
            
            // Only while the SDK wants focus: focus is asked for again if it is missing, and
            // native code is then told whether the reader path is usable.
            if (inRequestAudioFocus) {
                if (!haveAudioFocus) {
                    Jni.requestAudioFocus();
                    if ((Ugi.getSingleton().getLoggingStatus() & 0x100) != 0) {
                        Ugi.log("ActionHeadsetPlugListener: called requestAudioFocus(), haveAudioFocus = " + Jni.haveAudioFocus);
                    }
                }
                
                // isPluggedIn(false) also requires focus. A headset plugged in while focus is
                // refused is therefore reported to native code as not connected.
                Jni.ByteProtocolHelperHandleReaderConnected(Jni.isPluggedIn(false));
            }
        }

        public void onAudioFocusChange(int focusChange) {
            if ((Ugi.getSingleton().getLoggingStatus() & 0x100) != 0) {
                Ugi.log("onAudioFocusChange: focusChange = " + focusChange);
            }

            // On a permanent loss while focus is still wanted, focus is requested again right away
            // and the request's return value replaces the event. AUDIOFOCUS_REQUEST_GRANTED and
            // AUDIOFOCUS_GAIN are both 1, so a granted re-request is handled as a gain and a
            // refused one as a loss. Transient losses are not re-requested and pass through as
            // losses.
            if (inRequestAudioFocus && focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                if ((Ugi.getSingleton().getLoggingStatus() & 0x100) != 0) {
                    Ugi.log("onAudioFocusChange: calling audioManager.requestAudioFocus() ti try to gain the focus back");
                }
                focusChange = Jni.audioManager.requestAudioFocus(actionHeadsetPlugListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }

            Jni.handleFocusChange(focusChange);

            // Native code hears about the new connection state only while focus is being
            // requested. After abandonAudioFocus, focus events change only the volume state.
            if (inRequestAudioFocus) {
                Jni.ByteProtocolHelperHandleReaderConnected(Jni.isPluggedIn(false));
            }
        }
    };

    /**
     * The request flag is set before asking, so listener callbacks that arrive later know to
     * retry. The system's return code goes straight to handleFocusChange: granted (1, the same
     * value as AUDIOFOCUS_GAIN) means focus, and failed (0) means none.
     */
    static void requestAudioFocus() {
        if ((Ugi.getSingleton().getLoggingStatus() & 0x100) != 0) {
            Ugi.log("requestAudioFocus (previously " + inRequestAudioFocus + ")");
        }

        inRequestAudioFocus = true;

        Jni.handleFocusChange(Jni.audioManager.requestAudioFocus(actionHeadsetPlugListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN));
    }

    /**
     * The order matters. First a simulated AUDIOFOCUS_LOSS drops haveAudioFocus and lets
     * setOrResetVolume put the saved volume back. Then the flag is cleared so listener callbacks
     * stop retrying, and only then is the system request released. With the always-have-focus
     * configuration, the simulated loss changes nothing and haveAudioFocus stays true.
     */
    static void abandonAudioFocus() {
        if ((Ugi.getSingleton().getLoggingStatus() & 0x100) != 0) {
            Ugi.log("abandonAudioFocus: haveAudioFocus = " + Jni.haveAudioFocus + " (previously " + inRequestAudioFocus + ")");
        }

        if (Jni.haveAudioFocus) {
            Jni.handleFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        }

        inRequestAudioFocus = false;

        Jni.audioManager.abandonAudioFocus(actionHeadsetPlugListener);
    }

    /**
     * If the volume was already handled, the completion runs at once. Otherwise it is parked until
     * setVolumeSetSuccessfully, and a second call before that point replaces the parked
     * completion.
     */
    private static void waitForVolumeSetSuccessfully(final Runnable completion) {
        if (Jni.volumeSetSuccessfully) {
            completion.run();
        }
        else {
            Jni.waitingForVolumeSetSuccessfullyObj = completion;
        }
    }

    /**
     * Runs the parked completion, if any, once and then drops it, so a later success does not run
     * it again.
     */
    private static void setVolumeSetSuccessfully() {
        Jni.volumeSetSuccessfully = true;

        if (Jni.waitingForVolumeSetSuccessfullyObj != null) {
            Jni.waitingForVolumeSetSuccessfullyObj.run();
            Jni.waitingForVolumeSetSuccessfullyObj = null;
        }
    }

    /**
     * Keeps the media stream at maximum while a headset with a microphone, or the emulator, is
     * present and focus is held; otherwise it puts back the user's earlier level. Example: at
     * level 7 of 15 with headset and focus, 7 is saved and the level set to 15. When focus is
     * later lost, the restore branch writes 7 back and clears volumeIsSaved. The restore branch
     * runs on the calling thread, while the raise branch is posted to the main thread.
     */
    private static void setOrResetVolume() {
        if ((!Jni.isEmulator && !Jni.isWiredHeadsetOn) || !Jni.haveAudioFocus) {
            // Nothing to restore if the volume was never raised, or if it was already restored, so
            // repeated losses write nothing.
            if (Jni.volumeIsSaved) {
                Jni.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Jni.savedVolume, 0);
                Jni.volumeIsSaved = false;

                if ((Ugi.getSingleton().getLoggingStatus() & 0x100) != 0) {
                    Ugi.log("setOrResetVolume: restored volume to: " + Jni.savedVolume + " -- " + Jni.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                }
            }
        }
        else {
            // The raise path reads and writes the stream on the main thread, where the polling and
            // the user notification also run.
            Util.runOnMainThread(new Runnable() {
                public void run() {
                    final int currentVolume = Jni.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    final int maxVolume = Jni.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

                    // Already at maximum: nothing is saved, so a later restore leaves this level
                    // as it is.
                    if (currentVolume == maxVolume) {
                        Jni.volumeAtMaximum = true;
                        Jni.setVolumeSetSuccessfully();

                        if ((Ugi.getSingleton().getLoggingStatus() & 0x100) != 0) {
                            Ugi.log("setOrResetVolume: volume is already at max (" + currentVolume + "), doing nothing");
                        }
                    }
                    else {
                        // The user's level is recorded only on the first raise. Later raises, such
                        // as retries after a failed attempt, do not overwrite it with a partial or
                        // maxed value.
                        if (!Jni.volumeIsSaved) {
                            Jni.savedVolume = currentVolume;
                            Jni.volumeIsSaved = true;

                            if ((Ugi.getSingleton().getLoggingStatus() & 0x100) != 0) {
                                Ugi.log("setOrResetVolume: saving volume: " + Jni.savedVolume);
                            }
                        }

                        // A flags value of 0 changes the volume silently, with no system volume
                        // panel.
                        Jni.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);

                        // The level is read back because the system may cap or refuse the change.
                        // Only a read-back equal to the maximum counts as success.
                        final int afterVolume = Jni.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                        if (afterVolume == maxVolume) {
                            Jni.successSettingVolume = true;
                            Jni.setVolumeSetSuccessfully();

                            if ((Ugi.getSingleton().getLoggingStatus() & 0x100) != 0) {
                                Ugi.log("setOrResetVolume: set volume to max (without SHOW_UI): " + afterVolume);
                            }
                        }
                        else {
                            Jni.failedSettingVolume = true;

                            // A connected reader counts as success, so a completion waiting in
                            // waitForVolumeSetSuccessfully still runs even though the volume is
                            // below maximum.
                            if (Jni.ugi.isConnected()) {
                                // we're already connected, so we don't need to make any noise to the user about this
                                Jni.setVolumeSetSuccessfully();

                                if ((Ugi.getSingleton().getLoggingStatus() & 0x100) != 0) {
                                    Ugi.log("setOrResetVolume: volume is not max, but connected, so not notifying the user");
                                }
                            }
                            else {
                                // On the second or later failure while disconnected, the delegate
                                // is asked to notify the user with a retry runnable that reruns
                                // this method, and a passive poll starts that does not push the
                                // volume itself.
                                if (Jni.haveTriedSettingVolumeWithShowUI) {
                                    if ((Ugi.getSingleton().getLoggingStatus() & 0x100) != 0) {
                                        Ugi.log("setOrResetVolume: volume is not max and not connected, notifying the user");
                                    }
                                    Jni.ugi.getConfigurationDelegate().notifyCantSetVolume(new Runnable() {
                                        public void run() {
                                            Jni.setOrResetVolume();
                                        }
                                    });
                                    // Incrementing the counter before passing it ends any older
                                    // poll chain, so only one chain keeps polling.
                                    Jni.pollForFullVolume(++Jni.pollForFullVolumeCounter, false);
                                }
                                else {
                                    // On the first failure while disconnected, the raise is
                                    // retried with FLAG_SHOW_UI, and a poll starts that re-applies
                                    // the maximum on every tick.
                                    Jni.haveTriedSettingVolumeWithShowUI = true;

                                    if ((Ugi.getSingleton().getLoggingStatus() & 0x100) != 0) {
                                        Ugi.log("setOrResetVolume: volume is not max and not connected, trying FLAG_SHOW_UI");
                                    }

                                    Jni.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, AudioManager.FLAG_SHOW_UI);

                                    Jni.pollForFullVolume(++Jni.pollForFullVolumeCounter, true);
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Checks the volume every 100 ms on the main thread for one generation of polling. Each chain
     * carries the counter it started with, and a newer setOrResetVolume bumps the shared counter.
     * The test runs on entry, before the next tick is scheduled, so an old chain's tick that is
     * already scheduled still runs once. Example: chain 1 is waiting when chain 2 starts; chain
     * 1's tick runs, calls pollForFullVolume(1, ...), sees 1 != 2, logs and stops.
     */
    private static void pollForFullVolume(final int counter, final boolean forceFullVolume) {
        if (counter == Jni.pollForFullVolumeCounter) {
            Util.runOnMainThreadDelayed(100, new Runnable() {
                public void run() {
                    // Polling ends quietly once AudioManager reports no wired headset. It asks the
                    // system directly instead of using the cached plug flags.
                    if (!Jni.audioManager.isWiredHeadsetOn()) {
                        if ((Ugi.getSingleton().getLoggingStatus() & 0x100) != 0) {
                            Ugi.log("pollForFullVolume(" + counter + "): isWiredHeadsetOn = false, aborting");
                        }
                    }
                    else {
                        final int volume = Jni.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        final int maxVolume = Jni.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

                        // Once the maximum is reached, any notice to the user is withdrawn and
                        // setOrResetVolume runs again. It now takes the already-at-maximum path,
                        // marks success and releases any waiting completion.
                        if (volume == maxVolume) {
                            if ((Ugi.getSingleton().getLoggingStatus() & 0x100) != 0) {
                                Ugi.log("pollForFullVolume(" + counter + "): found full volume");
                            }

                            Jni.ugi.getConfigurationDelegate().cancelNotifyCantSetVolume();
                            Jni.setOrResetVolume();
                        }
                        else {
                            // Only chains started with the FLAG_SHOW_UI retry re-apply the maximum
                            // on each tick. Chains started after the user notification just watch.
                            if (forceFullVolume) {
                                Jni.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, AudioManager.FLAG_SHOW_UI);
                            }
                            // Reschedules with the same counter, so the chain stays in its own
                            // generation.
                            Jni.pollForFullVolume(counter, forceFullVolume);
                        }
                    }
                }});
        }
        else {
            if ((Ugi.getSingleton().getLoggingStatus() & 0x100) != 0) {
                Ugi.log("pollForFullVolume(" + counter + "): counter changed, exiting");
            }
        }
    }

    static void init(final Ugi ugi) {
        // The stored instance is used later by the volume, auto-config, region and barcode paths,
        // and by exit.
        Jni.ugi = ugi;

        // The receiver and AudioManager exist only when the audio protocol is enabled. Otherwise
        // both stay null, and the focus and volume methods depend on them.
        if (Ugi.enableAudioProtocol) {
            Jni.actionHeadsetPlugListener = new ActionHeadsetPlugListener();
            Jni.audioManager = (AudioManager)ugi.getContext().getSystemService(Context.AUDIO_SERVICE);
            ugi.getContext().registerReceiver(Jni.actionHeadsetPlugListener, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        }
    }

    static void exit() {
        if (Ugi.enableAudioProtocol) {
            // Stops plug broadcasts first, so no plug event can re-request focus during shutdown.
            // ugi must already have been set by init.
            ugi.getContext().unregisterReceiver(Jni.actionHeadsetPlugListener);

            // The listener is abandoned before it is dropped, as it was the one given to the request.
            if (inRequestAudioFocus) {
                Jni.abandonAudioFocus();
            }
            // Dropped only after any abandon call, which needed the same object.
            Jni.actionHeadsetPlugListener = null;
        }
    }

    //
    // Activity and rotation state
    //
    private static Ugi.AudioJackLocation jackLocationOverride = Ugi.AudioJackLocation.Default;
    /**
     * Set by activityOnResume and cleared only when the same activity pauses or is destroyed.
     * Rotation and keep-screen-on changes apply to it.
     */
    private static Activity currentActivity = null;
    /**
     * The rotation policy of the current activity, replaced on each resume and by
     * activityUpdateHandleScreenRotation.
     */
    private static boolean currentHandleRotation = false;
    private static boolean currentAllowRotationOnTablet = false;
    /**
     * Null until init runs. Volume, auto-config and region code dereference it.
     */
    private static Ugi ugi = null;

    static Activity getCurrentActivity() {
        // May return null when no activity is resumed.
        return currentActivity;
    }

    /**
     * Locks the activity to portrait, or to reverse portrait when the jack is on top and a headset
     * is plugged in (or on the emulator). Nothing happens when rotation handling is off, or when
     * tablets may rotate freely and this device is a tablet. Example: with handling on, tablets
     * allowed and Ugi.isTablet() true, the orientation is left alone; with tablets not allowed,
     * the lock applies even on a tablet.
     */
    private static void setRotation(final Activity activity) {
        if (activity != null) {
            // if we're handling rotation, and we're either not allowing things on tablets or the device is not a tablet...
            if (currentHandleRotation && (!currentAllowRotationOnTablet || !Ugi.isTablet())) {
                boolean onTop = false;

                // Top or Bottom override the device data. Default reads the jack position from the
                // loaded device configuration, and missing device info means bottom.
                switch (Jni.jackLocationOverride) {
                    case Bottom:
                        onTop = false;
                        break;
                    case Top:
                        onTop = true;
                        break;
                    case Default:
                    default:
                        DeviceInfo deviceInfo = DeviceInfo.getDeviceInfoAfterLoaded();
                        onTop = deviceInfo != null && deviceInfo.configuration.isJackOnTop();
                        break;
                }

                // Without a headset the lock is plain portrait, even when the jack is on top.
                int screenOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                if (onTop) {
                    if (isEmulator || isHeadsetPluggedIn) {
                        screenOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT; // if the jack is on top and we have a headset connected
                    }
                }

                activity.setRequestedOrientation(screenOrientation);
            }
        }
    }

    /**
     * The new override takes effect at once on the current activity, if there is one.
     */
    static void overrideJackLocation(final Ugi.AudioJackLocation location) {
        Jni.jackLocationOverride = location;
        setRotation(Jni.currentActivity);
    }

    static void updateRotation() {
        // Reapplies the lock from the current flags and device configuration. setRotation reads
        // these afresh each time and keeps nothing cached.
        setRotation(Jni.currentActivity);
    }

    /**
     * Makes the activity current and applies its rotation settings. If focus is still wanted but
     * is not held, it asks again and tells native code the resulting connection state. Ugi is told
     * about the new activity last, after rotation and focus are settled.
     */
    static void activityOnResume(final Activity activity, final boolean handleRotation, final boolean allowRotationOnTablet) {
        Jni.currentActivity = activity;
        Jni.currentHandleRotation = handleRotation;
        Jni.currentAllowRotationOnTablet = allowRotationOnTablet;
        setRotation(Jni.currentActivity);

        if (Jni.inRequestAudioFocus && !Jni.haveAudioFocus) {
            Jni.requestAudioFocus();

            if ((Ugi.getSingleton().getLoggingStatus() & 0x100) != 0) {
                Ugi.log("activityOnResume: called requestAudioFocus(), haveAudioFocus = " + Jni.haveAudioFocus);
            }

            Jni.ByteProtocolHelperHandleReaderConnected(Jni.isPluggedIn(false));
        }

        Ugi.getSingleton().currentActivityChanged();
    }

    static void activityOnPause(final Activity activity) {
        // Clears only when the paused activity is the current one. A late pause from an earlier
        // activity then does not drop one that has already resumed.
        if ((Jni.currentActivity != null) && Jni.currentActivity.equals(activity)) {
            Jni.currentActivity = null;
            Ugi.getSingleton().currentActivityChanged();
        }
    }

    static void activityOnDestroy(final Activity activity) {
        // Same identity rule as activityOnPause, so destroying a background activity leaves the
        // current one in place.
        if ((Jni.currentActivity != null) && Jni.currentActivity.equals(activity)) {
            Jni.currentActivity = null;
            Ugi.getSingleton().currentActivityChanged();
        }
    }

    /**
     * Compares by reference and ignores activities that are not current. Turning handling off
     * hands orientation back to the sensor. Turning it on reapplies the jack-based lock.
     */
    static void activityUpdateHandleScreenRotation(final Activity activity, final boolean handleRotation, final boolean allowRotationOnTablet) {
        if (activity == Jni.currentActivity) {
            Jni.currentHandleRotation = handleRotation;
            Jni.currentAllowRotationOnTablet = allowRotationOnTablet;

            if (handleRotation) {
                setRotation(activity);
            }
            else {
                Jni.currentActivity.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }
    }

    //
    // Byte Protocol Callbacks
    //
    static void byteProtocolInitCallback() {
        // Each byteProtocol...Callback here forwards its arguments and result unchanged to
        // Ugi.byteProtocolHandler, which therefore has to be set whenever one of them is called.
        Ugi.byteProtocolHandler.init();
    }

    static void byteProtocolExitCallback() {
        Ugi.byteProtocolHandler.exit();
    }

    static void byteProtocolResetCallback(final boolean toBinary) {
        Ugi.byteProtocolHandler.reset(toBinary);
    }

    static void byteProtocolOpenCallback() {
        Ugi.byteProtocolHandler.open();
    }

    static void byteProtocolReopenCallback() {
        Ugi.byteProtocolHandler.reopen();
    }

    static void byteProtocolCloseCallback() {
        Ugi.byteProtocolHandler.close();
    }

    static int byteProtocolGetProtocolDelayMSCallback() {
        return Ugi.byteProtocolHandler.getProtocolDelayMS();
    }

    static String byteProtocolGetConnectionDescCallback() {
        return Ugi.byteProtocolHandler.getConnectionDesc();
    }

    static void byteProtocolSendCallback(final byte[] data) {
        Ugi.byteProtocolHandler.send(data);
    }

    static void byteProtocolAbortSendCallback() {
        Ugi.byteProtocolHandler.abortSend();
    }

    static boolean byteProtocolIsSendingCallback() {
        return Ugi.byteProtocolHandler.isSending();
    }

    static int byteProtocolGetMSForBytesCallback(final int numBytes) {
        return Ugi.byteProtocolHandler.getMSForBytes(numBytes);
    }

    static long byteProtocolGetTimeFinishedSendingCallback() {
        return Ugi.byteProtocolHandler.getTimeFinishedSending();
    }

    static long byteProtocolGetTimeStartedReceivingCallback() {
        return Ugi.byteProtocolHandler.getTimeStartedReceiving();
    }
    
    static void byteProtocolSetSubsequentReadTimeoutCallback(final boolean set) {
        Ugi.byteProtocolHandler.setSubsequentReadTimeout(set);
    }
    
    static void CallByteProtocolInit() {
        // Tells native code whether an external byte-protocol handler is installed and whether
        // audio is preferred. Both values are sampled at this moment, so Ugi.byteProtocolHandler
        // must be set before the call.
        Jni.ByteProtocolInit(Ugi.byteProtocolHandler != null, Ugi.enableAudioProtocol);
    }

    /**
     * State changes are sent to the main thread. setConnectedOnce is called when the audio handler
     * reaches CONNECTED.
     */
    static void connectionStateCallback(final int connectionState) {
        // The native code is mapped on the calling thread, and only the Ugi notification is
        // posted.
        final Ugi.ConnectionStates connectionStateEnum = connectionStateInternalToExternal(connectionState);

        Util.runOnMainThread(new Runnable() {
            public void run() {
                ugi.jniConnectionStateChanged(connectionStateEnum);
            }});

        // The connected-once mark is written immediately on the calling thread, before the posted
        // state change runs on the main thread.
        if (connectionStateEnum == Ugi.ConnectionStates.CONNECTED && Jni.ByteProtocolIsAudioHandler()) {
            DeviceInfo.setConnectedOnce();
        }
    }

    /**
     * Raw connection codes 0 to 3. Every other raw value counts as connected.
     */
    private final static int RAW_CONNECTION_STATE_NOT_CONNECTED = 0;
    private final static int RAW_CONNECTION_STATE_HANDSHAKING = 1;
    private final static int RAW_CONNECTION_STATE_CONNECTING = 2;
    private final static int RAW_CONNECTION_STATE_INCOMPATIBLE_READER = 3;

    /**
     * Example: raw 1 or 2 gives CONNECTING, 3 gives INCOMPATIBLE_READER, 0 gives NOT_CONNECTED,
     * and a value such as 7 gives CONNECTED.
     */
    private static Ugi.ConnectionStates connectionStateInternalToExternal(final int connectionState) {
        switch (connectionState) {
            case RAW_CONNECTION_STATE_HANDSHAKING:
            case RAW_CONNECTION_STATE_CONNECTING:
                return Ugi.ConnectionStates.CONNECTING;
            case RAW_CONNECTION_STATE_INCOMPATIBLE_READER:
                return Ugi.ConnectionStates.INCOMPATIBLE_READER;
            case RAW_CONNECTION_STATE_NOT_CONNECTED:
                return Ugi.ConnectionStates.NOT_CONNECTED;
            default:
                return Ugi.ConnectionStates.CONNECTED;
        }
    }

    //
    // Inventory Configuration
    //
    enum RfidLimitsFields {
        MIN_POWER,
        MAX_POWER,
        MIN_Q,
        MAX_Q,
        MAX_ROUNDS_WITH_NO_FINDS_TO_TOGGLE_AB,
        MAX_MEMORY_BANK_BYTES;
    };

    /**
     * Builds a configuration from the native defaults for one inventory type. The array holds one
     * double per field at a fixed slot: integer fields are truncated by the cast and boolean
     * fields mean nonzero. The select mask bit count sits in slot 30 and its bytes are read one
     * per slot starting at slot 47, rounding up. For example, 12 bits read slots 47 and 48. A bit
     * count of 0 leaves the mask null.
     */
    static UgiRfidConfiguration rfidConfigurationFromInventoryType(final int inventoryType) {
        final double[] nativeArray = RfidConfigurationGetInventoryDefaults(inventoryType);
        final UgiRfidConfiguration result = new UgiRfidConfiguration();

        result.selectMaskBitLength = (int)nativeArray[30/*NUM_SELECT_MASK_BITS*/];
        result.selectMask = null;

        if (result.selectMaskBitLength > 0) {
            result.selectMask = new byte[(result.selectMaskBitLength + 7) / 8];

            for (int i = 0; i < ((result.selectMaskBitLength + 7) / 8); i++) {
                result.selectMask[i] = (byte)nativeArray[47 /*SELECT_MASK*/ + i];
            }
        }

        result.initialPowerLevel = nativeArray[0/*INITIAL_POWER*/];
        result.minPowerLevel = nativeArray[1/*MIN_POWER*/];
        result.maxPowerLevel = nativeArray[2/*MAX_POWER*/];

        result.initialQValue = (int)nativeArray[3/*INITIAL_Q*/];
        result.minQValue = (int)nativeArray[4/*MIN_Q*/];
        result.maxQValue = (int)nativeArray[5/*MAX_Q*/];

        result.session = (int)nativeArray[6/*SESSION*/];

        result.roundsWithNoFindsToToggleAB = (int)nativeArray[7/*ROUNDSWITHNOFINDSTOTOGGLEAB*/];
        result.sensitivity = (int)nativeArray[8/*SENSITIVITY*/];

        result.powerLevelWrite = nativeArray[9/*POWER_WRITE*/];
        result.sensitivityWrite = (int)nativeArray[10/*SENSITIVITY_WRITE*/];
        result.setListenBeforeTalk = (nativeArray[11/*SET_LISTEN_BEFORE_TALK*/] != 0.0);
        result.listenBeforeTalk = (nativeArray[12/*LISTEN_BEFORE_TALK*/] != 0.0);

        result.maxRoundsPerSecond = (int)nativeArray[13/*MAXROUNDSPERSECOND*/];

        result.minTidBytes = (int)nativeArray[14/*TIDMINBYTES*/];
        result.maxTidBytes = (int)nativeArray[15/*TIDMAXBYTES*/];
        result.minUserBytes = (int)nativeArray[16/*USERMINBYTES*/];
        result.maxUserBytes = (int)nativeArray[17/*USERMAXBYTES*/];
        result.minReservedBytes = (int)nativeArray[18/*RESERVEDMINBYTES*/];
        result.maxReservedBytes = (int)nativeArray[19/*RESERVEDMAXBYTES*/];

        result.continual = (nativeArray[20/*CONTINUAL*/] != 0.0);
        result.reportRssi = (nativeArray[21/*REPORTRSSI*/] != 0.0);
        result.detailedPerReadData = (nativeArray[22/*DETAILEDPERREADDATA*/] != 0.0);
        result.reportSubsequentFinds = (nativeArray[23/*CANREPORTSUBSEQUENTFINDS*/] != 0.0);
        result.forceTari25 = (nativeArray[24/*FORCETARI25*/] != 0.0);
        result.delayAfterSelect = (nativeArray[25/*DELAYAFTERSELECT*/] != 0.0);
        result.soundType = UgiRfidConfiguration.SoundTypes.fromInt((int)nativeArray[26/*SOUNDTYPE*/]);
        result.volume = nativeArray[27/*VOLUME_RFID*/];
        result.historyIntervalMSec = (int)nativeArray[28/*HISTORYINTERVALMSEC*/];
        result.historyDepth = (int)nativeArray[29/*HISTORYDEPTH*/];
        result.selectOffset = ((int)nativeArray[31/*SELECT_OFFSET*/]);
        // Enum fields are picked by position in values(). A slot value outside the enum's range
        // throws ArrayIndexOutOfBoundsException.
        result.selectBank = UgiRfidConfiguration.MemoryBank.values()[(int)nativeArray[32/*SELECT_BANK*/]];
        result.detailedPerReadNumReads = ((int)nativeArray[33/*DETAILEDPERREADNUMREADS*/]);
        result.detailedPerReadMemoryBank1 = UgiRfidConfiguration.MemoryBank.values()[(int)nativeArray[34/*DETAILEDPERREADMEMORYBANK1*/]];
        result.detailedPerReadWordOffset1 = ((int)nativeArray[35/*DETAILEDPERREADWORDOFFSET1*/]);
        result.detailedPerReadMemoryBank2 = UgiRfidConfiguration.MemoryBank.values()[(int)nativeArray[36/*DETAILEDPERREADMEMORYBANK2*/]];
        result.detailedPerReadWordOffset2 = ((int)nativeArray[37/*DETAILEDPERREADWORDOFFSET2*/]);
        result.singleFindMode = (nativeArray[38/*SINGLEFINDMODE*/] != 0.0);
        result.singleFindContinueInventory = (nativeArray[39/*SINGLEFINDCONTINUEINVENTORY*/] != 0.0);
        result.singleFindRampPowerMode = UgiRfidConfiguration.SingleFindRampPowerModes.fromInt((int)nativeArray[40/*SINGLEFINDRAMPPOWERMODE*/]);
        result.hf = (nativeArray[41/*HF*/] != 0.0);
        result.hfInventoryISO15693 = (nativeArray[42/*HFINVENTORYISO15693*/] != 0.0);
        result.hfInventoryISO14443A = (nativeArray[43/*HFINVENTORYISO14443A*/] != 0.0);
        result.hfInventoryTopaz = (nativeArray[44/*HFINVENTORYTOPAZ*/] != 0.0);
        result.hfInventoryFelica = (nativeArray[45/*HFINVENTORYFELICA*/] != 0.0);
        // Like the other flags, any nonzero slot means true.
        result.hfIso15693use16slots = (nativeArray[46/*HFINVENTORYISO15693USE16SLOTS*/] == 0.0) ? false : true;

        return result;
    }

    /**
     * Flattens a configuration into the slot layout passed to native code. Slots 0 to 46 match
     * those read by rfidConfigurationFromInventoryType. The mask length in bits is chosen first:
     * no mask gives 0, a selectMaskBitLength of 0 uses every byte, and more than 96 bits is cut to
     * 96 with a warning. Example: a 3-byte mask with length 20 gives maskSize 20, 3 bytes and 51
     * slots; a 20-byte mask with length 0 gives 160 bits, cut to 96, 12 bytes and 60 slots.
     */
    private static double[] rfidConfigurationToArray(final UgiRfidConfiguration config) {
        final boolean hasSelectMask = (config.selectMask != null);
        int maskSize = 96;
        
        if (hasSelectMask) {
            int selectMaskBitLength;
            
            if (config.selectMaskBitLength > 0) {
                selectMaskBitLength = config.selectMaskBitLength;
            }
            else {
                selectMaskBitLength = config.selectMask.length * 8;
            }
            
            if (selectMaskBitLength > maskSize) {
                Ugi.log("WARNING: Truncating select mask from " + selectMaskBitLength + " to " + maskSize);
            }
            else {
                maskSize = selectMaskBitLength;
            }
        }
        else {
            maskSize = 0;
        }
        
        // Rounds up to whole bytes, so 20 bits need 3 bytes.
        final int maskBytes = (maskSize + 7) / 8;
        final double[] nativeArray = new double[48 + maskBytes];

        // Slot 47 holds a has-mask flag, and the mask bytes follow from slot 48.
        nativeArray[47/*SELECT_MASK*/] = (hasSelectMask ? 1.0 : 0.0);
        
        if (config.selectMask != null) {
            for (int i = 0; i < maskBytes; i++) {
                // Each byte widens with its sign, so 0xFF is stored as -1.0.
                nativeArray[48 + i] = config.selectMask[i];
            }
        }
        
        nativeArray[0/*INITIAL_POWER*/] = config.initialPowerLevel;
        nativeArray[1/*MIN_POWER*/] = config.minPowerLevel;
        nativeArray[2/*MAX_POWER*/] = config.maxPowerLevel;
        nativeArray[3/*INITIAL_Q*/] = config.initialQValue;
        nativeArray[4/*MIN_Q*/] = config.minQValue;
        nativeArray[5/*MAX_Q*/] = config.maxQValue;
        nativeArray[6/*SESSION*/] = config.session;
        nativeArray[7/*ROUNDSWITHNOFINDSTOTOGGLEAB*/] = config.roundsWithNoFindsToToggleAB;
        nativeArray[8/*SENSITIVITY*/] = config.sensitivity;
        nativeArray[9/*POWER_WRITE*/] = config.powerLevelWrite;
        nativeArray[10/*SENSITIVITY_WRITE*/] = config.sensitivityWrite;
        nativeArray[11/*SET_LISTEN_BEFORE_TALK*/] = (config.setListenBeforeTalk ? 1.0 : 0.0);
        nativeArray[12/*LISTEN_BEFORE_TALK*/] = (config.listenBeforeTalk ? 1.0 : 0.0);
        nativeArray[13/*MAXROUNDSPERSECOND*/] = config.maxRoundsPerSecond;
        nativeArray[14/*TIDMINBYTES*/] = config.minTidBytes;
        nativeArray[15/*TIDMAXBYTES*/] = config.maxTidBytes;
        nativeArray[16/*USERMINBYTES*/] = config.minUserBytes;
        nativeArray[17/*USERMAXBYTES*/] = config.maxUserBytes;
        nativeArray[18/*RESERVEDMINBYTES*/] = config.minReservedBytes;
        nativeArray[19/*RESERVEDMAXBYTES*/] = config.maxReservedBytes;
        nativeArray[20/*CONTINUAL*/] = (config.continual ? 1.0 : 0.0);
        nativeArray[21/*REPORTRSSI*/] = (config.reportRssi ? 1.0 : 0.0);
        nativeArray[22/*DETAILEDPERREADDATA*/] = (config.detailedPerReadData ? 1.0 : 0.0);
        nativeArray[23/*CANREPORTSUBSEQUENTFINDS*/] = (config.reportSubsequentFinds ? 1.0 : 0.0);
        nativeArray[24/*FORCETARI25*/] = (config.forceTari25 ? 1.0 : 0.0);
        nativeArray[25/*DELAYAFTERSELECT*/] = (config.delayAfterSelect ? 1.0 : 0.0);
        nativeArray[26/*SOUNDTYPE*/] = config.soundType.value;
        nativeArray[27/*VOLUME*/] = config.volume;
        nativeArray[28/*HISTORYINTERVALMSEC*/] = config.historyIntervalMSec;
        nativeArray[29/*HISTORYDEPTH*/] = config.historyDepth;
        // Stores the possibly truncated bit count, not config.selectMaskBitLength as given.
        nativeArray[30/*NUM_SELECT_MASK_BITS*/] = maskSize;
        nativeArray[31/*SELECT_OFFSET*/] = config.selectOffset;
        // Enum fields are written as their internal codes.
        nativeArray[32/*SELECT_BANK*/] = config.selectBank.getInternalCode();
        nativeArray[33/*DETAILEDPERREADNUMREADS*/] = config.detailedPerReadNumReads;
        nativeArray[34/*DETAILEDPERREADMEMORYBANK1*/] = config.detailedPerReadMemoryBank1.getInternalCode();
        nativeArray[35/*DETAILEDPERREADWORDOFFSET1*/] = config.detailedPerReadWordOffset1;
        nativeArray[36/*DETAILEDPERREADMEMORYBANK2*/] = config.detailedPerReadMemoryBank2.getInternalCode();
        nativeArray[37/*DETAILEDPERREADWORDOFFSET2*/] = config.detailedPerReadWordOffset2;
        nativeArray[38/*SINGLEFINDMODE*/] = (config.singleFindMode ? 1.0 : 0.0);
        nativeArray[39/*SINGLEFINDCONTINUEINVENTORY*/] = (config.singleFindContinueInventory ? 1.0 : 0.0);
        nativeArray[40/*SINGLEFINDRAMPPOWERMODE*/] = config.singleFindRampPowerMode.getInternalCode();
        nativeArray[41/*HF*/] = (config.hf ? 1.0 : 0.0);
        nativeArray[42/*HFINVENTORYISO15693*/] = (config.hfInventoryISO15693 ? 1.0 : 0.0);
        nativeArray[43/*HFINVENTORYISO14443A*/] = (config.hfInventoryISO14443A ? 1.0 : 0.0);
        nativeArray[44/*HFINVENTORYTOPAZ*/] = (config.hfInventoryTopaz ? 1.0 : 0.0);
        nativeArray[45/*HFINVENTORYFELICA*/] = (config.hfInventoryFelica ? 1.0 : 0.0);
        nativeArray[46/*HFINVENTORYISO15693USE16SLOTS*/] = (config.hfIso15693use16slots ? 1.0 : 0.0);

        return nativeArray;
    }

    static double[] rfidConfigurationgetLimits() {
        // Hands back the native limits array unchanged. Its slots are not unpacked here.
        return Jni.RfidConfigurationGetInventoryLimits();
    }

    static void beforeAutoConfigAfterConnect() {
        // Clearing the flag opens a fresh window: a headset plug event between now and the volume
        // completion makes the native callback abort.
        Jni.abortBeforeAutoConfigAfterConnect = false;
        
        // Native code calls this from its own thread; the message is an alert and the volume
        // state is kept on the main thread, so the rest runs there.
        Util.runOnMainThread(new Runnable() {
            public void run() {
                final DeviceInfo di = DeviceInfo.getDeviceInfoAfterLoaded();

                // The configured user message is shown only if no connection has ever been marked.
                // The flow continues only after the delegate runs the continuation it was given.
                if (!DeviceInfo.getConnectedOnce() && (di != null) && (di.configuration.getUserMessage() != null)) {
                    Jni.ugi.getConfigurationDelegate().showUserMessageBeforeFirstConnect(di.configuration.getUserMessage(), new Runnable() {
                        public void run() {
                            Jni.beforeAutoConfigAfterConnect2();
                        }});
                }
                else {
                    Jni.beforeAutoConfigAfterConnect2();
                }
            }});
    }

    static void beforeAutoConfigAfterConnect2() {
        // Native code is not answered until the volume step has finished. The abort flag is read
        // when that completion runs, not when it is queued.
        Jni.waitForVolumeSetSuccessfully(new Runnable() {
            public void run() {
                Jni.BeforeAutoConfigAfterConnectCallback(Jni.abortBeforeAutoConfigAfterConnect);
            }});
    }

    /**
     * Cleared at the start of beforeAutoConfigAfterConnect, raised by any headset plug event, and
     * read when the auto-config answer goes back to native code.
     */
    private static boolean abortBeforeAutoConfigAfterConnect;

    /**
     * Slots 0 to 7 are fixed parameters and slot 8 is the filter length; the filter taps follow
     * from slot 9. Example: a length of 3 reads slots 9, 10 and 11 into the filter; a length of 0
     * sets no filter.
     */
    private static AudioConnectionParams audioConnectionParamsFromArray(final double[] nativeArray) {
        final AudioConnectionParams result = new AudioConnectionParams();

        result.setSamplesPerBit((int)(nativeArray[0]));
        result.setSampleRate((int)(nativeArray[1]));
        result.setSendNonSymmetric((nativeArray[2] != 0.0));
        result.setDefeatMicFilteringThreshhold(nativeArray[3]);
        result.debugSetNumInputBuffers((int)(nativeArray[4]));
        result.debugSetInputBufferSize((int)(nativeArray[5]));
        result.debugSetNumOutputBuffers((int)(nativeArray[6]));
        result.debugSetOutputBufferSize((int)(nativeArray[7]));

        if (nativeArray[8] == 0.0) {
            result.setSampleFilter(null);
        }
        else {
            final int[] sampleFilter = new int[(int)(nativeArray[8])];

            for (int i = 0; i < sampleFilter.length; i++) {
                sampleFilter[i] = (int)(nativeArray[9 + i]);
            }

            result.setSampleFilter(sampleFilter);
        }

        return result;
    }

    interface OpenConnectionConfigurationProgressCompletion {
        public void exec(boolean isPluggedIn, AudioConnectionParams configuration, int configurationNum, int progress, int total);
    }

    interface OpenConnectionConfigurationCompletion {
        public void exec(boolean success, AudioConnectionParams configuration, int timeSeconds);
    }

    /**
     * The context object handed to native code with the open command. Both open-connection
     * callbacks cast their core argument back to it.
     */
    private static class OpenConnectionInfo {
        OpenConnectionConfigurationProgressCompletion progressCompletion;
        OpenConnectionConfigurationCompletion configurationCompletion;
    }

    /**
     * The parameters are unpacked on the calling thread, and progress is posted to the main thread
     * only when a progress completion was supplied.
     */
    static void openConnectionProgressCallback(final boolean isPluggedIn, final double[] nativeArrayOfAudioConnectionParams, final int configurationNum, final int progress, final int total, final Object core) {
        final AudioConnectionParams configuration = audioConnectionParamsFromArray(nativeArrayOfAudioConnectionParams);
        final OpenConnectionInfo info = (OpenConnectionInfo)core;

        if (info.progressCompletion != null) {
            Util.runOnMainThread(new Runnable() {
                public void run() {
                    info.progressCompletion.exec(isPluggedIn, configuration, configurationNum, progress, total);
                }});
        }
    }

    static void openConnectionCallback(final boolean success, final double[] nativeArrayOfAudioConnectionParams, final int elapsedSeconds, final Object core) {
        // The result and parameters reach the completion on the main thread. Nothing is posted
        // when no configuration completion is present.
        final AudioConnectionParams configuration = audioConnectionParamsFromArray(nativeArrayOfAudioConnectionParams);
        final OpenConnectionInfo info = (OpenConnectionInfo)core;

        if (info.configurationCompletion != null) {
            Util.runOnMainThread(new Runnable() {
                public void run() {
                    info.configurationCompletion.exec(success, configuration, elapsedSeconds);
                }});
        }
    }

    /**
     * A context is built only when a configuration completion is given; otherwise null goes to
     * native code. A null initial guess sends zeros, false, a null filter and a length of 0 for
     * every parameter.
     */
    static void CallCommandOpenConnection(final boolean supportAutoConnect, final AudioConnectionParams initialGuessAudioConnectionParams, final OpenConnectionConfigurationProgressCompletion progressCompletion, final OpenConnectionConfigurationCompletion configurationCompletion) {
        OpenConnectionInfo core = null;

        if (configurationCompletion != null) {
            core = new OpenConnectionInfo();
            core.progressCompletion = progressCompletion;
            core.configurationCompletion = configurationCompletion;
        }

        // The filter is fetched once, so the array and the length sent with it always agree.
        final int[] sampleFilter = ((initialGuessAudioConnectionParams != null) ? initialGuessAudioConnectionParams.getSampleFilter() : null);

        Jni.CommandOpenConnection(
            supportAutoConnect,
            (initialGuessAudioConnectionParams != null) ? initialGuessAudioConnectionParams.getSamplesPerBit() : 0,
            (initialGuessAudioConnectionParams != null) ? initialGuessAudioConnectionParams.getSampleRate() : 0,
            sampleFilter,
            (sampleFilter != null) ? sampleFilter.length : 0,
            ((initialGuessAudioConnectionParams != null) ? (initialGuessAudioConnectionParams.getSendNonSymmetric()) : false),
            ((initialGuessAudioConnectionParams != null) ? (initialGuessAudioConnectionParams.getDefeatMicFilteringThreshhold()) : 0.0),
            ((initialGuessAudioConnectionParams != null) ? (initialGuessAudioConnectionParams.getNumInputBuffers()) : 0),
            ((initialGuessAudioConnectionParams != null) ? (initialGuessAudioConnectionParams.getInputBufferSize()) : 0),
            ((initialGuessAudioConnectionParams != null) ? (initialGuessAudioConnectionParams.getNumOutputBuffers()) : 0),
            ((initialGuessAudioConnectionParams != null) ? (initialGuessAudioConnectionParams.getOutputBufferSize()) : 0),
            core
        );
    }

    /**
     * The context object for a connection test. The test callbacks cast their core argument back
     * to it.
     */
    private static class TestConnectionInfo {
        Ugi.TestConnectionProgressCompletion progressCompletion;
        Ugi.TestConnectionCompletion completion;
    }

    static void testConnectionProgressCallback(final int state, final int count, final int countsPerState, final Object core) {
        final TestConnectionInfo info = (TestConnectionInfo)core;

        if (info.progressCompletion != null) {
            Util.runOnMainThread(new Runnable() {
                public void run() {
                    info.progressCompletion.exec(state, count, countsPerState);
                }});
        }
    }

    static void testConnectionCallback(final int nativeTestConnectionResult, final int count, final int countsPerState, final Object core) {
        // The native result indexes TABLE directly, so native result numbers have to follow
        // TABLE's order.
        final Ugi.TestConnectionResults result = Ugi.TestConnectionResults.TABLE[nativeTestConnectionResult];
        final TestConnectionInfo info = (TestConnectionInfo)core;

        if (info.completion != null) {
            Util.runOnMainThread(new Runnable() {
                public void run() {
                    info.completion.exec(result, count, countsPerState);
                }});
        }
    }

    /**
     * audioConnectionParams must not be null, because every field is read from it. The context
     * object carries both completions to the callbacks.
     */
    static void CallCommandTestConnection(final AudioConnectionParams audioConnectionParams, final int audioConnectionTestType, final Ugi.TestConnectionProgressCompletion progressCompletion, final Ugi.TestConnectionCompletion completion) {
        final TestConnectionInfo info = new TestConnectionInfo();
        info.progressCompletion = progressCompletion;
        info.completion = completion;

        Jni.CommandTestConnection(
            audioConnectionParams.getSamplesPerBit(),
            audioConnectionParams.getSampleRate(),
            audioConnectionParams.getSampleFilter(),
            (audioConnectionParams.getSampleFilter() != null) ? audioConnectionParams.getSampleFilter().length : 0,
            audioConnectionParams.getSendNonSymmetric(),
            audioConnectionParams.getDefeatMicFilteringThreshhold(),
            audioConnectionParams.getNumInputBuffers(),
            audioConnectionParams.getInputBufferSize(),
            audioConnectionParams.getNumOutputBuffers(),
            audioConnectionParams.getOutputBufferSize(),
            audioConnectionTestType,
            info
        );
    }

    /**
     * The context object for an echo test, cast back by both echo-test callbacks.
     */
    private static class EchoTestInfo {
        Ugi.EchoTestStatusCompletion statusCompletion;
        Ugi.EchoTestCompletion completion;
    }

    static void echoTestStatusCallback(final String status, final Object core) {
        // Status text is posted to the main thread. The status completion is called without a null
        // check, so callers have to supply one.
        final EchoTestInfo info = (EchoTestInfo)core;
        
        Util.runOnMainThread(new Runnable() {
            public void run() {
                info.statusCompletion.exec(status);
            }});
    }

    static void echoTestCallback(final boolean completed, final Object core) {
        // The final result is posted to the main thread. As with status, the completion is called
        // without a null check.
        final EchoTestInfo info = (EchoTestInfo)core;
        
        Util.runOnMainThread(new Runnable() {
            public void run() {
                info.completion.exec(completed);
            }});
    }

    /**
     * The native echo test runs on a background thread, so the caller's thread is not held while
     * it runs.
     */
    static void CallCommandEchoTest(final double startProbability, final double finishProbability, final int maxPacketDataSize, final Ugi.EchoTestStatusCompletion statusCompletion, final Ugi.EchoTestCompletion completion) {
        final EchoTestInfo info = new EchoTestInfo();

        info.statusCompletion = statusCompletion;
        info.completion = completion;

        Util.runInBackground(new Runnable() {
            public void run() {
                Jni.CommandEchoTest(startProbability, finishProbability, maxPacketDataSize, info);
            }});
    }

    /**
     * The slots hold the fields in the order the setter sends them.
     */
    static Ugi.GeigerCounterSound getGeigerCounterSound() {
        // A null array means no sound is available and gives null. Values arrive as doubles and
        // are truncated, so a click rate of 2.7 becomes 2.
        final double[] nativeArray = CommandGetGeigerCounterSound();

        if (nativeArray == null) {
            return null;
        }
        
        final Ugi.GeigerCounterSound result = new Ugi.GeigerCounterSound();

        result.frequency = (int)nativeArray[0];
        result.durationMsec = (int)nativeArray[1];
        result.clickRate = (int)nativeArray[2];
        result.maxClicksPerSecond = (int)nativeArray[3];
        result.historyDepthMsec = (int)nativeArray[4];

        return result;
    }

    static void setGeigerCounterSound(final Ugi.GeigerCounterSound geigerCounterSound) {
        // Sends the five fields in the same order getGeigerCounterSound reads them back.
        Jni.CommandSetGeigerCounterSound(geigerCounterSound.frequency, geigerCounterSound.durationMsec, geigerCounterSound.clickRate, geigerCounterSound.maxClicksPerSecond, geigerCounterSound.historyDepthMsec);
    }

    /**
     * Reads frequency and duration pairs. Example: 6 ints give 3 tones, and with 5 ints the last
     * int is ignored and 2 tones are built.
     */
    private static Ugi.SpeakerTone[] getSoundCommon(final int[] nativeArray) {
        final Ugi.SpeakerTone[] result = new Ugi.SpeakerTone[nativeArray.length / 2];

        for (int i = 0; i < result.length; i++) {
            result[i] = new Ugi.SpeakerTone(nativeArray[2 * i], nativeArray[2 * i + 1]);
        }

        return result;
    }

    /**
     * Writes each tone as a frequency and duration pair and appends a 0,0 pair after the last one.
     * Example: 2 tones give [f0, d0, f1, d1, 0, 0]; an empty array gives [0, 0].
     */
    private static int[] setSoundCommon(final Ugi.SpeakerTone[] sound) {
        final int[] nativeArray = new int[2 * (sound.length + 1)];

        for (int i = 0; i < sound.length; i++) {
            nativeArray[2 * i] = sound[i].getFrequency(); 
            nativeArray[2 * i + 1] = sound[i].getDurationMsec(); 
        }

        nativeArray[2 * sound.length] = 0;
        nativeArray[2 * sound.length + 1] = 0;

        return nativeArray;
    }

    static Ugi.SpeakerTone[] getFoundItemSound() {
        return Jni.getSoundCommon(CommandGetFoundItemSound());
    }

    static void setFoundItemSound(final Ugi.SpeakerTone[] sound) {
        Jni.CommandSetFoundItemSound(Jni.setSoundCommon(sound));
    }

    static Ugi.SpeakerTone[] getFoundLastItemSound() {
        return Jni.getSoundCommon(CommandGetFoundLastItemSound());
    }

    static void setFoundLastItemSound(final Ugi.SpeakerTone[] sound) {
        Jni.CommandSetFoundLastItemSound(Jni.setSoundCommon(sound));
    }

    /**
     * Packs a region as 11 header ints followed by its frequencies, with slot 10 holding the
     * frequency count and booleans stored as 1 or 0. Example: 3 frequencies give 14 ints, with the
     * frequencies in slots 11 to 13.
     */
    private static int[] getRegionValues(final Ugi.RegionEntry region) {
        final int[] nativeArray = new int[11 + region.frequencies.length];
        nativeArray[0] = region.region;
        nativeArray[1] = region.revisionNumber;
        nativeArray[2] = region.frequencyBand;
        nativeArray[3] = region.maxTimePerFrequency;
        nativeArray[4] = region.minMsPerInventoryRound;
        nativeArray[5] = (region.listenBeforeTalkDefault ? 1 : 0);
        nativeArray[6] = (region.listenBeforeTalkAllowOverride ? 1 : 0);
        nativeArray[7] = region.listenBeforeTalkMS;
        nativeArray[8] = region.listenBeforeTalkThreshhold;
        nativeArray[9] = region.maxPower;
        nativeArray[10] = region.frequencies.length;

        System.arraycopy(region.frequencies, 0, nativeArray, 11, region.frequencies.length);

        return nativeArray;
    }

    /**
     * The native region change runs in the background, and its result is handled by setRegion2.
     */
    static void setRegionByName(final Ugi ugi, final String name, final Ugi.SetRegionCompletion completion) {
        Util.runInBackground(new Runnable() {
            public void run() {
                Jni.setRegion2(ugi, Jni.CommandSetRegionByName(name), completion);
            }});
    }

    /**
     * Runs on the main thread. A failed set reports false. A successful set tunes the antenna, and
     * only a successful tuning goes on to mark the region as chosen by the user, whose result
     * becomes the completion value.
     */
    static void setRegion2(final Ugi ugi, final boolean setRegionSuccess, final Ugi.SetRegionCompletion completion) {
        Util.runOnMainThread(new Runnable() {
            public void run() {
                if (!setRegionSuccess) {
                    completion.exec(false);
                } else {
                    ugi.tuneAntenna(new Ugi.TuneAntennaOneFrequencyTunedCompletion() {
                            // Returning false means tuning is never asked to cancel midway.
                            public boolean exec (final int frequency, final int reflectedPower, final int frequenciesTuned, final int totalFrequencies){ return false; }
                        }, new Ugi.TuneAntennaCompletion() {
                            public void exec(final boolean success) {
                                if (!success) {
                                    completion.exec(false);
                                }
                                else {
                                    // mark the region as set by the user off the UI thread, then report the result on the main thread
                                    Util.runInBackground(new Runnable() {
                                        public void run() {
                                            // The provisioning result, not the tuning result, is
                                            // what the caller finally receives.
                                            final boolean markedAsUserSet = CommandProvisionSetUserHasSetRegion(true);
                                        
                                            Util.runOnMainThread(new Runnable() {
                                                public void run() {
                                                    completion.exec(markedAsUserSet);
                                                }});
                                        }});
                                }
                            }
                        });
                }
            }});
    }

    /**
     * Same flow as setRegionByName, but the region is sent as a packed value array.
     */
    static void setRegion(final Ugi ugi, final Ugi.RegionEntry region, final Ugi.SetRegionCompletion completion) {
        Util.runInBackground(new Runnable() {
            public void run() {
                Jni.setRegion2(ugi, Jni.CommandSetRegion(Jni.getRegionValues(region)), completion);
            }});
    }

    static boolean validateRegionEntry(final Ugi.RegionEntry region) {
        // Checks the region synchronously on the calling thread with the same packing used for
        // setRegion.
        return Jni.ValidateRegionEntry(getRegionValues(region), region.name);
    }

    /**
     * The reverse of getRegionValues: slot 10 sizes the frequency array, and the frequencies are
     * copied from slot 11.
     */
    static Ugi.RegionEntry getRegionData(final int region) {
        final int[] nativeArray = Jni.RegionGetData(region);
        final Ugi.RegionEntry result = new Ugi.RegionEntry();

        result.region = nativeArray[0];
        result.revisionNumber = nativeArray[1];
        result.frequencyBand = nativeArray[2];
        result.maxTimePerFrequency = nativeArray[3];
        result.minMsPerInventoryRound = nativeArray[4];
        result.listenBeforeTalkDefault = (nativeArray[5] != 0);
        result.listenBeforeTalkAllowOverride = (nativeArray[6] != 0);
        result.listenBeforeTalkMS = nativeArray[7];
        result.listenBeforeTalkThreshhold = nativeArray[8];
        result.maxPower = nativeArray[9];
        result.frequencies = new int[nativeArray[10]];
        System.arraycopy(nativeArray, 11, result.frequencies, 0, result.frequencies.length);

        return result;
    }

    /**
     * Held until commandContinuousTestCompletedCallback runs it once.
     */
    private static Runnable continuousModulationCompletion = null;

    static void startContinuousModulation(final int region, final boolean frequencyHopping, final int frequencyDwellTimeInMs, final double lowFrequencyMHz, final double highFrequencyMHz, final Runnable completion) {
        // The cancel flag is cleared before the test starts, so a stop left over from an earlier
        // run does not end this one.
        Jni.continuousModulationCompletion = completion;
        Jni.continuousTestCancelled = false;
        Jni.CommandContinuousTest(region, frequencyHopping, frequencyDwellTimeInMs, lowFrequencyMHz, highFrequencyMHz);
    }

    static void stopContinuousModulation() {
        // Only raises the flag. The running test reads it through
        // commandContinuousTestPingCallback.
        Jni.continuousTestCancelled = true;
    }

    static boolean commandContinuousTestPingCallback() {
        return continuousTestCancelled;
    }

    static void commandContinuousTestCompletedCallback(final boolean success) {
        // The completion runs on the main thread at most once and is then dropped. The success
        // value is not passed on.
        Util.runOnMainThread(new Runnable() {
            public void run() {
                if (Jni.continuousModulationCompletion != null) {
                    Jni.continuousModulationCompletion.run();
                    Jni.continuousModulationCompletion = null;
                }
            }});
    }

    static long InventoryStart(final int[] antennaIdsAndOrdering, final byte[] preMuxGPO, final boolean muxOnDuringInventory, final UgiRfidConfiguration configuration, final boolean launch, final boolean usingDa4, final UgiInventory inventory) {
        // The configuration is flattened here, and local sound is always requested on a PD67,
        // whatever the configuration says.
        return Jni.InventoryStart(
            antennaIdsAndOrdering, preMuxGPO, muxOnDuringInventory, rfidConfigurationToArray(configuration), launch, usingDa4,
            Ugi.isPD67() || configuration.useLocalSoundIfPossible, inventory);
    }

    static void InventoryRestartAfterTemporarilyStop(final long inventoryHandle, final UgiRfidConfiguration configuration) {
        // A null configuration goes to native code as a null array instead of being flattened.
        Jni.InventoryRestartAfterTemporarilyStop(inventoryHandle, ((configuration != null) ? rfidConfigurationToArray(configuration) : null));
    }

    //
    // Inventory Callbacks
    //
    static void releaseStateCallback(final long batteryCallback, final long callbackHandle, final int numInventoryRounds, final long callbackObjectOpaque, final Object core) {
        // The inventory object is the core passed to InventoryStart.
        final UgiInventory inventory = (UgiInventory)core;

        Util.runOnMainThread(new Runnable() {
            public void run() {
                // Both steps run together on the main thread: the native state is released first,
                // then the inventory clears its data for the given number of rounds.
                Jni.ReleaseStateCallbackCallback(batteryCallback, callbackHandle, callbackObjectOpaque);
                inventory.clearInventoryData(numInventoryRounds);
            }});
    }

    static void historyCallback(final int numTags, final Object core) {
        final UgiInventory inventory = (UgiInventory)core;

        Util.runOnMainThread(new Runnable() {
            public void run() {
                // Posts the history tag count to the inventory on the main thread.
                inventory.inventoryHistoryCallback(numTags);
            }});
    }

    static void stateCallback(final boolean isActive, final int inventoryResult, final boolean temporarilyStopped, final Object core) {
        final UgiInventory inventory = (UgiInventory)core;

        Util.runOnMainThread(new Runnable() {
            public void run() {
                // Passes the active, result and temporarily-stopped flags to the inventory on the
                // main thread, in arrival order.
                inventory.inventoryStateCallback(isActive, inventoryResult, temporarilyStopped);
            }});
    }

    static boolean filterLowLevelCallback(final byte[] rawEpc, final Object core) {
        // Runs on the calling thread without a hop to the main thread, because its boolean answer
        // is returned directly to the caller.
        return ((UgiInventory)core).inventoryFilterLowLevelCallback(rawEpc);
    }
    
    static void tagChangedCallback(final boolean found, final boolean epcHasBeenRead, final int channel, final byte[] rawEpc, final byte[] tid, final byte[] userData, final byte[] rawReservedData, final long firstFoundMSec, final int totalTimesFound, final long mostRecentFoundMSec, final double rssiI, final double rssiQ, final boolean visible, final int[] readHistory, final double[] detailedPerReadData, final int[] hfTagData, final String protocol, final String shortDescription, final String longDescription, final Object core) {
        // Each detailed per-read record spans six doubles.
        final int DETAILED_PER_READ_DATA_LENGTH = 6;
        final UgiInventory.DetailedPerReadData[] detailedPerReadDataStructured;
        
        if (detailedPerReadData == null) {
            detailedPerReadDataStructured = null;
        }
        else {
            // Whole records only: 13 doubles give 2 records and the last double is ignored. The
            // conversion happens on the calling thread before posting.
            detailedPerReadDataStructured = new UgiInventory.DetailedPerReadData[detailedPerReadData.length / DETAILED_PER_READ_DATA_LENGTH];
            
            for (int i = 0; i < detailedPerReadDataStructured.length; i++) {
                // In each record, slot 0 becomes a long, slots 1, 4 and 5 become ints, and slots 2
                // and 3 stay doubles.
                detailedPerReadDataStructured[i] = new UgiInventory.DetailedPerReadData((long)detailedPerReadData[i * DETAILED_PER_READ_DATA_LENGTH + 0], (int)detailedPerReadData[i * DETAILED_PER_READ_DATA_LENGTH + 1],
                                                                                       detailedPerReadData[i * DETAILED_PER_READ_DATA_LENGTH + 2], detailedPerReadData[i * DETAILED_PER_READ_DATA_LENGTH + 3],
                                                                                       (int)detailedPerReadData[i * DETAILED_PER_READ_DATA_LENGTH + 4], (int)detailedPerReadData[i * DETAILED_PER_READ_DATA_LENGTH + 5]);
            }
        }

        final UgiInventory inventory = (UgiInventory)core;

        Util.runOnMainThread(new Runnable() {
            public void run() {
                // Every tag field reaches the inventory unchanged on the main thread, apart from
                // the structured per-read records built above.
                inventory.inventoryTagChangedCallback(found, epcHasBeenRead, channel, rawEpc, tid, userData, rawReservedData, firstFoundMSec, totalTimesFound, mostRecentFoundMSec, rssiI, rssiQ, visible, readHistory, detailedPerReadDataStructured, hfTagData, protocol, shortDescription, longDescription);
            }});
    }

    static void tagProgrammedCallback(final byte[] oldEpc, final byte[] newEpc, final int result, final Object core) {
        final UgiInventory inventory = (UgiInventory)core;

        Util.runOnMainThread(new Runnable() {
            public void run() {
                // Old EPC, new EPC and result code reach the inventory on the main thread.
                inventory.inventoryTagProgrammedCallback(oldEpc, newEpc, result);
            }});
    }
    
    static void tagAccessedCallback(final byte[] rawEpc, final int result, final Object core) {
        final UgiInventory inventory = (UgiInventory)core;

        Util.runOnMainThread(new Runnable() {
            public void run() {
                // Passes the tag's EPC and result code to the inventory on the main thread.
                inventory.inventoryTagAccessedCallback(rawEpc, result);
            }});
    }

    static void tagReadCallback(final byte[] rawEpc, final byte[] data, final int result, final Object core) {
        final UgiInventory inventory = (UgiInventory)core;

        Util.runOnMainThread(new Runnable() {
            public void run() {
                // Passes the EPC, data and result code to the inventory on the main thread.
                inventory.inventoryTagReadCallback(rawEpc, data, result);
            }});
    }

    static void tagCustomCommandCallback(final byte[] rawEpc, final boolean success, final byte[] data, final int result, final Object core) {
        final UgiInventory inventory = (UgiInventory)core;

        Util.runOnMainThread(new Runnable() {
            public void run() {
                // Passes the EPC, success flag, data and result to the inventory on the main
                // thread.
                inventory.inventoryCustomCommandCallback(rawEpc, success, data, result);
            }});
    }

    /**
     * The last requested power levels, kept until changePowerCallback applies them. Only one
     * change is tracked, so a second request before the callback overwrites the first.
     */
    private static double changePower_initialPowerLevel, changePower_minPowerLevel, changePower_maxPowerLevel;
    
    static void CallInventoryChangePower(final long inventoryHandle, final double initialPowerLevel, final double minPowerLevel, final double maxPowerLevel, final Object core) {
        // The levels are stored before the native call, so they are in place by the time the
        // callback reads them.
        changePower_initialPowerLevel = initialPowerLevel;
        changePower_minPowerLevel = minPowerLevel;
        changePower_maxPowerLevel = maxPowerLevel;
        
        InventoryChangePower(inventoryHandle, initialPowerLevel, minPowerLevel, maxPowerLevel, core);
    }

    /**
     * On success, the stored levels are written into the configuration returned by
     * inventory.getRfidConfiguration. On failure, the inventory receives null instead.
     */
    static void changePowerCallback(final boolean success, final Object core) {
        final UgiInventory inventory = (UgiInventory)core;

        Util.runOnMainThread(new Runnable() {
            public void run() {
                UgiRfidConfiguration updatedConfig = null;
                
                if (success) {
                    updatedConfig = inventory.getRfidConfiguration();
                    updatedConfig.initialPowerLevel = changePower_initialPowerLevel;
                    updatedConfig.minPowerLevel = changePower_minPowerLevel;
                    updatedConfig.maxPowerLevel = changePower_maxPowerLevel;
                }

                inventory.inventoryChangePower(updatedConfig);
            }});
    }

    //
    // Battery Information
    //
    static void getBatteryInfoCallback(final int[] batteryInfo, final Object completionObj) {
        // info is null when native code sent no data, and the log then says "failure". This log is
        // gated on bit 0x2000 of the static Ugi.loggingStatus.
        final UgiInventory.GetBatteryInfoCompletion completion = (UgiInventory.GetBatteryInfoCompletion)completionObj;

        Util.runOnMainThread(new Runnable() {
            public void run() {
                Ugi.BatteryInfo info = Jni.batteryInfoFromNative(batteryInfo);

                if ((Ugi.loggingStatus & 0x2000) != 0) {
                    Ugi.log("INVENTORY: get battery: " + ((info != null) ? (info.percentRemaining + "%") : "failure"));
                }
                completion.exec(info);
            }});
    }

    static Ugi.BatteryInfo getBatteryInfo() {
        // Synchronous version that returns the unpacked battery info, or null, on the calling
        // thread.
        return Jni.batteryInfoFromNative(Jni.GetBatteryInfo());
    }

    /**
     * Unpacks ten ints: slots 0 to 6 are flags read as nonzero, slots 7 and 8 are minutes and
     * percent, and slot 9 is divided by 1000. Example: 3712 in slot 9 gives a voltage of 3.712. A
     * null array gives null.
     */
    private static Ugi.BatteryInfo batteryInfoFromNative(final int[] batteryInfo) {
        Ugi.BatteryInfo result = null;

        if (batteryInfo != null) {
            result = new Ugi.BatteryInfo();

            result.canScan = (batteryInfo[0] != 0);
            result.externalPowerIsConnected = (batteryInfo[1] != 0);
            result.isCharging = (batteryInfo[2] != 0);
            result.temperatureAtOrAboveThreshold = (batteryInfo[3] != 0);
            result.temperatureWithin5DegreesOfThreshold = (batteryInfo[4] != 0);
            result.temperatureWithin10DegreesOfThreshold = (batteryInfo[5] != 0);
            result.temperatureWithin20DegreesOfThreshold = (batteryInfo[6] != 0);
            result.minutesRemaining = batteryInfo[7];
            result.percentRemaining = batteryInfo[8];
            result.voltage = batteryInfo[9] / 1000.0;
        }

        return result;
    }

    //
    // Periodic Reporting of Battery/Connection Info
    //
    private static final ArrayList<Ugi.ReportConnectionStateAndBatteryInfoPeriodicallyCallback> reportBatteryInfoCallbacks = new ArrayList<Ugi.ReportConnectionStateAndBatteryInfoPeriodicallyCallback>();
    
    /**
     * The first registration starts native periodic reporting. Every registration, including the
     * first, forces an immediate report. The callback itself is returned as the token for ending
     * it. Duplicates are kept, so registering the same callback twice needs two end calls.
     */
    static Object reportConnectionStateAndBatteryInfoPeriodically(final Ugi.ReportConnectionStateAndBatteryInfoPeriodicallyCallback callback) {
        reportBatteryInfoCallbacks.add(callback);
        
        if ((Ugi.getSingleton().getLoggingStatus() & 0x8000) != 0) {
            Ugi.log("BATTERY: reportConnectionStateAndBatteryInfoPeriodically: count = " + reportBatteryInfoCallbacks.size());
        }
        
        if (reportBatteryInfoCallbacks.size() == 1) {
            BatteryReportInfoPeriodically();
            BatteryForceReportInfoNow();
        }
        else {
            BatteryForceReportInfoNow();
        }
        
        return callback;
    }
    
    /**
     * Removes one matching entry. When the list is empty afterwards, native periodic reporting is
     * stopped, even if the token was not in the list.
     */
    static void endReportConnectionStateAndBatteryInfoPeriodically(final Object opaque) {
        final Ugi.ReportConnectionStateAndBatteryInfoPeriodicallyCallback callback = (Ugi.ReportConnectionStateAndBatteryInfoPeriodicallyCallback)opaque;
        
        reportBatteryInfoCallbacks.remove(callback);
        
        if ((Ugi.getSingleton().getLoggingStatus() & 0x8000) != 0) {
            Ugi.log("BATTERY: endReportConnectionStateAndBatteryInfoPeriodically: count = " + reportBatteryInfoCallbacks.size());
        }
        
        if (reportBatteryInfoCallbacks.size() == 0) {
            Jni.BatteryEndReportInfoPeriodically();
        }
    }

    static void reportBatteryInfoCallback(final int nativeConnectionState, final int nativeOperation, final boolean batteryInformationIsValid, final boolean externalPowerIsConnected, final boolean isCharging, final boolean readerIsIdleAndCouldInitiateAnAction, final boolean canResetContinueIfBusy, final boolean temperatureAtOrAboveThreshold, final boolean temperatureWithin5DegreesOfThreshold, final boolean temperatureWithin10DegreesOfThreshold, final boolean temperatureWithin20DegreesOfThreshold, final int percentRemaining, final String batteryInfoString) {
        // Both native codes are mapped on the calling thread, and every registered callback is
        // then called on the main thread.
        final Ugi.ConnectionStates connectionState = connectionStateInternalToExternal(nativeConnectionState);
        final Ugi.OngoingOperations operation = ongoingOperationInternalToExternal(nativeOperation);
        
        Util.runOnMainThread(new Runnable() {
            public void run() {
                if ((Ugi.getSingleton().getLoggingStatus() & 0x8000) != 0) {
                    Ugi.log("BATTERY: connState=" + connectionState + ", ongoingOp=" + operation + ", batInfoValid=" + batteryInformationIsValid + ", extPowerConn=" + externalPowerIsConnected + ", Charging=" + isCharging + ", canScan=" + readerIsIdleAndCouldInitiateAnAction + ", canGetBatt=" + canResetContinueIfBusy + ", aveBattPerc=" + percentRemaining + ", tempAtOrAbove=" + temperatureAtOrAboveThreshold + ", tempWithin5=" + temperatureWithin5DegreesOfThreshold + ", tempWithin10=" + temperatureWithin10DegreesOfThreshold + ", tempWithin20=" + temperatureWithin20DegreesOfThreshold + " >>> " + batteryInfoString);
                }
                
                // A copy, so a callback may end its own report from exec.
                for (Ugi.ReportConnectionStateAndBatteryInfoPeriodicallyCallback callback : new ArrayList<Ugi.ReportConnectionStateAndBatteryInfoPeriodicallyCallback>(reportBatteryInfoCallbacks)) {
                    callback.exec(connectionState, operation, batteryInformationIsValid, externalPowerIsConnected, isCharging, readerIsIdleAndCouldInitiateAnAction, canResetContinueIfBusy, temperatureAtOrAboveThreshold, temperatureWithin5DegreesOfThreshold, temperatureWithin10DegreesOfThreshold, temperatureWithin20DegreesOfThreshold, percentRemaining, batteryInfoString);
                }
            }});
    }

    /**
     * Example: 0 gives INACTIVE, 1 gives INVENTORY, 2 gives FIRMWARE_UPDATE, and any other value,
     * such as 9, gives OTHER.
     */
    private static Ugi.OngoingOperations ongoingOperationInternalToExternal(final int nativeOperation) {
        switch (nativeOperation) {
            case 0:
                return Ugi.OngoingOperations.INACTIVE;
            case 1:
                return Ugi.OngoingOperations.INVENTORY;
            case 2:
                return Ugi.OngoingOperations.FIRMWARE_UPDATE;
            default:
                return Ugi.OngoingOperations.OTHER;
        }
    }

    //
    // Debugging Functions
    //
    static void debug_setBatteryOrTemperature(final boolean battery, final int percentOrTemperature, final Ugi.DebugBattTempCompletion completion) {
        // The native change runs in the background, and its boolean result is delivered to the
        // completion on the main thread.
        Util.runInBackground(new Runnable() {
            public void run() {
                final boolean ok = Jni.SetBatteryOrTemperature(battery, percentOrTemperature);
                Util.runOnMainThread(new Runnable() {
                    public void run() {
                        completion.exec(ok);
                    }});
            }});
    }

    //
    // Barcode Scanning
    //
    private static double[] barcodeGetParamArray(UgiBarcodeConfiguration params) {
        // Two slots: the volume, then a local-sound flag that is always 1 on a PD67.
        return new double[] {
            params.volume,
            ((Ugi.isPD67() || params.useLocalSoundIfPossible) ? 1.0 : 0.0)
        };
    }
    
    /**
     * Reads the same two slots that barcodeGetParamArray writes.
     */
    static UgiBarcodeConfiguration barcodeConfigurationDefault() {
        UgiBarcodeConfiguration params = new UgiBarcodeConfiguration();
        final double[] paramArray = BarcodeConfigurationGetDefault();

        params.volume = paramArray[0];
        params.useLocalSoundIfPossible = (paramArray[1] != 0.0);
        
        return params;
    }

    private static Ugi.BarcodeScanCompletion barcodeScanCompletion;

    static void BarcodeScan(final UgiBarcodeConfiguration config, final Ugi.BarcodeScanCompletion completion) {
        // One completion is stored for the whole class, so starting a scan replaces the completion
        // of any scan still running.
        Jni.barcodeScanCompletion = completion;
        Util.runInBackground(new Runnable() {
            public void run() {
                Jni.CommandBarcodeScan(barcodeGetParamArray(config));
            }});
    }

    static void barcodeCallback(final byte[] data) {
        Util.runOnMainThread(new Runnable() {
            public void run() {
                // The completion is dropped after one use, so the scan result reaches only the
                // completion stored by the last BarcodeScan.
                Jni.barcodeScanCompletion.exec(data);
                Jni.barcodeScanCompletion = null;
            }});
    }

    /**
     * The context object for antenna tuning, cast back by both tuning callbacks.
     */
    private static class TuneAntennaInfo {
        Ugi.TuneAntennaOneFrequencyTunedCompletion oneFrequencyTunedCompletion;
        Ugi.TuneAntennaCompletion completion;
    }

    static void tuneOneFrequencyCallback(final int frequency, final int reflectedPower, final int frequenciesTuned, final int totalFrequencies, final Object completionObj) {
        final TuneAntennaInfo info = (TuneAntennaInfo)completionObj;
        Util.runOnMainThread(new Runnable() {
            public void run() {
                // The per-frequency completion runs on the main thread, and its return value goes
                // to SetCancelTuning: true asks tuning to stop.
                Jni.SetCancelTuning(info.oneFrequencyTunedCompletion.exec(frequency, reflectedPower, frequenciesTuned, totalFrequencies));
            }});
    }

    static void tuneCompletedCallback(final boolean success, final Object completionObj) {
        final TuneAntennaInfo info = (TuneAntennaInfo)completionObj;
        Util.runOnMainThread(new Runnable() {
            public void run() {
                // The final tuning result is delivered on the main thread.
                info.completion.exec(success);
            }});
    }

    static void tuneAntenna(final Ugi.TuneAntennaOneFrequencyTunedCompletion oneFrequencyTunedCompletion, final Ugi.TuneAntennaCompletion completion) {
        final TuneAntennaInfo info = new TuneAntennaInfo();
        info.oneFrequencyTunedCompletion = oneFrequencyTunedCompletion;
        info.completion = completion;
        // The native tuning command runs in the background with the context object carrying both
        // completions.
        Util.runInBackground(new Runnable() {
            public void run() {
                Jni.CommandTuneAntenna(info);
            }});
    }

    static void fuProgressCallback(final int amountDone, final int totalToDo, final boolean loaderLoaded, final Object completionObj) {
        final Ugi.FirmwareUpdateDelegate completion = (Ugi.FirmwareUpdateDelegate)completionObj;
        Util.runOnMainThread(new Runnable() {
            public void run() {
                if ((Ugi.getSingleton().getLoggingStatus() & 0x1000) != 0) {
                    // This log is gated on bit 0x1000 of the logging status.
                    Ugi.log("STATE: updateFirmwareUpdateProgress: " + amountDone + " / " + totalToDo + ", canCancel = " + (!loaderLoaded ? "YES" : "NO"));
                }

                // Cancelling is offered only while the loader is not loaded. For example, with
                // loaderLoaded true the delegate is told it cannot cancel. The delegate's answer
                // goes to SetCancelUpdate.
                Jni.SetCancelUpdate(completion.firmwareUpdateProgress(amountDone, totalToDo, !loaderLoaded));
            }});
    }

    static void fuCompletedCallback(final int result, final int numSecondsInPreUpdateBeforeRestarting, final Object completionObj) {
        final Ugi.FirmwareUpdateDelegate completion = (Ugi.FirmwareUpdateDelegate)completionObj;
        Util.runOnMainThread(new Runnable() {
            public void run() {
                // The native result code is turned into a return value before the delegate hears
                // of completion, along with the pre-update seconds.
                final Ugi.FirmwareUpdateReturnValues returnValue = Ugi.FirmwareUpdateReturnValues.fromInt(result);
                completion.firmwareUpdateCompleted(returnValue, numSecondsInPreUpdateBeforeRestarting);
            }});
    }

    static void firmwareUpdate(final String firmwareUpdateFile, final String loaderPatchFile, final String existingFirmwareVersion, final String existingLoaderVersion, final boolean confirmed, final boolean loaderHasBeenPatched, final Ugi.FirmwareUpdateDelegate completion) {
        // The delegate is passed as the completion object, and both firmware-update callbacks cast
        // their completionObj back to Ugi.FirmwareUpdateDelegate.
        Jni.FirmwareUpdate(firmwareUpdateFile, loaderPatchFile, existingFirmwareVersion, existingLoaderVersion, confirmed, loaderHasBeenPatched, completion);
    }

    /**
     * These native entry points resolve against the library loaded in the static initializer. The
     * private ones are called only through the wrappers above, which pack or unpack their arrays
     * and context objects.
     */
    static native boolean AutoConfigIsRunning();
    static native void BeforeAutoConfigAfterConnectCallback(boolean abort);
    static native void BridgeInit(boolean isSoftwareAudioPD67);
    static native void ByteProtocolInit(boolean hasExternalHandler, boolean preferAudio);
    static native void ByteProtocolExit();
    static native void ByteProtocolHelperHandleReaderConnected(boolean connected);
    static native boolean ByteProtocolIsAudioHandler();
    static native void ByteProtocolExternalHelperCallSubsequentReadTimeout();
    static native void ByteProtocolExternalHelperByteReceived(byte b);
    static native void ByteProtocolExternalHelperSetConnectionState(boolean isConnected);
    static native void ByteProtocolSetDebug(boolean debug);
    static native boolean ByteProtocolGetDebug();
    static native void ByteProtocolSetStateDebug(boolean debug);
    static native boolean ByteProtocolGetStateDebug();
    static native void ByteProtocolSetErrorDebug(boolean debug);
    static native boolean ByteProtocolGetErrorDebug();
    static native void PacketProtocolSetDebug(boolean debug);
    static native String ByteProtocolGetConnectionDesc();
    static native void PlatformSpecificSetDebug(boolean debug);
    static native boolean PlatformSpecificGetDebug();
    static native double GetMaxPower();
    static native int GetMaxSensitivity();
    static native int GetNumVolumeLevels();
    static native int GetMaxTonesInSound();
    static native int GetSoftwareVersionMajor();
    static native int GetSoftwareVersionMinor();
    static native int GetSoftwareVersionBuild();
    static native boolean GetSoftwareIsReader();
    static native int GetBarcodeVersionMajor();
    static native int GetBarcodeVersionMinor();
    static native int GetBarcodeVersionBuild();
    static native int GetHfVersionMajor();
    static native int GetHfVersionMinor();
    static native int GetHfVersionBuild();
    static native boolean GetExposePD67HfBarcode();
    static native int GetBatteryCapacity();
    static native int GetBatteryCapacitymAh();
    static native boolean GetHasBattery();
    static native boolean GetHasBarcodeReader();
    static native boolean GetHasHfReader();
    static native int GetReaderHardwareType();
    static native int GetReaderHardwareRevision();
    static native String GetReaderInternalHardwareTypeName();
    static native String GetCompileDateTime();
    static native int GetReaderProtocolVersion();
    static native int GetSupportedProtocolVersion();
    static native int GetRequiredProtocolVersion();
    static native boolean GetUserHasSetRegion();
    static native int GetReaderSerialNumber();
    static native long GetReaderInternalId();
    static native boolean GetDeviceInitializedSuccessfully();
    static native boolean CommandGetFlashIsUnlocked();
    static native boolean FirmwareUpdateIsUpdateInProgress();
    static native Object[] FirmwareCheckCompatibility(String firmwareUpdateFile, String hfFirmwareUpdateFile);
    static native void FirmwareUpdate(String firmwareUpdateFile, String loaderPatchFile, String existingFirmwareVersion, String existingLoaderVersion, boolean confirmed, boolean loaderHasBeenPatched, Object completionObj);
    static native void FirmwareSetDebug(boolean debug);
    static native void BatterySetDebug(boolean debug);
    static native boolean BatteryGetDebug();
    private static native int[] GetBatteryInfo();
    private static native void BatteryForceReportInfoNow();
    private static native void BatteryReportInfoPeriodically();
    private static native void BatteryEndReportInfoPeriodically();
    private static native boolean SetBatteryOrTemperature(boolean battery, int percentOrTemperature);
    private static native void SetCancelTuning(boolean cancel);
    private static native void SetCancelUpdate(boolean cancel);
    private static native void ReleaseStateCallbackCallback(long batteryCallback, long callbackHandle, long callbackObjectOpaque);
    private static native long InventoryStart(int[] antennaIdsAndOrdering, byte[] preMuxGPO, boolean doCFT, double[] configuration, boolean launch, boolean doRamping, boolean useLocalSound, Object core);
    static native void InventorySetDebug(boolean debug);
    static native void InventoryStopTemporarily(long callback);
    static native void InventoryRestartAfterTemporarilyStop(long callback, double[] configuration);
    static native int InventoryGetNumberOfInventoryCycles(long callback);
    private static native void InventoryChangePower(long callback, double initialPowerLevel, double minPowerLevel, double maxPowerLevel, Object core);
    static native boolean InventoryStop(long callback);
    static native boolean InventoryIsStoppedTemporarily(long callback);
    static native boolean InventoryGetIsRunning();
    static native void InventoryProgramTag(long callback, byte[] oldEpc, byte[] newEpc, int password, Object core);
    static native void InventoryLockUnlockTag(long callback, byte[] epc, int lockMask, int password, Object core);
    static native void InventoryKillTag(long callback, byte[] epc, int killPassword, Object core);
    static native void InventoryWriteTag(long callback, byte[] epc, int memoryBank, int offset, byte[] data, byte[] previousData, int password, Object core);
    static native void InventoryReadTag(long callback, byte[] epc, int memoryBank, int offset, int minNumBytes, int maxNumBytes, int password, Object core);
    static native void InventoryCustomCommandTag(long callback, byte[] epc, int password, byte[] command, int bank, int wordOffset, int numWords, Object core);
    static native void CancelBarcodeScan();
    static native void CommandContinuousTest(int region, boolean frequencyHopping, int frequencyDwellTimeInMs, double lowFrequencyMHz, double highFrequencyMHz);
    static native void InventoryGetBatteryInfo(long callback, Object completion);
    static native boolean ValidateRegionEntry(int[] regionValues, String name);
    static native boolean CommandSetRegion(int[] regionValues);
    static native boolean CommandSetRegionByName(String name);
    static native boolean CommandUserMustSetRegion(boolean parameterWithWarningAndError);
    static native boolean CommandUserCanSetRegion();
    static native void CommandSetEnforceRegionSetting(boolean enforce);
    static native boolean CommandGetEnforceRegionSetting();
    static native int CommandSetPassword(String password);
    static native int CommandReset();
    static native int CommandAuthenticate(String password);
    static native void CommandSetProvisioningMode(boolean parameterWithWarningAndError);
    static native int CommandGetProvisioningStatus();
    static native boolean CommandProvisionSetStatus(int status);
    static native boolean CommandProvisionRegister(long registrationCode, long userId);
    static native boolean CommandProvisionSetUserHasSetRegion(boolean userHasSetRegion);
    static native String CommandGetHardwareModel();
    static native String CommandGetCountryCode();
    static native boolean CommandReaderHasPassword();
    static native boolean CommandReaderNeedsAuthentication();
    static native void CommandOpenConnection(boolean supportAutoConnect, int samplesPerBit, int sampleRate, int[] sampleFilter, int sampleFilterLength, boolean sendNonSymmetric, double defeatMicFilteringThreshhold, int numInputBuffers, int inputBufferSize, int numOutputBuffers, int outputBufferSize, Object core);
    static native void CommandCloseConnection(boolean parameterWithWarningAndError);
    static native int[] CommandGetTestFlags();
    static native boolean CommandSetTestFlags(int[] testFlags);
    private static native void CommandBarcodeScan(double[] paramArray);
    private static native double[] BarcodeConfigurationGetDefault();
    private static native void CommandTuneAntenna(Object completionObj);
    private static native double[] CommandGetGeigerCounterSound();
    private static native void CommandSetGeigerCounterSound(int frequency, int durationMsec, double clickRate, int maxClicksPerSecond, int historyDepthMsec);
    private static native int[] CommandGetFoundItemSound();
    private static native void CommandSetFoundItemSound(int[] foundItemSound);
    private static native int[] CommandGetFoundLastItemSound();
    private static native void CommandSetFoundLastItemSound(int[] foundLastItemSound);
    static native void CommandTestConnection(int samplesPerBit, int sampleRate, int[] sampleFilter, int sampleFilterLength, boolean sendNonSymmetric, double defeatMicFilteringThreshhold, int numInputBuffers, int inputBufferSize, int numOutputBuffers, int outputBufferSize, int testType, Object core);
    static native void CommandEchoTest(double startProbability, double finishProbability, int maxPacketDataSize, Object core);
    static native void CommandEchoTestCancel();
    static native int[] CommandGetDetailedAntennaTuning(boolean detailed);
    static native int[] CommandGetAntennaTuning();
    static native void CommandSetDebug(boolean debug);
    static native String RfidConfigurationGetInventoryTypeName(int inventoryType);
    static native int RfidConfigurationGetNumInventoryTypes();
    private static native double[] RfidConfigurationGetInventoryDefaults(int inventoryType);
    private static native double[] RfidConfigurationGetInventoryLimits();
    static native byte[] UtilGetNewNordaLioEpc();
    static native boolean UtilIsNordaLioEpc(byte[] epc);
    static native String UtilEpcToTagUri(byte[] epc);
    static native String UtilEpcGetManufacturerNameIfUnprogrammed(byte[] epc);
    static native int[] RegionGetData(int region);
    static native int GetRegionIndex();
    static native int GetRegionIndexForName(String name);
    static native String GetRegionName();
    static native void HostTestInit(int testType);
    static native void HostTestExit(int testType);
    static native int HostTestGetNumTestTypes();
    static native String HostTestGetTestName(int testType, int testNum);
    static native int HostTestGetNumTests(int testType);
    static native void HostTestRunTest(int testType, int testNum);

}
