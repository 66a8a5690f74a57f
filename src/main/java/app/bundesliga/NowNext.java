/*
 * Holds a current and a following Programme as a value pair. Either may be null, since the
 * constructor has no null checks and equals, hashCode and toString all cope with null.
 */
package app.bundesliga;

import kotlin.jvm.internal.Intrinsics;

public final class NowNext {
    private final Programme now;

    private final Programme next;

    public NowNext(Programme now, Programme next) {
        this.now = now;
        this.next = next;
    }

    public final Programme getNext() {
        return this.next;
    }

    public final Programme getNow() {
        return this.now;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof NowNext)) {
                return false;
            }
            NowNext nowNext = (NowNext) obj;
            if (!Intrinsics.areEqual(this.now, nowNext.now) || !Intrinsics.areEqual(this.next, nowNext.next)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // A null side counts as 0, so two nulls hash to 0. Because now is multiplied by 31,
        // swapping now and next usually changes the hash.
        return (this.now == null ? 0 : this.now.hashCode()) * 31 + (this.next == null ? 0 : this.next.hashCode());
    }

    public String toString() {
        return "NowNext(now=" + this.now + ", next=" + this.next + ")";
    }
}
