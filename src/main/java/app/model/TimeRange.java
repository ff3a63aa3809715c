/*
 * Value type for a time range whose start is fixed, so only the end is stored. equals, hashCode
 * and toString all treat the start as the constant 0.0.
 */
package app.model;

// A range whose start is always 0.0.
public final class TimeRange {
    public final double end;

    public TimeRange(double end) {
        this.end = end;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TimeRange)) {
            return false;
        }

        TimeRange o = (TimeRange) other;
        // Both sides share the fixed start, so equality is decided by end alone.
        if (Double.compare(0.0, 0.0) != 0) {
            return false;
        }
        // Double.compare makes NaN ends equal and separates 0.0 from -0.0.
        if (Double.compare(this.end, o.end) != 0) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The fixed start seeds the hash, so the result depends only on end, as equals does.
        int result = Double.hashCode(0.0);
        result = Double.hashCode(this.end) + result * 31;
        return result;
    }

    @Override
    public final String toString() {
        return "TimeRange(start=0.0, end=" + this.end + ")";
    }
}
