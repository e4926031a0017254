package com.nordalio.api;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One inventory: started with startInventory, it reports the tags it finds to its delegate and
 * gives access to their memory until it is stopped. Only one inventory runs at a time; while it
 * runs it is Ugi.getSingleton().getActiveInventory().
 */
public class UgiInventory {
    /**
     * Receives the tags found by an inventory. Every method has an empty default, so an app
     * implements only the ones it needs. All but inventoryFilter are called on the main thread.
     */
    public interface InventoryDelegate {
        /**
         * Called on the native thread for each tag before it is reported, so it must be quick and
         * must not touch the UI.
         * @param epc The EPC of the tag.
         * @return true to reject the tag, which is then not reported by this inventory.
         */
        default boolean inventoryFilter(UgiEpc epc) { return false; }

        /**
         * A tag was found for the first time.
         * @param tag The tag.
         * @param detailedPerReadData The detailed per-read data, or null if none was requested.
         */
        default void inventoryTagFound(UgiTag tag, DetailedPerReadData[] detailedPerReadData) { }

        /**
         * A tag already found was read again or its data changed.
         * @param tag The tag.
         * @param detailedPerReadData The detailed per-read data, or null if none was requested.
         */
        default void inventoryTagChanged(UgiTag tag, DetailedPerReadData[] detailedPerReadData) { }

        /**
         * A tag has left the field. It is no longer in getTags().
         * @param tag The tag.
         */
        default void inventoryTagLost(UgiTag tag) { }
    }

    /**
     * Result of a tag access. The enum order is the native result code.
     */
    public enum TagAccessReturnValues {
        OK,
        WRONG_PASSWORD,
        PASSWORD_REQUIRED,
        MEMORY_OVERRUN,
        TAG_NOT_FOUND,
        GENERAL_ERROR,
        INVENTORY_STOPPED,
        REQUIRES_AUTHENTICATION;

        static TagAccessReturnValues fromInt(int inId)
        {
            // Indexed directly by native code. A code outside the table is reported as
            // GENERAL_ERROR rather than throwing.
            return ((inId >= 0) && (inId < TABLE.length)) ? TABLE[inId] : GENERAL_ERROR;
        }
        /**
         * The position of each entry must equal its native code; fromInt depends on this order.
         */
        private static final TagAccessReturnValues[] TABLE =
        {
            OK, WRONG_PASSWORD, PASSWORD_REQUIRED, MEMORY_OVERRUN, TAG_NOT_FOUND,
            GENERAL_ERROR, INVENTORY_STOPPED, REQUIRES_AUTHENTICATION
        };
    }

    /**
     * Data for a single read of a tag, when the configuration asks for detailed per-read data.
     */
    public static class DetailedPerReadData {
        private final long time;
        private final int channel;
        private final double rssiI;
        private final double rssiQ;
        private final int readData1;
        private final int readData2;

        DetailedPerReadData(long time, int channel, double rssiI, double rssiQ, int readData1, int readData2) {
            this.time = time;
            this.channel = channel;
            this.rssiI = rssiI;
            this.rssiQ = rssiQ;
            this.readData1 = readData1;
            this.readData2 = readData2;
        }

        public long getTime() { return time; }
        public int getChannel() { return channel; }
        public double getRssiI() { return rssiI; }
        public double getRssiQ() { return rssiQ; }
        /** Value read from detailedPerReadMemoryBank1 / detailedPerReadWordOffset1 */
        public int getReadData1() { return readData1; }
        /** Value read from detailedPerReadMemoryBank2 / detailedPerReadWordOffset2 */
        public int getReadData2() { return readData2; }
    }

    public interface TagReadCompletion { void exec(UgiTag tag, byte[] data, TagAccessReturnValues status); }
    public interface TagAccessCompletion { void exec(UgiTag tag, TagAccessReturnValues status); }
    public interface CustomCommandCompletion { void exec(UgiTag tag, boolean success, byte[] response, TagAccessReturnValues status); }
    public interface StopInventoryCompletion { void exec(); }
    public interface ChangePowerCompletion { void exec(boolean success); }
    public interface GetBatteryInfoCompletion { void exec(Ugi.BatteryInfo batteryInfo); }

