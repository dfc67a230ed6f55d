/*
 * Snapshot of a content stream's progress: the ids picked for the day, the position within them,
 * and the ids already used in the current cycle. Instances are never changed in place.
 * withRotationIndex builds a copy that shares both lists and swaps only the index.
 */
package app.scripture2;

import java.util.ArrayList;
import java.util.List;

import collections.EmptyItemList;
import runtime.Checks;

public final class StreamState {
    public final List dailyIds;

    public final int rotationIndex;

    public final List cycleUsedIds;

    /**
     * dailyIds is checked non-null here but cycleUsedIds is not. hashCode calls cycleUsedIds
     * directly, so it must be non-null too, while equals tolerates null.
     */
    public StreamState(List dailyIds, int rotationIndex, List cycleUsedIds) {
        Checks.checkParameter(dailyIds, "dailyIds");
        this.dailyIds = dailyIds;
        this.rotationIndex = rotationIndex;
        this.cycleUsedIds = cycleUsedIds;
    }

    public static StreamState withRotationIndex(StreamState streamState, int rotationIndex) {
        return new StreamState(streamState.dailyIds, rotationIndex, streamState.cycleUsedIds);
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof StreamState)) {
            return false;
        }
        StreamState it = (StreamState)other;
        if (!Checks.areEqual(this.dailyIds, it.dailyIds)) {
            return false;
        }
        if (this.rotationIndex != it.rotationIndex) {
            return false;
        }
        return Checks.areEqual(this.cycleUsedIds, it.cycleUsedIds);
    }

    public final int hashCode() {
        return ((this.dailyIds.hashCode() * 31 + Integer.hashCode(this.rotationIndex)) * 31) + this.cycleUsedIds.hashCode();
    }

    public final String toString() {
        return "StreamState(dailyIds=" + this.dailyIds + ", rotationIndex=" + this.rotationIndex + ", cycleUsedIds=" + cycleUsedIds + ')';
    }

    // Starts at rotation 0 with no used ids; bit 1 of flags also empties the daily ids
    public StreamState(ArrayList dailyIds, int flags) {
        // rotationIndex and cycleUsedIds are always reset. For example, flags 0 keeps the given
        // ids, and flags 1 or 3 replaces them with the shared empty list.
        this((flags & 1) != 0 ? EmptyItemList.INSTANCE : dailyIds, 0, EmptyItemList.INSTANCE);
    }
}
