/*
 * Copies raw PCM that a producer writes into a FIFO to an AudioTrack. start() launches one
 * high-priority daemon thread that creates and opens the FIFO and builds and starts the track. The
 * thread then creates a .ready marker file and sets state to READY, which awaitReady() polls for.
 * It copies whole frames until stopped; any failure releases the track and pipe and rebuilds both
 * after a pause. stop(), pause() and resume() run on other threads and reach the worker only
 * through volatile fields, and current() lets an outdated worker see that it was replaced.
 */
package com.welvelix.android.game;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

// Reads 48 kHz 16-bit stereo PCM from a FIFO and plays it through an AudioTrack.
final class AudioBridge {
    private static final int RATE = 48000;
    /**
     * Bytes per frame: two 16-bit channels, 2 × 2 = 4.
     */
    private static final int FRAME = 4;
    /**
     * The Linux fcntl command that resizes a pipe buffer, passed to Os.fcntlInt below.
     */
    private static final int F_SETPIPE_SZ = 1031;

    // Delay before retrying after a failed setup or a broken stream.
    private static final long REINIT_BACKOFF_MS = 250;

    /**
     * state is INIT while the first setup runs, READY once a track plays and the marker exists,
     * and FAILED after stop(); awaitReady() waits only while it is INIT.
     */
    private static final int STATE_INIT = 0;
    private static final int STATE_READY = 1;
    private static final int STATE_FAILED = -1;

    private final File fifo;
    /**
     * Marker path is the FIFO path plus .ready; it exists only while a track is set up and the
     * worker is reading.
     */
    private final File ready;
    private volatile boolean running;
    // The thread the latest start() began; a thread of an earlier start() ends instead of reading.
    private volatile Thread worker;
    private volatile int state = STATE_INIT;
    // Kept as fields so stop() can reach the current track and pipe from another thread.
    private volatile AudioTrack track;
    private volatile RandomAccessFile pipeHandle;
    /**
     * Read by run() when it builds a track and when writes stall, so a pause or resume still holds
     * after a rebuild.
     */
    private volatile boolean wantPlay = true;

    AudioBridge(File fifo) {
        this.fifo = fifo;
        this.ready = new File(fifo.getPath() + ".ready");
    }

    void start() {
        if (running) return;
        // Clearing the marker before the thread starts keeps awaitReady() from accepting one left
        // by an earlier run.
        ready.delete();
        state = STATE_INIT;
        running = true;
        wantPlay = true;
        Thread t = new Thread(this::run, "DMC4SE-audio");
        t.setPriority(Thread.MAX_PRIORITY);
        t.setDaemon(true);
        // worker is set before the thread runs, so current() is already true on the thread's first
        // check.
        worker = t;
        t.start();
    }

    void stop() {
        running = false;
        wantPlay = false;
        // FAILED makes a waiting awaitReady() return false at its next poll.
        state = STATE_FAILED;
        ready.delete();
        // Pause the track and close the pipe so run() leaves a pending read or write.
        AudioTrack t = track;
        if (t != null) {
            try {
                t.pause();
            } catch (Exception ignored) {
            }
        }
        RandomAccessFile p = pipeHandle;
        if (p != null) {
            try {
                p.close();
            } catch (IOException ignored) {
            }
        }
    }

    void pause() {
        // A track built later reads this flag when deciding whether to play.
        wantPlay = false;
        AudioTrack t = track;
        if (t != null) {
            try {
                t.pause();
            } catch (Exception ignored) {
            }
        }
    }

    void resume() {
        wantPlay = true;
        AudioTrack t = track;
        if (t != null) {
            try {
                t.play();
            } catch (Exception ignored) {
            }
        }
    }

