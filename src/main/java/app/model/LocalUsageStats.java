/*
 * Immutable value holding five usage totals: video count, scanned audio seconds, elapsed
 * milliseconds, segment count and seconds saved. toJson writes each total under a "total"-prefixed
 * key, and toString uses those same key names rather than the field names. equals and hashCode
 * cover all five fields, so two instances with the same values act as one key in hash collections.
 * withTimeSavedSec builds a changed copy, because instances have no setters.
 */
package app.model;


import org.json.JSONException;
import org.json.JSONObject;

public final class LocalUsageStats {
    public final int videosScanned;
    public final double audioSecScanned;
    public final long elapsedMs;
    public final int segmentsFound;
    public final double timeSavedSec;

    /**
     * Every total starts at zero, which gives the base value for a run with nothing scanned yet.
     */
    public LocalUsageStats() {
        this(0, 0.0, 0L, 0, 0.0);
    }

    public LocalUsageStats(
        int videosScanned,
        double audioSecScanned,
        long elapsedMs,
        int segmentsFound,
        double timeSavedSec
    ) {
        this.videosScanned = videosScanned;
        this.audioSecScanned = audioSecScanned;
        this.elapsedMs = elapsedMs;
        this.segmentsFound = segmentsFound;
        this.timeSavedSec = timeSavedSec;
    }

    /**
     * JSONException is checked, so it is rethrown through sneakyThrow and toJson declares no
     * exception. Callers still get that exception at runtime if put rejects a value.
     */
    public final JSONObject toJson() {
        try {
            JSONObject o = new JSONObject();
            o.put("totalVideosScanned", this.videosScanned);
            o.put("totalAudioSecScanned", this.audioSecScanned);
            o.put("totalElapsedMs", this.elapsedMs);
            o.put("totalSegmentsFound", this.segmentsFound);
            o.put("totalTimeSavedSec", this.timeSavedSec);
            return o;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LocalUsageStats)) {
            return false;
        }

        LocalUsageStats o = (LocalUsageStats) other;
        if (this.videosScanned != o.videosScanned) {
            return false;
        }
        // Double.compare is used instead of != so that NaN equals NaN and 0.0 differs from -0.0.
        // This keeps equals in line with Double.hashCode.
        if (Double.compare(this.audioSecScanned, o.audioSecScanned) != 0) {
            return false;
        }
        if (this.elapsedMs != o.elapsedMs) {
            return false;
        }
        if (this.segmentsFound != o.segmentsFound) {
            return false;
        }
        if (Double.compare(this.timeSavedSec, o.timeSavedSec) != 0) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Each field is folded in with a multiplier of 31, so the same values in a different field
        // order give a different hash. The fields must stay in the same set that equals checks.
        int result = Integer.hashCode(this.videosScanned) * 31;
        result = (Double.hashCode(this.audioSecScanned) + result) * 31;
        result = (Long.hashCode(this.elapsedMs) + result) * 31;
        result = (Integer.hashCode(this.segmentsFound) + result) * 31;
        result = Double.hashCode(this.timeSavedSec) + result;
        return result;
    }

    @Override
    public final String toString() {
        return "LocalUsageStats(totalVideosScanned="
                + this.videosScanned
                + ", totalAudioSecScanned="
                + this.audioSecScanned
                + ", totalElapsedMs="
                + this.elapsedMs
                + ", totalSegmentsFound="
                + this.segmentsFound
                + ", totalTimeSavedSec="
                + this.timeSavedSec
                + ")";
    }

    /**
     * Copies the other four totals unchanged and replaces only timeSavedSec. stats must not be
     * null, since each field is read from it.
     */
    public static LocalUsageStats withTimeSavedSec(LocalUsageStats stats, double timeSavedSec) {
        return new LocalUsageStats(
            stats.videosScanned,
            stats.audioSecScanned,
            stats.elapsedMs,
            stats.segmentsFound,
            timeSavedSec
        );
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
