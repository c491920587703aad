package com.welvelix.android.game;

import android.view.Surface;
import android.view.SurfaceHolder;

// Java side of the native present bridge; forwards the current surface to native code.
public final class Gow3Present {
    static {
        System.loadLibrary("gow3present");
    }

    /**
     * Static state: only one holder is bound per process at a time.
     */
    private static SurfaceHolder attached;
    private static SurfaceHolder.Callback callback;
    // Set once start() has been called, so framesIfLoaded() may query native code.
    private static boolean used;

    /**
     * Returns the native status unchanged unless it is "present running". Synchronized with
     * setSurface and stop, so surface updates do not interleave with start or shutdown.
     */
    public static synchronized String start(SurfaceHolder holder, String socketPath, int mode) {
        String r = nativeStart(socketPath, mode);
        // Set even when native start reports another status.
        used = true;
        // Any other status is returned unchanged and leaves the surface binding as it was.
        if (!r.equals("present running")) return r;
        // Drop the callback of a previously attached holder before binding the new one.
        if (attached != null && callback != null) attached.removeCallback(callback);
        attached = holder;
        callback = new SurfaceHolder.Callback() {
            public void surfaceCreated(SurfaceHolder h) { setSurface(h.getSurface()); }
            public void surfaceChanged(SurfaceHolder h, int format, int width, int height) { }
            // Passing null makes native code drop the destroyed surface.
            public void surfaceDestroyed(SurfaceHolder h) { setSurface(null); }
        };
        holder.addCallback(callback);
        // Attach the current surface if it is already valid, otherwise detach.
        setSurface(holder.getSurface().isValid() ? holder.getSurface() : null);
        return "bridge running: bionic present on " + socketPath;
    }

    private static synchronized void setSurface(Surface surface) {
        nativeSetSurface(surface);
    }

    public static long frames() {
        return nativeFrames();
    }

    // Returns 0 until start() has been called.
    public static long framesIfLoaded() {
        return used ? nativeFrames() : 0;
    }

    /**
     * Unbinds the holder, so no later surface change reaches native code, and shuts down the
     * native side.
     */
    public static synchronized void stop() {
        if (attached != null && callback != null) attached.removeCallback(callback);
        attached = null; callback = null;
        nativeShutdown();
    }

    private static native String nativeStart(String socketPath, int mode);

    private static native void nativeSetSurface(Surface surface);

    private static native long nativeFrames();

    private static native void nativeShutdown();
}