    /**
     * Start error code for "cannot start", also used when another inventory is already running.
     */
    private static final int ERROR_COMMUNICATING = 98;

    /**
     * ACCESS covers write, lock and kill, which share one native callback and so one request
     * order.
     */
    private enum AccessKind { READ, ACCESS, PROGRAM, CUSTOM }

    /**
     * A tag access waiting for its native callback. Callbacks of one kind arrive in request
     * order, so the first pending access of that kind for the EPC is the one answered.
     */
    private static class PendingAccess {
        final AccessKind kind;
        final UgiEpc epc;
        final Object completion;

        PendingAccess(AccessKind kind, UgiEpc epc, Object completion) {
            this.kind = kind;
            this.epc = epc;
            this.completion = completion;
        }
    }

    private final InventoryDelegate delegate;
    private UgiRfidConfiguration configuration;
    /**
     * Tags in the field, keyed by EPC, in the order found. Kept after the inventory ends and
     * cleared when it is started again.
     */
    private final LinkedHashMap<UgiEpc, UgiTag> tags = new LinkedHashMap<UgiEpc, UgiTag>();
    /**
     * Holds requests in send order; takeAccess relies on this order.
     */
    private final List<PendingAccess> pendingAccesses = new ArrayList<PendingAccess>();
    /**
     * May hold null entries; see changePower.
     */
    private final List<ChangePowerCompletion> pendingPowerChanges = new ArrayList<ChangePowerCompletion>();
    private final List<StopInventoryCompletion> stopCompletions = new ArrayList<StopInventoryCompletion>();
    /**
     * Native handle; 0 before start and after clearInventoryData.
     */
    private long handle;
    /**
     * active and paused follow the native state reports. stopping is set by stopInventory and
     * cleared only when the inventory ends.
     */
    private boolean active;
    private boolean paused;
    private boolean stopping;

    /**
     * Creates an inventory; it does not run until startInventory is called.
     * @param delegate Receives the tags found; may be null.
     * @param configuration The configuration to run with; null uses the INVENTORY_DISTANCE defaults.
     */
    public UgiInventory(InventoryDelegate delegate, UgiRfidConfiguration configuration) {
        this.delegate = delegate;
        // configuration is never null, because only non-null values ever replace it.
        // getRfidConfiguration relies on this.
        this.configuration = (configuration != null) ? configuration : UgiRfidConfiguration.forInventoryType(UgiRfidConfiguration.InventoryTypes.INVENTORY_DISTANCE);
    }

    /**
     * Starts the inventory.
     * @return 0 on success, otherwise an error code for UgiUiUtil.getInventoryErrorMessage.
     */
    public int startInventory() {
        // Refused, not queued: the running inventory must reach clearInventoryData before another
        // can start.
        if (Ugi.getSingleton().getActiveInventory() != null) {
            log("start refused, an inventory is already active");
            return ERROR_COMMUNICATING;
        }
        // Tags from the previous run are dropped before the native start, so they are gone even if
        // the start fails.
        tags.clear();
        paused = false;
        stopping = false;
        long result = Jni.InventoryStart(null, null, false, configuration, false, false, this);
        if (result <= 0) {
            // A negative result is the error code; 0 carries no code, so it counts as not started.
            int error = (result < 0) ? (int)-result : ERROR_COMMUNICATING;
            log("start failed: " + error);
            return error;
        }
        // From here the inventory counts as running until clearInventoryData resets handle.
        handle = result;
        active = true;
        log("started");
        Ugi.getSingleton().setActiveInventory(this);
        return 0;
    }

