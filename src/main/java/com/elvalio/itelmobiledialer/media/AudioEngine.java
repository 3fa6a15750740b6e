/*
 * Captures microphone audio and plays received audio for one RTP call over a single UDP socket.
 * start switches audio to communication mode, builds an AudioTrack and starts two threads. The
 * rtp-send thread reads 160-sample frames, applies inputGain (zero while muted), mu-law encodes
 * them behind a 12-byte header and paces them 20 ms apart. The rtp-receive thread decodes payload
 * type 0 as mu-law and any other type as big-endian 16-bit PCM, applies outputGain and writes to
 * the track. stop clears running and closes the socket, which ends both loops; each thread then
 * releases the device it opened.
 */
package com.elvalio.itelmobiledialer.media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Random;

/**
 * RTP audio of one call: 20 ms frames at 8 kHz recorded by AudioRecord are sent as PCMU (payload type 0);
 * received PCMU or raw 16-bit PCM (any other payload type, network byte order) is played on AudioTrack.
 */
public final class AudioEngine {
    /** Frames sent in the current call. */
    public static volatile int frameCount;
    /** Gain factors applied to the recorded (input) and the played (output) samples. */
    public static volatile float inputGain = 1f, outputGain = 1f;
    /**
     * One 20 ms frame at 8000 samples per second is 160 samples, which is 320 bytes of 16-bit PCM
     * or 160 bytes of mu-law.
     */
    private static final int RATE = 8000, SAMPLES = 160;
    private final DatagramSocket socket;
    private final AudioManager audio;
    private volatile InetSocketAddress remote;
    /**
     * These flags are written on the caller's thread and read by the two loop threads, hence
     * volatile.
     */
    private volatile boolean running, muted, soundOff;
    private AudioTrack track;

    /** Opens the local RTP socket; the call starts with {@link #start}, at the gains its screen's bars show first. */
    public AudioEngine(Context context) throws SocketException {
        // Resets the shared gains so each new engine starts at unity, whatever the previous call
        // left behind.
        inputGain = outputGain = 1f;
        socket = new DatagramSocket();
        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /** Local RTP port (for the SDP). */
    public int getPort() {
        return socket.getLocalPort();
    }

    /**
     * Takes effect only once per engine: a second call while running, or any call after stop has
     * closed the socket, returns at once.
     */
    public synchronized void start(InetSocketAddress to) {
        if (running || socket.isClosed()) return;
        remote = to;
        running = true;
        // Clears the loss counters so sequence gaps are measured from this stream's first packet.
        NetworkQualityMonitor.newStream();
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // The buffer is at least 160 * 8 = 1280 bytes, which is four 20 ms frames of 320 bytes, or
        // the platform minimum if that is larger.
        int size = Math.max(AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT), SAMPLES * 8);
        track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
        // Applies a sound-off chosen before the call started.
        track.setVolume(soundOff ? 0f : 1f);
        track.play();
        new Thread(this::sendLoop, "rtp-send").start();
        new Thread(this::receiveLoop, "rtp-receive").start();
    }

    public synchronized void stop() {
        // The send loop sees running false at its next check or fails its next send. Closing the
        // socket makes a blocked receive throw, so the receive loop ends and releases the track.
        running = false;
        socket.close();
        audio.setSpeakerphoneOn(false);
        setBluetooth(false);
        audio.setMode(AudioManager.MODE_NORMAL);
    }

    public void setMute(boolean on) {
        muted = on;
    }

    public void setSpeaker(boolean on) {
        audio.setSpeakerphoneOn(on);
    }

    public synchronized void setSoundOff(boolean off) {
        soundOff = off;
        if (track != null) track.setVolume(off ? 0f : 1f);
    }

    public void setBluetooth(boolean on) {
        // SCO is only stopped when it is on.
        if (on) audio.startBluetoothSco();
        else if (audio.isBluetoothScoOn()) audio.stopBluetoothSco();
        audio.setBluetoothScoOn(on);
    }

