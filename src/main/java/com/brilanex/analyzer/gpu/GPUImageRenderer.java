/*
 * Renders a camera SurfaceTexture through an OpenGL ES 2.0 filter and passes the pixels of a
 * screen crop region to registered frame listeners. GLSurfaceView calls onSurfaceCreated,
 * onSurfaceChanged and onDrawFrame on the GL thread. Other threads reach that thread only by
 * queuing Runnables with runOnDraw, and onDrawFrame runs them before it draws. While listeners
 * exist, each draw runs the main filter and, once a read origin is known, copies the crop region
 * with glReadPixels into one shared direct buffer. That buffer goes to listeners either inline or
 * through a ClientsUpdater thread woken on the frameListeners monitor; the display filter then
 * draws the texture to the screen. setCropRegion and readPixels both lock frameListeners, so a
 * crop change cannot land in the middle of a read.
 */
package com.brilanex.analyzer.gpu;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.brilanex.analyzer.utils.OpenGlUtils;
import com.brilanex.analyzer.utils.TextureRotation;
import com.brilanex.app_sdk.data.ResultCallback;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public class GPUImageRenderer implements GLSurfaceView.Renderer {

        /**
         * Background thread used only in asynchronous mode: it sleeps on the frameListeners
         * monitor until drawFrame calls notifyAll after a read, then delivers the buffer off the
         * GL thread.
         */
        private class ClientsUpdater extends Thread {
            private boolean running = false;
            /**
             * True while this thread is delivering a frame; drawFrame skips reading new pixels
             * while it is set, so the shared buffer is not overwritten mid-delivery.
             */
            public volatile Boolean updating = false;

            @Override
            public void run() {
                while (running) {
                    synchronized (frameListeners) {
                        try { // synch with frame listeners reading buffer
                            // wait releases the frameListeners monitor so the GL thread can read
                            // pixels and notify; notifyClients runs with the monitor held again.
                            frameListeners.wait();
                            updating = true;
                            notifyClients();
                        }
                        catch (InterruptedException e) {
                            // stopRunning clears the flag and then interrupts this wait, so an
                            // interrupt with running false is the normal shutdown path and is not
                            // logged.
                            if (running) {
                                //if not running then wake up from destroy()
                                Log.e("GPUImageRenderer", "mRgbClientsUpdater got InterruptedException", e);
                            }
                        }
                        updating = false;
                    }
                }
                Log.d("GPUImageRenderer", "Z is dead");
            }

            @Override
            public synchronized void start() {
                // The flag is set before the thread starts so the run loop does not exit straight
                // away.
                running = true;
                super.start();
            }

            public synchronized void stopRunning() {
                running = false;
                this.interrupt();
            }
        }

        /**
         * Four x,y corner pairs spanning clip space from -1 to 1: bottom-left, bottom-right,
         * top-left, top-right.
         */
        static final float[] cubeVertices = {-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f,};

        private GPUImageFilter filter;

        private final FloatBuffer cubeBuffer;
        private final FloatBuffer textureBuffer;

        private final Queue<Runnable> runOnDrawQueue;
        private final List<Runnable> renderedCallbacks;

        ClientsUpdater clientsUpdater;
        /**
         * Besides holding the listeners, this list is the monitor for the crop fields, the read
         * buffer and the ClientsUpdater handshake.
         */
        private final List<FrameListener> frameListeners = new ArrayList<FrameListener>();

        private int outputWidth;
        private int outputHeight;
        private int imageWidth;
        private int imageHeight;

        private Rotation rotation;
        private boolean flipHorizontal;
        private boolean flipVertical;
        private GPUImage.ScaleType scaleType = GPUImage.ScaleType.CENTER_CROP;

        private final Context context;

        private SurfaceTexture surfaceTexture = null;
        private int textureId = OpenGlUtils.NO_TEXTURE;
        private long lastFpsTime;
        private long lastReadTime;
        private int frameRate;

        private int frameCount = 0;
        private final Boolean asynchronous;
        private Point cropCenter;
        private GPUImageFilter displayFilter;
        /**
         * -1 means no read origin yet: setCropRegion resets both to -1, and the next drawFrame
         * computes the origin instead of reading, so the first read uses the new crop.
         */
        int readX = -1;
        int readY = -1;
        /**
         * Direct buffer of cropWidth * cropHeight * 4 RGBA bytes, reused for every read and handed
         * to every listener.
         */
        ByteBuffer readBuffer;
        private int cropWidth;
        private int cropHeight;

        public GPUImageRenderer(final GPUImageFilter filter, Context context, boolean asynchronous) {
            this.asynchronous = asynchronous;
            this.filter = filter;
            this.context = context;
            runOnDrawQueue = new LinkedList<Runnable>();
            renderedCallbacks = new ArrayList<Runnable>();

            // Direct, native-order buffers are used because GL reads vertex data from native
            // memory; 4 bytes per float.
            cubeBuffer = ByteBuffer.allocateDirect(cubeVertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            cubeBuffer.put(cubeVertices).position(0);
            textureBuffer = ByteBuffer.allocateDirect(TextureRotation.TEXTURE_NO_ROTATION.length * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer();
            // Fills textureBuffer and cubeBuffer right away, so the buffers hold coordinates
            // before the first draw.
            applyRotation(Rotation.NORMAL, false, false);

            lastFpsTime = 0;	frameRate = 0;
          
            displayFilter = new GPUImageFilter();
        }

        @Override
        public void onSurfaceCreated(final GL10 unused, final EGLConfig config) {
            GLES20.glDisable(GL10.GL_DEPTH_TEST);
            displayFilter.init();
            filter.init();
         }

        @Override
        public void onSurfaceChanged(final GL10 gl, final int width, final int height) {
            // Output size must be stored before the crop reset and scaling below, because both
            // read it.
            this.outputWidth = width;
            this.outputHeight = height;
            // Re-centres the crop at half its own size, which puts the read origin at 0,0, the
            // lower-left corner in GL window coordinates. This also forces the origin to be
            // recomputed for the new surface size.
            setCropRegion(new Point(cropWidth/2, cropHeight/2), cropWidth, cropHeight);
            GLES20.glViewport(0, 0, width, height);
            GLES20.glUseProgram(filter.getProgram());
            filter.onOutputSizeChanged(width, height);
            displayFilter.onOutputSizeChanged(width, height);
            adjustImageScaling();
        }

        @Override
        public void onDrawFrame(final GL10 gl) {
            GLES20.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
                try {
                    // Queued tasks such as filter swaps, texture creation and scaling updates run
                    // first, so this frame draws with their results.
                    runPendingRunnables(runOnDrawQueue);
                    drawFrame(gl);
                    if (surfaceTexture != null) {
                        // Latches the newest camera frame into textureId. When no SurfaceTexture
                        // exists yet, the display filter draws whatever the texture currently
                        // holds.
                        surfaceTexture.updateTexImage();
                    }
                    displayFilter.onDraw(textureId, cubeBuffer, textureBuffer);
                } catch (Exception e) {
                    android.util.Log.e("GPUImageRenderer", "onDrawFrame() error", e);
                }
        }

        /**
         * Counts delivered frames, not draws. For example, 30 notifyClients calls within one
         * window give frameRate 30. The first call only starts the window, and callbacks are
         * posted to the main looper once per window of at least 1000 ms.
         */
        private void updateFps() {
            frameCount++;
            long now = System.currentTimeMillis();
            if (lastFpsTime == 0) {
                lastFpsTime = System.currentTimeMillis();
            }
            if (now - lastFpsTime >= 1000) {
                if (frameCount > 0) {
                    frameRate = frameCount;
                    lastFpsTime = now;
                    frameCount = 0;
                    // Callbacks are posted to the ui thread
                    synchronized (renderedCallbacks) {
                        for (Runnable callback : renderedCallbacks) {
                            new Handler(context.getMainLooper()).post(callback);
                        }
                    }
                }
            }
        }

        /**
         * Draws a frame. Reads the crop region for the frameListeners if
         * needed.
         *
         * @param gl
         */
        private void drawFrame(final GL10 gl) {
            // With no listeners, nothing is drawn here and only the display filter runs in
            // onDrawFrame.
            if (frameListeners.size() > 0) {
                // For 90 and 270 degree rotations the horizontal flip is inverted just for the
                // filter pass and restored at the end, so the display pass keeps the caller's
                // flip.
                if (rotation == Rotation.ROTATION_270 || rotation == Rotation.ROTATION_90) {
                    flipHorizontal = !flipHorizontal;
                }
                adjustImageScaling();
                filter.onDraw(textureId, cubeBuffer, textureBuffer);
                // A read happens only after computeReadOrigin has run on an earlier frame; the
                // else branch below does that once per crop change.
                if (readX != -1 || readY != -1) {
                    synchronized (asynchronous) {
                        if (asynchronous) {
                            // In asynchronous mode a frame is read only when the updater is idle,
                            // so frames that arrive during a slow delivery are dropped, not
                            // queued.
                            if (clientsUpdater != null && !clientsUpdater.updating) {
                                synchronized (frameListeners) {
                                    readPixels(gl);
                                    // Wakes ClientsUpdater, which can only resume after this block
                                    // releases the monitor.
                                    frameListeners.notifyAll();
                                }
                            }
                        }
                        else {
                            synchronized (frameListeners) {
                                readPixels(gl);
                                // Synchronous mode delivers on the GL thread, so slow listeners
                                // stall rendering.
                                notifyClients();
                            }
                        }
                    }
                } else if (cropWidth > 0 && cropHeight > 0) {
                    // Requires cropCenter to be set, which setCropRegion guarantees before
                    // cropWidth and cropHeight can be positive.
                    computeReadOrigin();
                }
                if (rotation == Rotation.ROTATION_270 || rotation == Rotation.ROTATION_90) {
                    flipHorizontal = !flipHorizontal;
                }
                // Recomputes coordinates with the restored flip for the display filter.
                adjustImageScaling();
            }
        }

    
    
        private void notifyClients() {
            updateFps();
            if (readBuffer != null) {
                synchronized (frameListeners) {
                    // iterate over a copy, finished listeners are removed while notifying
                    for (final FrameListener frameListener : new ArrayList<FrameListener>(frameListeners)) {
                        try {
                            frameListener.onFrame(readBuffer);
                            if (frameListener.isFinished()) {
                                // In asynchronous mode, removing the last listener stops this
                                // updater thread; a later addFrameListener starts a new one.
                                removeFrameListener(frameListener);
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        private void runPendingRunnables(final Queue<Runnable> pendingRunnablesQueue) {
            // The queue lock is held while tasks run, so runOnDraw calls from other threads wait
            // until the queue is drained. Tasks queued on the GL thread itself run in the same
            // pass.
            synchronized (pendingRunnablesQueue) {
                while (!pendingRunnablesQueue.isEmpty()) {
                    final Runnable runnable = pendingRunnablesQueue.poll();
                    runnable.run();
                }
            }
        }

     
        public void releaseSurfaceTexture() {
            if (surfaceTexture != null) {
                surfaceTexture.release();
                surfaceTexture = null;
            }
        }

        /**
         * This must run on the GL thread, because glGenTextures needs a current context. Each call
         * generates a new texture name, which the filters then draw, and releases the previous
         * SurfaceTexture and its texture name. Scaling is
         * recomputed only when the width changes.
         */
        public SurfaceTexture createSurfaceTexture(final int width, final int height) {
            // Sets up a SurfaceTexture and associates it with a texture name.
            final int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            // The new texture name is generated first, then the old SurfaceTexture is released and
            // its texture deleted, so textureId is never left pointing at a deleted name.
            releaseSurfaceTexture();
            if (textureId != OpenGlUtils.NO_TEXTURE) {
                GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            }
            textureId = textures[0];
            surfaceTexture = new SurfaceTexture(textureId);
            try {
                if (imageWidth != width) {
                    imageWidth = width;
                    imageHeight = height;
                    adjustImageScaling();
                }
            } catch (final Exception e) {
                Log.e("GPUImageRenderer", "setUpSurfaceTexture error", e);
            }
            try {
                surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                    @Override
                    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                        // Runs on whatever thread SurfaceTexture delivers frame callbacks on, so
                        // updateTexture only queues work for the GL thread.
                        updateTexture(width, height);

                    }
                });
            } catch (Throwable e) {
                Log.e("GPUImageRenderer", "setUpSurfaceTexture error", e);
            }
            // surfaceTexture is now ready for use and has been set up to work
            // with this instance of GPUImageRenderer.
            return surfaceTexture;
        }

        /**
         * Creates the surface texture on the gl thread and hands it to the
         * callback, if one is given.
         *
         * @param width
         * @param height
         */
        public void createSurfaceTextureAsync(final int width, final int height, final ResultCallback<SurfaceTexture> callback) {
            runOnDraw(new Runnable() {
                @Override
                public void run() {
                    // Runs on the GL thread, so the callback is also invoked there, not on the
                    // caller's thread.
                    createSurfaceTexture(width, height);
                    if (callback != null) {
                        callback.onResult(surfaceTexture, null);
                    }
                }
            });
        }

 
        private void updateTexture(final int width, final int height) {
            try {
                    // The camera image reaches the texture through updateTexImage in onDrawFrame;
                    // only the scaling is queued here. At most one task is queued: a frame that
                    // arrives while any task is pending, including a filter swap, adds none.
                    if (runOnDrawQueue.isEmpty()) {
                        // Runnable.run() is executed on the gl rendering thread context
                        runOnDraw(new Runnable() {
                                @Override
                                public void run() {
                                        if (imageWidth != width) {
                                            imageWidth = width;
                                            imageHeight = height;

                                        }
                                        adjustImageScaling();

                                }
                            });
                    }
            } catch (final Exception e) {
                // On failure, frame notifications are switched off for this SurfaceTexture, and
                // scaling stops updating until createSurfaceTexture is called again.
                surfaceTexture.setOnFrameAvailableListener(null);
            }
        }


        public void setFilter(final GPUImageFilter filter) {
            // Deferred to the GL thread because destroy and init make GL calls. The old filter is
            // destroyed before the new one is initialised, and the new one gets the last known
            // output size, which is 0 before onSurfaceChanged.
            runOnDraw(new Runnable() {
             @Override
                public void run() {
                    final GPUImageFilter oldFilter = GPUImageRenderer.this.filter;
                    GPUImageRenderer.this.filter = filter;
                    if (oldFilter != null) {
                        oldFilter.destroy();
                    }
                    if (GPUImageRenderer.this.filter != null) {
                        GPUImageRenderer.this.filter.init();
                        GLES20.glUseProgram(GPUImageRenderer.this.filter.getProgram());
                        GPUImageRenderer.this.filter.onOutputSizeChanged(outputWidth, outputHeight);
                    }
                }
            });
        }

 
        public int getFrameRate() {
            return frameRate;
        }

        public long getLastReadTime() {
            return lastReadTime;
        }

        /**
         * Scales the image to cover the output and then either crops texture coordinates
         * (CENTER_CROP) or shrinks the quad. Example: output 1080x1920 and image 1280x720 at
         * NORMAL give ratioMax 2.667 and a new size of 3413x1920. That makes ratioWidth 3.160 and
         * ratioHeight 1.0, so distHorizontal is 0.342: texture x runs from 0.342 to 0.658 and y
         * keeps its full range.
         */
        private void adjustImageScaling() {
            float outputWidth = this.outputWidth;
            float outputHeight = this.outputHeight;
            // A 90 or 270 degree rotation swaps output width and height, so ratios compare the
            // image against the rotated output.
            if (rotation == Rotation.ROTATION_270 || rotation == Rotation.ROTATION_90) {
                outputWidth = this.outputHeight;
                outputHeight = this.outputWidth;
            }

            final float ratio1 = outputWidth / imageWidth;
            final float ratio2 = outputHeight / imageHeight;
            final float ratioMax = Math.max(ratio1, ratio2);
            final int imageWidthNew = Math.round(imageWidth * ratioMax);
            final int imageHeightNew = Math.round(imageHeight * ratioMax);

            final float ratioWidth = imageWidthNew / outputWidth;
            final float ratioHeight = imageHeightNew / outputHeight;

            // Starts from the unscaled quad and the rotation's texture coordinates; only one of
            // the two is changed below.
            float[] cubeBuff = cubeVertices;
            float[] textureCords = TextureRotation.getRotation(rotation, 
            		flipHorizontal, flipVertical);
            
            if (scaleType == GPUImage.ScaleType.CENTER_CROP) {
                // Here we compute how big the viewport is compared to the image as it will be displayed
                final float distHorizontal = (1 - 1 / ratioWidth) / 2;
                final float distVertical = (1 - 1 / ratioHeight) / 2;
                // and here we change texture coordinates
                textureCords = new float[]{
                        addDistance(textureCords[0], distHorizontal), addDistance(textureCords[1],
                        distVertical), addDistance(textureCords[2], distHorizontal),
                        addDistance(textureCords[3], distVertical), addDistance(textureCords[4],
                        distHorizontal), addDistance(textureCords[5], distVertical),
                        addDistance(textureCords[6], distHorizontal), addDistance(textureCords[7],
                        distVertical),
                };
            } else {
                // scale cube coordinates
                cubeBuff = new float[]{
                        cubeVertices[0] / ratioHeight, cubeVertices[1] / ratioWidth,
                        cubeVertices[2] / ratioHeight, cubeVertices[3] / ratioWidth,
                        cubeVertices[4] / ratioHeight, cubeVertices[5] / ratioWidth,
                        cubeVertices[6] / ratioHeight, cubeVertices[7] / ratioWidth,
                };
            }
            // Both buffers are refilled in place and rewound, so filters drawing from them read
            // from the start.
            cubeBuffer.clear();
            cubeBuffer.put(cubeBuff).position(0);
            textureBuffer.clear();
            textureBuffer.put(textureCords).position(0);
        }

        private float addDistance(float coordinate, float distance) {
            // Any coordinate other than 0 is treated as the far edge. For example, with distance
            // 0.342, 0 becomes 0.342 and 1 becomes 0.658.
            return coordinate == 0.0f ? distance : 1 - distance;
        }

        public void setRotationWithFlip(Rotation rotation, boolean horizontalFlip, boolean verticalFlip) {
            applyRotation(rotation, horizontalFlip, verticalFlip);
        }
        

        public void setRotation(final Rotation rotation) {
            // Scaling is recomputed on the caller's thread, not queued to the GL thread.
            this.rotation = rotation;
            adjustImageScaling();
        }

        public void applyRotation(final Rotation rotation, final boolean flipHorizontal, final boolean flipVertical) {
            // Flips are stored before setRotation so the recomputation uses them.
            this.flipHorizontal = flipHorizontal;
            this.flipVertical = flipVertical;
            setRotation(rotation);
        }

        protected void runOnDraw(final Runnable runnable) {
            synchronized (runOnDrawQueue) {
                runOnDrawQueue.add(runnable);
            }
        }

        public static interface FrameListener {
            /**
             * The buffer is the shared read buffer with its position at 0. Its contents are
             * overwritten by the next read, so a listener keeping them must copy them.
             */
            void onFrame(ByteBuffer frame);

            /**
             * Checked after every onFrame; true removes the listener.
             */
            boolean isFinished();
        }

        protected void addFrameListener(final FrameListener frameListener) {
            synchronized (this.frameListeners) {
                // The updater thread is started only in asynchronous mode, on the first listener,
                // and only when none is already running.
                if (asynchronous && frameListeners.isEmpty() && clientsUpdater == null) {
                    clientsUpdater = new ClientsUpdater();
                    clientsUpdater.start();
                }
                frameListeners.add(frameListener);
            }
        }

        protected void removeFrameListener(final FrameListener frameListener) {
            synchronized (frameListeners) {
                frameListeners.remove(frameListener);
                if (asynchronous && frameListeners.isEmpty() && clientsUpdater != null) {
                    clientsUpdater.stopRunning();
                    clientsUpdater = null;
                }
            }
        }

        protected void addOnFrameRenderedCallback(final Runnable callback) {
            synchronized (renderedCallbacks) {
                renderedCallbacks.add(callback);
            }
        }

        protected void removeOnFrameRenderedCallback(final Runnable callback) {
            synchronized (renderedCallbacks) {
                renderedCallbacks.remove(callback);
            }
        }

    
        private void computeReadOrigin() {
            // Places the crop around its centre and clamps it to the output. Example: output
            // 1080x1920, crop 200x100 centred at 1050,960: readX 950 would overrun 1080, so it
            // becomes 880, and readY stays 910.
            readX = cropCenter.x - cropWidth / 2 < 0 ? 0 : cropCenter.x - cropWidth / 2;
            readY = cropCenter.y - cropHeight / 2 < 0 ? 0 : cropCenter.y - cropHeight / 2;
            if (cropCenter.x + cropWidth / 2 > outputWidth)
                readX = outputWidth - cropWidth;
            if (cropCenter.y + cropHeight / 2 > outputHeight)
                readY = outputHeight - cropHeight;
        }

        /**
         * Reads the crop region of what is displayed on the screen and returns a
         * ByteBuffer containing the pixel information.
         *
         * @param gl
         * @return
         */
        private ByteBuffer readPixels(GL10 gl) {
            synchronized (frameListeners) {
                // Records when pixels were last read; getLastReadTime exposes it.
                lastReadTime = System.currentTimeMillis();
        
                readBuffer.clear();
                // Reads cropWidth by cropHeight RGBA bytes from the current framebuffer, starting
                // at the lower-left origin readX, readY.
                gl.glReadPixels(readX, readY, cropWidth, cropHeight,
                        GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, readBuffer);
                // Leaves the position at 0 so each listener reads from the first byte.
                readBuffer.rewind(); // make sure we rewind
            }
            return readBuffer;
        }

        // Center Point, width and height
        public void setCropRegion(Point centerPoint, int w, int h) {
            synchronized (frameListeners) {
                this.cropCenter = centerPoint;
                this.cropWidth = w;
                this.cropHeight = h;
                readX = -1;
                readY = -1;

                // 4 bytes per RGBA pixel. For example, a 200x100 crop needs 80000 bytes.
                final int allocationSize = this.cropHeight * this.cropWidth * 4;

                // de-allocate the pixel buffer and create a new one
                if (this.readBuffer != null && this.readBuffer.capacity() != allocationSize) {
                    // The buffer is kept when the byte count is unchanged, even if width and
                    // height swap, and replaced only when the size differs.
                    this.readBuffer = null;
                }
                if (this.readBuffer == null) {
                    this.readBuffer = ByteBuffer.allocateDirect(allocationSize);
                }
            }
        }
    }