    /**
     * Stops the inventory. The completion runs on the main thread once the inventory has ended,
     * or soon after this call if it is not running.
     * @param completion The code to run after the inventory has stopped; may be null.
     */
    public void stopInventory(final StopInventoryCompletion completion) {
        // With no native inventory, the completion is still posted rather than run inside this
        // call.
        if (handle == 0) {
            if (completion != null) {
                Util.runOnMainThread(new Runnable() {
                    public void run() {
                        completion.exec();
                    }});
            }
            return;
        }
        // Every completion passed while stopping is kept; all of them run, in call order, from
        // clearInventoryData.
        if (completion != null)
            stopCompletions.add(completion);
        // The native stop is sent once per run; later calls only add their completion.
        if (!stopping) {
            log("stopping");
            stopping = true;
            Jni.InventoryStop(handle);
            Ugi.getSingleton().notifyInventoryStateListeners();
        }
    }

    /**
     * Pauses a scanning inventory; the tags found so far are kept.
     */
    public void pauseInventory() {
        // Not gated on isScanning: the reader's answer to an earlier resume may still be on its
        // way, and the reader ignores a pause that changes nothing.
        if (isRunning()) {
            log("pausing");
            Jni.InventoryStopTemporarily(handle);
        }
    }

    /**
     * Resumes a paused inventory with its current configuration.
     */
    public void resumeInventory() {
        resumeInventory(null);
    }

    /**
     * Resumes a paused inventory.
     * @param configuration The configuration to continue with, or null to keep the current one.
     */
    public void resumeInventory(UgiRfidConfiguration configuration) {
        // Not gated on isPaused, for the same reason as pauseInventory.
        if (!isRunning())
            return;
        log("resuming");
        // A null configuration keeps the current one.
        if (configuration != null)
            this.configuration = configuration;
        Jni.InventoryRestartAfterTemporarilyStop(handle, configuration);
    }

    /** @return Whether the inventory is running: started, not stopped and not paused. */
    public boolean isScanning() { return (handle != 0) && active && !stopping && !paused; }

    /** @return Whether the inventory is paused. */
    public boolean isPaused() { return (handle != 0) && paused; }

    /** @return The tags in the field (a copy), in the order found. */
    public List<UgiTag> getTags() { return new ArrayList<UgiTag>(tags.values()); }

    /**
     * The live configuration, so power changes made through changePower show up here.
     * @return The configuration; never null.
     */
    public UgiRfidConfiguration getRfidConfiguration() { return configuration; }

    /**
     * Changes the power levels of the running inventory.
     * @param completion Called on the main thread with whether the change was made; may be null.
     */
    public void changePower(double initialPowerLevel, double minPowerLevel, double maxPowerLevel, final ChangePowerCompletion completion) {
        if (!isRunning()) {
            if (completion != null) {
                Util.runOnMainThread(new Runnable() {
                    public void run() {
                        completion.exec(false);
                    }});
            }
            return;
        }
        // A null completion is queued too. This keeps each native answer, taken in request order,
        // paired with the call that asked for it.
        pendingPowerChanges.add(completion);
        Jni.CallInventoryChangePower(handle, initialPowerLevel, minPowerLevel, maxPowerLevel, this);
    }

    /**
     * Gets the battery information while the inventory runs.
     * @param completion Called on the main thread with the information, or null on failure.
     */
    public void getBatteryInfo(final GetBatteryInfoCompletion completion) {
        // With no completion the request is not sent at all.
        if (completion == null)
            return;
        if (!isRunning()) {
            Util.runOnMainThread(new Runnable() {
                public void run() {
                    completion.exec(null);
                }});
            return;
        }
        Jni.InventoryGetBatteryInfo(handle, completion);
    }

    /**
     * Reads from a tag's memory. Offset and sizes are in bytes.
     */
    public void readTag(UgiEpc epc, UgiRfidConfiguration.MemoryBank memoryBank, int offset, int minNumBytes, int maxNumBytes, TagReadCompletion completion) {
        if (startAccess(AccessKind.READ, epc, completion))
            Jni.InventoryReadTag(handle, epc.toBytes(), memoryBank.getInternalCode(), offset, minNumBytes, maxNumBytes, 0, this);
    }

