package com.elvalio.itelmobiledialer.media;

/** Received and missing RTP packets since the last reset; missing ones come from sequence-number gaps. */
public final class NetworkQualityMonitor {
    private static int received, missing, lastSeq = -1;

    private NetworkQualityMonitor() {
    }

    /** Fed by the RTP receive path with each packet's sequence number. */
    public static synchronized void onPacket(int seq) {
        received++;
        int gap = lastSeq < 0 ? 0 : (seq - lastSeq - 1) & 0xffff;
        if (gap >= 0x8000) return; // a late packet, already counted as missing
        if (gap < 3000) missing += gap; // larger jumps start a new sequence
        lastSeq = seq;
    }

    /** A new stream starts: the next packet has no predecessor. */
    static synchronized void newStream() {
        lastSeq = -1;
        received = missing = 0;
    }

    public static synchronized int getReceivedCount() { return received; }

    public static synchronized int getMissingCount() { return missing; }

    public static synchronized void resetMissingCount() { missing = 0; }

    public static synchronized void resetReceivedCount() { received = 0; }
}
