/*
 * Holds one log tag, computed once at class load by WorkLogger.tagFor.
 */
package unnamed;

public abstract class LogTags {
    public static final String TAG = WorkLogger.tagFor("StorageNotLowTracker");
}