    /**
     * Writes to a tag's memory. The offset is in bytes.
     * @param previousData The data expected there before the write, or null.
     */
    public void writeTag(UgiEpc epc, UgiRfidConfiguration.MemoryBank memoryBank, int offset, byte[] data, byte[] previousData, int password, TagAccessCompletion completion) {
        if (startAccess(AccessKind.ACCESS, epc, completion))
            Jni.InventoryWriteTag(handle, epc.toBytes(), memoryBank.getInternalCode(), offset, data, previousData, password, this);
    }

    /**
     * Changes a tag's EPC. On success the tag passed to the completion has the new EPC.
     */
    public void programTag(UgiEpc oldEpc, UgiEpc newEpc, int password, TagAccessCompletion completion) {
        if (startAccess(AccessKind.PROGRAM, oldEpc, completion))
            Jni.InventoryProgramTag(handle, oldEpc.toBytes(), newEpc.toBytes(), password, this);
    }

    /**
     * Locks or unlocks parts of a tag's memory as given by the lock mask.
     */
    public void lockUnlockTag(UgiEpc epc, int lockMask, int password, TagAccessCompletion completion) {
        if (startAccess(AccessKind.ACCESS, epc, completion))
            Jni.InventoryLockUnlockTag(handle, epc.toBytes(), lockMask, password, this);
    }

    /**
     * Kills a tag permanently; it then leaves the field.
     */
    public void killTag(UgiEpc epc, int killPassword, TagAccessCompletion completion) {
        if (startAccess(AccessKind.ACCESS, epc, completion))
            Jni.InventoryKillTag(handle, epc.toBytes(), killPassword, this);
    }

    /**
     * Sends a custom command to a tag and reads the response from the given memory.
     */
    public void customCommandToTag(UgiEpc epc, byte[] command, UgiRfidConfiguration.MemoryBank responseBank, int responseWordOffset, int responseNumWords, int password, CustomCommandCompletion completion) {
        if (startAccess(AccessKind.CUSTOM, epc, completion))
            Jni.InventoryCustomCommandTag(handle, epc.toBytes(), password, command, responseBank.getInternalCode(), responseWordOffset, responseNumWords, this);
    }

    //
    // Internals
    //

    private boolean isRunning() { return (handle != 0) && !stopping; }

    /**
     * Logs only when bit 0x2000 of Ugi.loggingStatus is set.
     */
    private static void log(String s) {
        if ((Ugi.loggingStatus & 0x2000) != 0)
            Ugi.log("INVENTORY: " + s);
    }

    /**
     * Queues the completion and returns true if the access can go to the native. Otherwise the
     * completion gets INVENTORY_STOPPED on the main thread.
     */
    private boolean startAccess(AccessKind kind, UgiEpc epc, Object completion) {
        final PendingAccess access = new PendingAccess(kind, epc, completion);
        // A refused access is never queued. Its completion gets the tag if it is still in
        // getTags(), otherwise null.
        if (!isRunning()) {
            Util.runOnMainThread(new Runnable() {
                public void run() {
                    completeAccess(access, tags.get(access.epc), false, null, TagAccessReturnValues.INVENTORY_STOPPED);
                }});
            return false;
        }
        pendingAccesses.add(access);
        return true;
    }

    /**
     * Finds and removes the first pending access of this kind whose EPC equals the reported one.
     */
    private PendingAccess takeAccess(AccessKind kind, byte[] rawEpc) {
        UgiEpc epc = (rawEpc != null) ? new UgiEpc(rawEpc) : null;
        for (Iterator<PendingAccess> it = pendingAccesses.iterator(); it.hasNext(); ) {
            PendingAccess access = it.next();
            if ((access.kind == kind) && access.epc.equals(epc)) {
                it.remove();
                return access;
            }
        }
        // An answer with no matching request is dropped, and no completion runs.
        log("no pending " + kind + " for " + epc);
        return null;
    }

