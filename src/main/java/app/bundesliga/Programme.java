/*
 * Holds the start, stop and title of an entry. Only the title is checked, for null, so stop is not
 * required to come after start. equals and hashCode cover all three fields, so two separately
 * built entries with the same values are equal, which NowNext's own equality relies on.
 */
package app.bundesliga;

import kotlin.jvm.internal.Intrinsics;

/** One entry of the EPG with start and stop times and a display title. */
public final class Programme {
    private final long start;
    private final long stop;
    private final String title;

    public Programme(long start, long stop, String title) {
        Intrinsics.checkNotNullParameter(title, "title");
        this.start = start;
        this.stop = stop;
        this.title = title;
    }

    public final long getStart() {
        return this.start;
    }

    public final long getStop() {
        return this.stop;
    }

    public final String getTitle() {
        return this.title;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof Programme)) {
                return false;
            }
            Programme programme = (Programme) obj;
            // All three fields must match; two entries that differ only in title are not equal.
            if (this.start != programme.start || this.stop != programme.stop || !Intrinsics.areEqual(this.title, programme.title)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the usual 31-multiplier scheme over start, stop and title, in the same field order
        // as equals.
        return ((Long.hashCode(this.start) * 31) + Long.hashCode(this.stop)) * 31 + this.title.hashCode();
    }

    public String toString() {
        return "Programme(start=" + this.start + ", stop=" + this.stop + ", title=" + this.title + ")";
    }
}
