package com.elvalio.itelmobiledialer.media;

/** Media statistics of the current call. */
public final class MediaCounters {
    /** RTP packets received (written by the receive thread only). */
    public static volatile int packetCount;

    private MediaCounters() {
    }
}