    /**
     * Dispatch is by completion type. A null completion matches no branch, so nothing runs. data
     * reaches only the read and custom completions, and success only the custom one.
     */
    private static void completeAccess(PendingAccess access, UgiTag tag, boolean success, byte[] data, TagAccessReturnValues status) {
        if (access.completion instanceof TagReadCompletion)
            ((TagReadCompletion)access.completion).exec(tag, data, status);
        else if (access.completion instanceof TagAccessCompletion)
            ((TagAccessCompletion)access.completion).exec(tag, status);
        else if (access.completion instanceof CustomCommandCompletion)
            ((CustomCommandCompletion)access.completion).exec(tag, success, data, status);
    }

    //
    // Native callbacks (main thread, except inventoryFilterLowLevelCallback)
    //

    boolean inventoryFilterLowLevelCallback(byte[] rawEpc) {
        // Runs on the native thread. false keeps the tag, so with no delegate or no EPC every tag
        // is reported.
        return (delegate != null) && (rawEpc != null) && delegate.inventoryFilter(new UgiEpc(rawEpc));
    }

    void inventoryStateCallback(boolean isActive, int inventoryResult, boolean temporarilyStopped) {
        log("state: active=" + isActive + " result=" + inventoryResult + " paused=" + temporarilyStopped);
        // Listeners are notified only when the active or paused state changes; a repeated report
        // of the same state is ignored.
        if ((active == isActive) && (paused == temporarilyStopped))
            return;
        active = isActive;
        paused = temporarilyStopped;
        Ugi.getSingleton().notifyInventoryStateListeners();
    }

    void inventoryHistoryCallback(int numTags) {
        // Nothing to do: each tag's read history arrives with its own report.
    }

    void inventoryTagChangedCallback(boolean found, boolean epcHasBeenRead, int channel, byte[] rawEpc, byte[] tid, byte[] userData, byte[] rawReservedData,
                                     long firstFoundMSec, int totalTimesFound, long mostRecentFoundMSec, double rssiI, double rssiQ, boolean visible, int[] readHistory,
                                     DetailedPerReadData[] detailedPerReadData, int[] hfTagData, String protocol, String shortDescription, String longDescription) {
        if (rawEpc == null)
            return;
        UgiEpc epc = new UgiEpc(rawEpc);
        UgiTag tag = tags.get(epc);
        boolean isNew = (tag == null);

        if (isNew) {
            // A tag that leaves without having been reported is dropped.
            if (!found)
                return;
            // Built from the first-found fields, then updated below like any known tag.
            tag = new UgiTag(this, epc, tid, userData, rawReservedData, firstFoundMSec, hfTagData, protocol, shortDescription, longDescription);
        }
        tag.update(tid, userData, rawReservedData, visible, totalTimesFound, mostRecentFoundMSec, rssiI, rssiQ, readHistory);

        // Removed before the delegate call, so getTags() inside inventoryTagLost no longer
        // contains it.
        if (!found) {
            tags.remove(epc);
            if (delegate != null)
                delegate.inventoryTagLost(tag);
        }
        else if (isNew) {
            // Added before inventoryTagFound, so the delegate already sees it in getTags().
            tags.put(epc, tag);
            if (delegate != null)
                delegate.inventoryTagFound(tag, detailedPerReadData);
        }
        else if (delegate != null)
            delegate.inventoryTagChanged(tag, detailedPerReadData);
    }

    void inventoryTagReadCallback(byte[] rawEpc, byte[] data, int result) {
        PendingAccess access = takeAccess(AccessKind.READ, rawEpc);
        // result 0 is OK, so success and status agree.
        if (access != null)
            completeAccess(access, tags.get(access.epc), result == 0, data, TagAccessReturnValues.fromInt(result));
    }

    void inventoryTagAccessedCallback(byte[] rawEpc, int result) {
        PendingAccess access = takeAccess(AccessKind.ACCESS, rawEpc);
        if (access != null)
            completeAccess(access, tags.get(access.epc), result == 0, null, TagAccessReturnValues.fromInt(result));
    }