    boolean awaitReady(long ms) {
        // Polls every 10 ms while state is INIT, so a 500 ms wait allows about 50 polls. True
        // needs READY, a running bridge and the marker, so a bridge that failed and deleted its
        // marker reports false.
        long deadline = System.currentTimeMillis() + ms;
        while (state == STATE_INIT && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return state == STATE_READY && running && ready.isFile();
    }

    private void run() {
        Log.i("Devil May Cry 4", "audio bridge started");
        while (current()) {
            AudioTrack openedTrack = null;
            RandomAccessFile openedPipe = null;
            try {
                File parent = fifo.getParentFile();
                if (parent != null) parent.mkdirs();
                // A failed stat counts as not a FIFO, so that path is deleted and recreated.
                if (fifo.exists() && !isFifo(fifo)) fifo.delete();
                // Mode 0600 gives read and write access only to the app's own user.
                if (!fifo.exists()) Os.mkfifo(fifo.getPath(), 0600);
                // Opened read-write so this process holds both ends of the FIFO: the open does not
                // wait for a producer, and a producer closing does not end the stream.
                RandomAccessFile pipe = new RandomAccessFile(fifo, "rw");
                openedPipe = pipe;
                try (FileInputStream in = new FileInputStream(pipe.getFD())) {
                    // Published only now, so that stop() can close it and end a blocking read.
                    pipeHandle = pipe;
                    FileDescriptor fd = pipe.getFD();
                    try {
                        // Asks for an 8192-byte pipe buffer to keep little audio queued; if
                        // refused, the default size stays.
                        Os.fcntlInt(fd, F_SETPIPE_SZ, 8192);
                    } catch (Exception ignored) {
                    }

                    // The buffer is at least 9600 bytes: at 4 bytes per frame that is 2400 frames,
                    // 50 ms at 48 kHz; a larger device minimum is used as is.
                    AudioTrack t = new AudioTrack.Builder()
                            .setAudioAttributes(new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_GAME)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                    .build())
                            .setAudioFormat(new AudioFormat.Builder()
                                    .setSampleRate(RATE)
                                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                                    .build())
                            .setBufferSizeInBytes(Math.max(
                                    AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_STEREO,
                                            AudioFormat.ENCODING_PCM_16BIT),
                                    9600))
                            .setTransferMode(AudioTrack.MODE_STREAM)
                            .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                            .build();
                    if (t.getState() != AudioTrack.STATE_INITIALIZED) {
                        throw new IOException("AudioTrack is not initialized");
                    }
                    openedTrack = t;
                    track = t;
                    // While paused, the track is built without playing and the play check is
                    // skipped.
                    if (wantPlay) t.play();
                    if (wantPlay && t.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                        throw new IOException("AudioTrack did not start");
                    }
                    // The marker is created only after the track is ready, and awaitReady()
                    // accepts readiness only once it exists.
                    if (ready.exists() && !ready.delete()) {
                        throw new IOException("cannot clear stale ready marker");
                    }
                    if (!ready.createNewFile()) {
                        throw new IOException("audio ready marker could not be created");
                    }
                    state = STATE_READY;
                    Log.i("Devil May Cry 4", "audio: ready (48 kHz, s16 stereo)");

                    // Only whole frames are written; a partial frame is carried to the next read.
                    byte[] buf = new byte[4096];
                    int carry = 0, emptyWrites = 0;
                    while (current()) {
                        // New bytes land after the carried partial frame, so at most 4096 minus
                        // carry bytes are read.
                        int n = in.read(buf, carry, buf.length - carry);
                        // End-of-file counts as a broken stream and leads to a rebuild.
                        if (n < 0) throw new IOException("FIFO read EOF");
                        if (n == 0) {
                            Thread.sleep(5);
                            continue;
                        }
                        // Example: carry 2 and n 1001 give total 1003 and dataSize 1000, so 250
                        // frames are written and 3 bytes remain.
                        int src = 0, total = carry + n, dataSize = total / FRAME * FRAME;
                        while (src < dataSize && current()) {
                            int written = t.write(buf, src, dataSize - src, AudioTrack.WRITE_BLOCKING);
                            if (written == 0) {
                                // Nothing accepted: restart playback if it should be running, then wait.
                                if (wantPlay && t.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                                    try {
                                        t.play();
                                    } catch (Exception ignored) {
                                    }
                                }
                                // Logs the 1st, 201st, 401st and so on of consecutive empty
                                // writes; a successful write resets the count.
                                if (++emptyWrites % 200 == 1) {
                                    Log.d("Devil May Cry 4", "audio: write returned 0 (paused/stalled)");
                                }
                                Thread.sleep(5);
                                continue;
                            }
                            if (written < 0) throw new IOException("AudioTrack.write failed: " + written);
                            src += written;
                            emptyWrites = 0;
                            if (t.getState() != AudioTrack.STATE_INITIALIZED) {
                                throw new IOException("AudioTrack became uninitialized");
                            }
                        }
                        // carry becomes total minus dataSize, 3 in the example, and those bytes
                        // move to the front of buf.
                        carry += n - dataSize;
                        if (carry > 0) System.arraycopy(buf, dataSize, buf, 0, carry);
                    }
                }
            } catch (Exception e) {
                // After stop() the failure is expected from the closed pipe, so the loop exits
                // without logging; so does the thread of an earlier start().
                if (current()) {
                    Log.w("Devil May Cry 4", "audio bridge reinitializing: " + e.getClass().getSimpleName() + ": " + e.getMessage());
                } else {
                    break;
                }
            } finally {
                // Release what this attempt opened; the shared track field is cleared only if it
                // still refers to this attempt's track.
                if (openedTrack != null) {
                    try {
                        openedTrack.stop();
                    } catch (Exception ignored) {
                    }
                    try {
                        openedTrack.release();
                    } catch (Exception ignored) {
                    }
                }
                if (track == null || openedTrack == track) track = null;
                if (openedPipe != null) {
                    try {
                        openedPipe.close();
                    } catch (IOException ignored) {
                    }
                }
                if (pipeHandle == openedPipe) pipeHandle = null;
                // When stopped, stop() has already deleted the marker, and a later start() owns it.
                if (current()) ready.delete();
            }
            // A stopped or replaced thread exits without waiting; otherwise it retries after
            // REINIT_BACKOFF_MS.
            if (!current()) break;
            try {
                Thread.sleep(REINIT_BACKOFF_MS);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        Log.i("Devil May Cry 4", "audio bridge stopped");
    }

    // True while this thread belongs to the latest start() and stop() has not been called since.
    private boolean current() {
        return running && worker == Thread.currentThread();
    }

    private static boolean isFifo(File file) {
        try {
            return OsConstants.S_ISFIFO(Os.stat(file.getPath()).st_mode);
        } catch (Exception ignored) {
            return false;
        }
    }
}