    private void sendLoop() {
        AudioRecord rec;
        try {
            rec = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(AudioRecord.getMinBufferSize(RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), SAMPLES * 8));
            rec.startRecording();
        } catch (RuntimeException e) {
            // With no recorder, n is 0 below, so every frame is zero-filled.
            rec = null; // no microphone: silence is sent
        }
        // pcm holds 160 little-endian 16-bit samples; pkt holds the 12-byte RTP header followed by
        // 160 mu-law bytes.
        byte[] pcm = new byte[SAMPLES * 2], pkt = new byte[12 + SAMPLES];
        int ssrc = new Random().nextInt();
        // Advancing a deadline by 20 ms per frame, instead of sleeping a fixed 20 ms, keeps the
        // average rate at 50 frames per second even when read and send take time.
        long next = System.nanoTime();
        for (int seq = 0; running; seq++) {
            int n = rec == null ? 0 : rec.read(pcm, 0, pcm.length);
            // Zero-fills whatever read did not deliver, including everything on a negative error
            // result, so a short read sends silence rather than the previous frame's tail.
            Arrays.fill(pcm, Math.max(n, 0), pcm.length, (byte) 0);
            // The timestamp counts samples, e.g. seq 3 gives 480.
            int ts = seq * SAMPLES;
            pkt[0] = (byte) 0x80; // version 2
            pkt[1] = 0; // PCMU
            // Only the low 16 bits of seq go on the wire, so the number wraps after 65535.
            pkt[2] = (byte) (seq >> 8); pkt[3] = (byte) seq;
            pkt[4] = (byte) (ts >> 24); pkt[5] = (byte) (ts >> 16); pkt[6] = (byte) (ts >> 8); pkt[7] = (byte) ts;
            pkt[8] = (byte) (ssrc >> 24); pkt[9] = (byte) (ssrc >> 16); pkt[10] = (byte) (ssrc >> 8); pkt[11] = (byte) ssrc;
            float g = muted ? 0f : inputGain;
            // Joins two little-endian bytes into a signed sample, e.g. 0x34, 0x12 gives 0x1234 =
            // 4660. It then scales the sample by the gain, clips it to 16 bits and mu-law encodes
            // it.
            for (int i = 0; i < SAMPLES; i++)
                pkt[12 + i] = ulaw(clip((short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8)) * g));
            try {
                socket.send(new DatagramPacket(pkt, pkt.length, remote));
                frameCount++;
            } catch (IOException e) {
                // A failed send, such as on a socket closed by stop, ends the loop.
                break;
            }
            next += 20_000_000L;
            // The remaining milliseconds to the deadline. When the thread is behind (wait <= 0),
            // the next frame is sent at once to catch up.
            long wait = (next - System.nanoTime()) / 1_000_000L;
            if (wait > 0) try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                break;
            }
        }
        if (rec != null) {
            try {
                rec.stop();
            } catch (IllegalStateException ignored) {
            }
            rec.release();
        }
    }

    private void receiveLoop() {
        // Each mu-law payload byte becomes two output bytes, so 1488 payload bytes of a full
        // 1500-byte datagram need at most 2976 bytes.
        byte[] in = new byte[1500], out = new byte[3000];
        try {
            // The 200 ms timeout lets the loop recheck running even when no packets arrive.
            socket.setSoTimeout(200);
        } catch (SocketException ignored) {
        }
        while (running) {
            DatagramPacket p = new DatagramPacket(in, in.length);
            try {
                socket.receive(p);
            } catch (SocketTimeoutException e) {
                continue;
            } catch (IOException e) {
                break;
            }
            int len = p.getLength(), n = 0;
            // A datagram shorter than the fixed RTP header is dropped uncounted.
            if (len < 12) continue;
            MediaCounters.packetCount++;
            // Passes the big-endian sequence number from header bytes 2 and 3.
            NetworkQualityMonitor.onPacket(((in[2] & 0xff) << 8) | (in[3] & 0xff));
            float g = outputGain;
            // The payload starts after the 12-byte header plus 4 bytes per CSRC, whose count is in
            // the low 4 bits of byte 0; e.g. 0x81 starts it at 16.
            for (int i = 12 + 4 * (in[0] & 0x0f); i < len; i++) {
                // For non-zero payload types, the ++i consumes the second byte of each big-endian
                // sample.
                int s = clip((in[1] & 0x7f) == 0 ? ulawDecode(in[i]) * g : (short) ((in[i] << 8) | (in[++i] & 0xff)) * g);
                out[n++] = (byte) s; // AudioTrack takes little-endian samples
                out[n++] = (byte) (s >> 8);
            }
            track.write(out, 0, n);
        }
        // The track is stopped and released on this thread, after its last write.
        track.stop();
        track.release();
    }

    private static int clip(float v) {
        // Saturates instead of wrapping, e.g. 20000 * 2 = 40000 becomes 32767.
        return (int) Math.max(-32768f, Math.min(32767f, v));
    }

    /** G.711 mu-law encoding of a 16-bit sample. */
    static byte ulaw(int s) {
        int sign = (s >> 8) & 0x80;
        if (sign != 0) s = -s;
        // Caps the magnitude so that, with the 0x84 bias added, it stays within 15 bits (32635 +
        // 132 = 32767).
        s = Math.min(s, 32635) + 0x84;
        int exp = 7;
        // exp is the position of the highest set bit minus 7. Example: 1000 + 132 = 1132 (0x46C)
        // has its top bit at 10, so exp is 3 and the mantissa is (1132 >> 6) & 0x0f = 1, giving
        // ~0x31 = 0xCE.
        for (int m = 0x4000; (s & m) == 0 && exp > 0; m >>= 1) exp--;
        return (byte) ~(sign | (exp << 4) | ((s >> (exp + 3)) & 0x0f));
    }

    static int ulawDecode(byte b) {
        // Reverses the encoding. For 0xCE, u = 0x31, so ((1 << 3) + 132) << 3 = 1120, and the
        // positive result is 1120 - 132 = 988.
        int u = ~b & 0xff, t = (((u & 0x0f) << 3) + 0x84) << ((u & 0x70) >> 4);
        return (u & 0x80) != 0 ? 0x84 - t : t - 0x84;
    }
}
