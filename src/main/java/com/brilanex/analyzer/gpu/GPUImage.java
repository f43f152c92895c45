package com.brilanex.analyzer.gpu;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.opengl.GLSurfaceView;

import com.brilanex.app_sdk.loggers.Log;

/**
 * The main accessor for GPUImage functionality. This class helps to do common
 * tasks through a simple interface.
 */
public class GPUImage {
    private final GPUImageRenderer renderer;
    private GLSurfaceView glSurfaceView;
    private GPUImageFilter filter;
    private final Context context;

    /**
     * Instantiates a new GPUImage object.
     *
     * @param context the context
     */
    public GPUImage(final Context context) throws Exception {
        // The constructor refuses to build when the device reports less than OpenGL ES 2.0. It
        // also refuses when the check itself fails, because isSupported returns false on any
        // Throwable.
        if (!isSupported(context)) {
            throw new Exception("OpenGL ES 2.0 is not supported on this phone.");
        }

        this.context = context;
        filter = new GPUImageFilter();
        // The renderer is created synchronous, so frame listeners run on the GL thread inside the
        // draw call and no updater thread is started.
        renderer = new GPUImageRenderer(filter, this.context, false);
    }

    public GLSurfaceView getGLSurfaceView() {
        return glSurfaceView;
    }

    /**
     * Checks if OpenGL ES 2.0 is supported on the current device.
     *
     * @param context the context
     * @return true, if supported
     */
    public static boolean isSupported(final Context context) {
        boolean supported = false;
        try {
            ActivityManager activityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            ConfigurationInfo configurationInfo = activityManager
                    .getDeviceConfigurationInfo();
            // reqGlEsVersion keeps the major version in the upper 16 bits and the minor version in
            // the lower 16, so 0x20000 is version 2.0.
            supported = configurationInfo.reqGlEsVersion >= 0x20000;
        }
        catch (Throwable e) {
            Log.error("GPUImage", "Error verifying OpenGL version", e);
        }
        return supported;
    }

    /**
     * A scale type.
     */
    public enum ScaleType {

        CENTER_INSIDE,

        CENTER_CROP
    }

    /**
     * Sets the GLSurfaceView which will display the preview.
     *
     * @param view the GLSurfaceView
     */
    public void setGLSurfaceView(final GLSurfaceView view) {
        glSurfaceView = view;
        // GLSurfaceView accepts the client version and config chooser only before setRenderer, so
        // this order must stay. The config is 8 bits per RGBA channel, a 16-bit depth buffer and
        // no stencil, matching the RGBA_8888 surface format.
        glSurfaceView.setEGLContextClientVersion(2);
        glSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);

        glSurfaceView.getHolder().setFormat(PixelFormat.RGBA_8888);
        glSurfaceView.setRenderer(renderer);
        // In this mode a frame is drawn only when requestRender is called, so queued renderer work
        // waits until someone requests a render.
        glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        glSurfaceView.requestRender();
    }

    /**
     * Request the preview to be rendered again.
     */
    public void requestRender() {
        // Before a view is set this does nothing.
        if (glSurfaceView != null) {
            glSurfaceView.requestRender();
        }
    }

    /**
     * Sets the filter which should be applied to the preview.
     *
     * @param filter the new filter
     */
    public void setFilter(final GPUImageFilter filter) {
        // The renderer swaps filters on the GL thread at its next draw, and the render request
        // makes that draw happen.
        this.filter = filter;
        renderer.setFilter(this.filter);
        requestRender();
    }

    /**
     * Adds a frame listener, which receives the pixels read from the crop region
     *
     * @param frameListener the listener to add
     */
    public void addFrameListener(final GPUImageRenderer.FrameListener frameListener) {
        renderer.addFrameListener(frameListener);
    }

    /**
     * Removes a frame listener
     *
     * @param frameListener the listener to remove
     */
    public void removeFrameListener(final GPUImageRenderer.FrameListener frameListener) {
        renderer.removeFrameListener(frameListener);
    }

    /**
     * Adds a callback, which will be posted to the main thread
     *
     * @param callback the callback to add
     */
    public void addOnFrameRenderedCallback(final Runnable callback) {
        renderer.addOnFrameRenderedCallback(callback);
    }

    /**
     * Removes a callback
     *
     * @param callback the callback to remove
     */
    public void removeOnFrameRenderedCallback(final Runnable callback) {
        renderer.removeOnFrameRenderedCallback(callback);
    }

    public GPUImageRenderer getRenderer() {
        return renderer;
    }

    /**
     * p is the crop centre in output pixels. The renderer sizes its read buffer to w*h*4 bytes and
     * recomputes the read origin on a later draw.
     */
    public void setCrop(final Point p, int w, int h) {
        Log.info("GPUImage", "GPUImage setCrop( point(" + p.x + "," + p.y + "), w=" + w + ",h=" + h + ")");
        renderer.setCropRegion(p, w, h);
    }
}
