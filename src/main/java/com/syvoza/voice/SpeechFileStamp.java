/*
 * Identifies one version of a path by seven numeric values. Two stamps are equal only when all
 * eight fields match, and precise() decides whether the values are detailed enough to be compared
 * at all.
 */
package com.syvoza.voice;

import java.util.Objects;

final class SpeechFileStamp {
    final String path;
    final long device;
    final long inode;
    final long bytes;
    final long modifiedSeconds;
    final long modifiedNanos;
    final long changedSeconds;
    final long changedNanos;

    SpeechFileStamp(String path, long device, long inode, long bytes,
                    long modifiedSeconds, long modifiedNanos,
                    long changedSeconds, long changedNanos) {
        this.path = path;
        this.device = device;
        this.inode = inode;
        this.bytes = bytes;
        this.modifiedSeconds = modifiedSeconds;
        this.modifiedNanos = modifiedNanos;
        this.changedSeconds = changedSeconds;
        this.changedNanos = changedNanos;
    }

    /**
     * Needs a positive inode and both nanosecond parts in 1..999,999,999. A stamp whose nanos are
     * exactly 0, as with whole-second times, therefore never counts as precise.
     */
    boolean precise() {
        return inode > 0
                && modifiedNanos > 0 && modifiedNanos < 1_000_000_000L
                && changedNanos > 0 && changedNanos < 1_000_000_000L;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof SpeechFileStamp)) {
            return false;
        }
        SpeechFileStamp other = (SpeechFileStamp) object;
        // path must be non-null here; hashCode uses the same eight fields, so equal stamps hash
        // alike.
        return path.equals(other.path)
                && device == other.device
                && inode == other.inode
                && bytes == other.bytes
                && modifiedSeconds == other.modifiedSeconds
                && modifiedNanos == other.modifiedNanos
                && changedSeconds == other.changedSeconds
                && changedNanos == other.changedNanos;
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, device, inode, bytes, modifiedSeconds,
                modifiedNanos, changedSeconds, changedNanos);
    }
}
