/*
 * Singleton bridge to the native analyzer library, which is loaded once when the class
 * initializes. Public methods forward to private native methods. Most of them catch any Throwable,
 * log it and fall back to a default, so a missing or broken library shows up as false, an empty
 * log or a no-op. The two frame-analysis calls are plain pass-throughs and verifyJniLink rethrows,
 * so these three let link errors reach the caller.
 */
package com.brilanex.analyzer;

import com.brilanex.app_sdk.loggers.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class JniConnector {

    private static JniConnector instance = null;
    /**
     * Set by the static block; a failed load still lets the class initialize, and native calls
     * then fail when they are made.
     */
    private static boolean libraryLoaded = false;


    static {
        try {
            System.loadLibrary("BrilanexAnalyzer");
            libraryLoaded = true;
        } catch (UnsatisfiedLinkError err) {
            libraryLoaded = false;
            Log.error("JniConnector", "Native code library failed to load.\n" + err);
        }
    }

    public static JniConnector getInstance()
    {
        if (instance == null) instance = new JniConnector();
        return instance;
    }

    private JniConnector()
    {

    }

    private native void analyzeBuffer(ByteBuffer input, ByteBuffer templatePixels, int[] results, int templatesWidth, int templatesHeight, boolean scanMarkers);

    private native void analyzeProcessedBuffer(ByteBuffer input, ByteBuffer templates, int[] results, int templatesWidth, int templatesHeight);

    private native boolean isAvailable();

    private native void destroy();

    private native void setDetectParams(float[] detectParams, int size);

    public native String getCompilationType();

    private native byte[] getCoreLogBuffer();

    private native int getCoreLogBufferSize(ByteBuffer json);

    /**
     * No try/catch here, so an UnsatisfiedLinkError from the native call reaches the caller.
     */
    public void analyzeFrame(ByteBuffer input, ByteBuffer templatePixels, int[] results, int templatesWidth, int templatesHeight, boolean scanMarkers)
    {
        analyzeBuffer(input, templatePixels, results, templatesWidth, templatesHeight, scanMarkers);
    }

    public void analyzeProcessedFrame(ByteBuffer frame, ByteBuffer templatePixels, int[] results, int templatesWidth, int templatesHeight)
    {
        analyzeProcessedBuffer(frame, templatePixels, results, templatesWidth, templatesHeight);
    }

    public boolean checkAvailable()
    {
        try
        {
            // Any Throwable, including a link error after a failed load, is reported as
            // unavailable.
            return isAvailable();
        } catch (Throwable t) {
            Log.error("JniConnector", "analyzeBuffer JNI error", t);
            return false;
        }
    }

    public void applyDetectParams(float[] detectParams, int numberOfParams)
    {
        try
        {
            setDetectParams(detectParams, numberOfParams);
        } catch (Throwable t) {
            Log.error("JniConnector", "setDetectParams JNI error", t);
        }
    }

    /**
     * Asks native code for the total byte count and uses its integer square root as a fixed line
     * width. Each slice is trimmed and only non-blank ones are kept. Example: 1600 bytes give 40
     * slices of 40 bytes; 0 bytes skips the loop and returns an empty string, as does any error.
     */
    public String getCoreLog()
    {
        String log = "";
        try
        {
            int length = getCoreLogBufferSize(null);
            int lineLen = (int)Math.sqrt(length);
            StringBuilder logBuilder = new StringBuilder(length);
            String line;
            byte[] data = getCoreLogBuffer();
            for (int i = 0; i < length; i += lineLen) {
                // copyOfRange zero-pads a slice that runs past the array end, and trim strips
                // those zero bytes.
                line = new String(Arrays.copyOfRange(data, i, i+lineLen)).trim();
                if (line.length() > 0) {
                    logBuilder.append(line + "\n");
                }
            }
            log = logBuilder.toString();
        } catch (Throwable t) {
            Log.error("JniConnector", "getCoreLog JNI error", t);
        }
        return log;
    }

    public void release()
    {
        try
        {
            destroy();
        } catch (Throwable t) {
            Log.error("JniConnector", "destroy JNI error", t);
        }
    }

    public void verifyJniLink() throws Exception {
        try
        {
            // Throws if the native link is broken; the result itself is not needed.
            isAvailable();
            Log.debug("JniConnector", "JniLink OK, CompilationType:" + getCompilationType());
        } catch (Throwable t) {
            Log.error("JniConnector", "isJniLinkOK JNI error", t);
            // Wraps the Throwable in a checked Exception so callers must handle a broken link.
            throw new Exception(t);
        }
    }
}
