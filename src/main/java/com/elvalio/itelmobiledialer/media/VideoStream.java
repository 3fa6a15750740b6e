package com.elvalio.itelmobiledialer.media;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/** RTP video of one call: each encoded frame goes out as packets of payload type 96, the last one marked. */
public final class VideoStream {
    /** The stream of the connected video call, null when there is none. */
    public static volatile VideoStream current;
    /** Packets received back from the other side in the current call. */
    public static volatile int receivedCount;
    private final DatagramSocket socket;
    private final ExecutorService out = Executors.newSingleThreadExecutor();
    private InetSocketAddress remote;
    private int seq;

    public VideoStream() throws SocketException {
        socket = new DatagramSocket();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void start(InetSocketAddress to) {
        remote = to;
        receivedCount = 0;
        current = this;
        new Thread(() -> {
            byte[] b = new byte[1500];
            try {
                while (true) {
                    socket.receive(new DatagramPacket(b, b.length));
                    receivedCount++;
                }
            } catch (IOException e) {
                // closed
            }
        }, "rtp-video-receive").start();
    }

    public void stop() {
        if (current == this) current = null;
        out.shutdown();
        socket.close();
    }

    /** Sends one encoded frame (off the caller's thread) to the current call, if any. */
    public static void sendFrame(byte[] frame, long timeUs) {
        VideoStream s = current;
        if (s != null) try {
            s.out.execute(() -> s.send(frame, (int) (timeUs * 9 / 100)));
        } catch (RejectedExecutionException e) {
            // the call has just ended
        }
    }

    private void send(byte[] frame, int ts) {
        for (int at = 0; at < frame.length; at += 1200) {
            int n = Math.min(1200, frame.length - at);
            byte[] p = new byte[12 + n];
            p[0] = (byte) 0x80;
            p[1] = (byte) (96 | (at + n == frame.length ? 0x80 : 0));
            p[2] = (byte) (seq >> 8); p[3] = (byte) seq++;
            p[4] = (byte) (ts >> 24); p[5] = (byte) (ts >> 16); p[6] = (byte) (ts >> 8); p[7] = (byte) ts;
            System.arraycopy(frame, at, p, 12, n);
            try {
                socket.send(new DatagramPacket(p, p.length, remote));
            } catch (IOException e) {
                return;
            }
        }
    }
}
