// Stand-in for com.czt.mp3recorder.MP3Recorder (microphone + MP3 encoder, a device). Plain: there is
// no microphone here, so it records silence. Between start() and stop() an encoder thread writes to
// the file one silent MPEG-1 Layer III frame (44100 Hz, 128 kbit/s, mono, 1152 samples) for every
// 1152/44100 s of wall time; after stop() it writes the frames still due and closes the file
// shortly afterwards. The file is a valid MP3 of the recorded length, and the volume is 0.
package com.czt.mp3recorder;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MP3Recorder {
    private static final String TAG = "MP3Recorder";

    private static final int SAMPLE_RATE = 44100;
    private static final int SAMPLES_PER_FRAME = 1152;
    private static final int BIT_RATE = 128000;
    // 144 * 128000 / 44100 = 417.96 bytes a frame: 417 bytes, or 418 with the padding slot, which
    // is used as often as needed to keep the bit rate.
    private static final int FRAME_BYTES = 144 * BIT_RATE / SAMPLE_RATE;
    private static final int FRAME_REST = 144 * BIT_RATE % SAMPLE_RATE;
    private static final long FRAME_MILLIS = 1000L * SAMPLES_PER_FRAME / SAMPLE_RATE;

    private final File file;
    private volatile boolean recording = false;
    private volatile long stopNanos;

    public MP3Recorder(File file) {
        this.file = file;
    }

    public void start() throws IOException {
        if (recording) {
            return;
        }
        final OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
        final long startNanos = System.nanoTime();
        recording = true;
        Thread encoder = new Thread(new Runnable() {
            @Override
            public void run() {
                encode(out, startNanos);
            }
        }, TAG);
        encoder.setDaemon(true);
        encoder.start();
    }

    public void stop() {
        if (!recording) {
            return;
        }
        stopNanos = System.nanoTime();
        recording = false;
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * 0..2000; the input is silence, so 0.
     */
    public int getVolume() {
        return 0;
    }

    private void encode(OutputStream out, long startNanos) {
        byte[] frame = silentFrame(false);
        byte[] paddedFrame = silentFrame(true);
        long written = 0;
        int rest = 0;
        try {
            while (true) {
                boolean last = !recording;
                long until = last ? stopNanos : System.nanoTime();
                long due = (until - startNanos) * SAMPLE_RATE / SAMPLES_PER_FRAME / 1000000000L;
                for (; written < due; written++) {
                    rest += FRAME_REST;
                    if (rest >= SAMPLE_RATE) {
                        rest -= SAMPLE_RATE;
                        out.write(paddedFrame);
                    } else {
                        out.write(frame);
                    }
                }
                if (last) {
                    break;
                }
                Thread.sleep(FRAME_MILLIS);
            }
        } catch (IOException | InterruptedException e) {
            Log.e(TAG, "encoding stopped", e);
            recording = false;
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                Log.e(TAG, "closing " + file, e);
            }
        }
    }

    /**
     * A frame header (MPEG-1, Layer III, no CRC, 128 kbit/s, 44100 Hz, mono) followed by zero side
     * info and zero main data, which decode as silence.
     */
    private static byte[] silentFrame(boolean padded) {
        byte[] frame = new byte[FRAME_BYTES + (padded ? 1 : 0)];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) (0x90 | (padded ? 0x02 : 0x00));
        frame[3] = (byte) 0xC4;
        return frame;
    }
}