    void inventoryTagProgrammedCallback(byte[] oldEpc, byte[] newEpc, int result) {
        PendingAccess access = takeAccess(AccessKind.PROGRAM, oldEpc);
        if (access == null)
            return;
        TagAccessReturnValues status = TagAccessReturnValues.fromInt(result);
        UgiTag tag = tags.get(access.epc);
        // The tag is re-keyed only on success, and only while it is still in the field. Otherwise
        // the map and the tag keep the old EPC.
        if ((status == TagAccessReturnValues.OK) && (tag != null) && (newEpc != null)) {
            UgiEpc epc = new UgiEpc(newEpc);
            tag.changeEpc(epc);
            // Rebuilt rather than removed and re-added, so the tag keeps its place in the order.
            LinkedHashMap<UgiEpc, UgiTag> rekeyed = new LinkedHashMap<UgiEpc, UgiTag>();
            // Example: tags A, B, C with B programmed to D become A, D, C.
            for (Map.Entry<UgiEpc, UgiTag> entry : tags.entrySet())
                rekeyed.put((entry.getValue() == tag) ? epc : entry.getKey(), entry.getValue());
            tags.clear();
            tags.putAll(rekeyed);
        }
        // tag is null if the tag was lost before the answer arrived.
        completeAccess(access, tag, status == TagAccessReturnValues.OK, null, status);
    }

    void inventoryCustomCommandCallback(byte[] rawEpc, boolean success, byte[] data, int result) {
        PendingAccess access = takeAccess(AccessKind.CUSTOM, rawEpc);
        if (access != null)
            completeAccess(access, tags.get(access.epc), success, data, TagAccessReturnValues.fromInt(result));
    }

    /**
     * Power answers come back in request order, so the oldest queued completion is the one
     * answered. A null updatedConfig means the change failed and the configuration is kept.
     */
    void inventoryChangePower(UgiRfidConfiguration updatedConfig) {
        // Jni has already written the new levels into the live configuration on success.
        if (updatedConfig != null)
            configuration = updatedConfig;
        if (!pendingPowerChanges.isEmpty()) {
            ChangePowerCompletion completion = pendingPowerChanges.remove(0);
            if (completion != null)
                completion.exec(updatedConfig != null);
        }
    }

    /**
     * The last event of an inventory: everything still waiting is completed here.
     */
    void clearInventoryData(int numInventoryRounds) {
        // tags is not cleared here, so the completions below and later calls to getTags() still
        // see the last tags in the field.
        log("ended after " + numInventoryRounds + " rounds");
        // handle is cleared first, so any access, power change or stop called from the completions
        // below is refused or completed at once and never reaches the native side.
        handle = 0;
        active = false;
        paused = false;
        stopping = false;
        // Released before any completion runs, so a completion can start a new inventory without
        // startInventory refusing it.
        if (Ugi.getSingleton().getActiveInventory() == this)
            Ugi.getSingleton().setActiveInventory(null);

        // Copied first, so a completion that starts a new inventory does not see these lists.
        List<PendingAccess> accesses = new ArrayList<PendingAccess>(pendingAccesses);
        List<ChangePowerCompletion> powerChanges = new ArrayList<ChangePowerCompletion>(pendingPowerChanges);
        List<StopInventoryCompletion> stops = new ArrayList<StopInventoryCompletion>(stopCompletions);
        pendingAccesses.clear();
        pendingPowerChanges.clear();
        stopCompletions.clear();

        // The order is accesses, then power changes, then stop completions, so stop completions
        // run after every other waiting callback of this run.
        for (PendingAccess access : accesses)
            completeAccess(access, tags.get(access.epc), false, null, TagAccessReturnValues.INVENTORY_STOPPED);
        for (ChangePowerCompletion completion : powerChanges) {
            if (completion != null)
                completion.exec(false);
        }
        for (StopInventoryCompletion completion : stops)
            completion.exec();
    }
}
