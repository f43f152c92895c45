/*
 * Lets the user pick an image file and center-crops it to the required width and height from
 * settings. It then copies its pixels into two direct buffers and passes them to the native
 * analyzer, and paints the returned coordinate array into the marker views. The chosen mode,
 * processed or not, selects the native call and is saved with the file path, so onCreate can
 * reopen the last scan the same way. onResume re-reads the required size and sends the current
 * detection thresholds to the native side.
 */
package com.brilanex.app_sdk.activities;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.brilanex.analyzer.JniConnector;
import com.brilanex.analyzer.MarkerInfo;
import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.app_sdk.data.Vector3;
import com.brilanex.app_sdk.views.DialogFactory;
import com.brilanex.app_sdk.views.FolderView;

import java.io.File;
import java.nio.ByteBuffer;

public class FileScanActivity extends BaseActivity {

    private TextView                 filenameView;
    private ImageView                sourceImageView;
    private ViewGroup                markerWrapper;

    /**
     * Supplies the required frame size, the detection thresholds and the remembered last file and
     * mode.
     */
    private SettingsHelper           settings          = SettingsHelper.getInstance();
    /**
     * Direct buffers kept across scans and reused while they are large enough, so repeated scans
     * of the same size allocate nothing new.
     */
    private ByteBuffer               firstBuffer       = null;
    private ByteBuffer               secondBuffer      = null;
    /**
     * Frame size the crop produces and the native call is told; set in onCreate and again on each
     * onResume.
     */
    private int                      imageWidth;
    private int                      imageHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_file_scan);

        final View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons share one listener, and the clicked view picks the mode: the
                // processed button gives true, the other gives false.
                scanImage(v == findViewById(R.id.scan_processed_btn));
            }
        };

        findViewById(R.id.scan_image_btn).setOnClickListener(onClick);
        findViewById(R.id.scan_processed_btn).setOnClickListener(onClick);

        filenameView = (TextView) findViewById(R.id.filename);
        sourceImageView = (ImageView) findViewById(R.id.source_image);
        markerWrapper = (ViewGroup) findViewById(R.id.marker_wrapper);
        resetDisplay();

        // Reopen the last scanned image if the file still exists, in the same processed mode it
        // was scanned with. Its crop needs the required size before onResume refreshes it.
        imageWidth = settings.getReqWidth();
        imageHeight = settings.getReqHeight();
        String path = settings.getLastScannedImage();
        if (path != null && path.length() > 0){
            File image = new File(path);
            if(image.exists())
                loadImage(image, settings.isLastScannedImageProcessed());
        }

        super.onCreate(savedInstanceState);
    }

    private void resetDisplay(){
        filenameView.setText("");
        sourceImageView.setImageDrawable(null);
        // Uses the same array length and input type as scan results in scanBitmap, so clearing the
        // markers goes through the same painting path.
        new MarkerInfo(new int[33], MarkerInfo.InputArrayType.Full4CVPs32bytes).paintViews(markerWrapper);        // reset
    }


    public void scanImage(final boolean processed){
        // Clears the previous result before the chooser opens, so cancelling the chooser leaves an
        // empty screen.
        resetDisplay();
        DialogFactory.getInstance().createFileChooser(
                getContext(),
                null,
                new FolderView.FolderItemListener() {
                    @Override
                    public void onFileSelected(File item) {
                        // Path and mode are saved before loading starts, so a file that later
                        // fails to load is still the one reopened next time.
                        settings.setLastScannedImage(item.getAbsolutePath(), processed);
                        loadImage(item, processed);
                    }

                    @Override
                    public void onUnreadableDir(File dir) {
                        filenameView.setText("Error: failed to read file");
                    }
                }
        ).show();
    }

    private void loadImage(File item, final boolean processed) {
        filenameView.setText(item.getName());
        BitmapProcessor cropNeeded = new BitmapProcessor() {
            @Override
            public Bitmap process(Bitmap bitmap) {
                // A bitmap smaller than the required size in either dimension yields null, which
                // onLoadingComplete reports as a size error. A larger one is cut to a centered w
                // by h region and the uncropped bitmap is recycled; e.g. 1920x1080 cropped to
                // 1280x720 starts at (320, 180). An exact-size bitmap passes through unchanged.
                int w = imageWidth;
                int h = imageHeight;
                if (bitmap.getWidth() < w || bitmap.getHeight() < h) {
                    return null;
                }
                if (bitmap.getWidth() > w || bitmap.getHeight() > h) {
                    Bitmap newBitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - w) / 2, (bitmap.getHeight() - h) / 2, w, h);
                    bitmap.recycle();
                    bitmap = newBitmap;
                }
                return bitmap;
            }
        };
        // Caching is off, so each load decodes the file again and runs the crop. ARGB_8888 gives 4
        // bytes per pixel, matching the buffer size in scanBitmap, and EXIF orientation is applied
        // before the crop, so a rotated photo is judged by its upright size.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisk(false)
                .cacheInMemory(false)
                .resetViewBeforeLoading(false)
                .postProcessor(cropNeeded)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .considerExifParams(true)
                .build();
        ImageLoader.getInstance().loadImage(Uri.fromFile(item).toString(), options,
                new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        filenameView.setText("Error: failed read image");
                    }
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // Null here means the crop rejected the bitmap as too small.
                        if(loadedImage == null){
                            filenameView.setText("Error: wrong image size or orientation.\nPlease make sure that Width>="+imageWidth+" and Height>="+imageHeight);
                            return;
                        }
                        sourceImageView.setImageBitmap(loadedImage);
                        scanBitmap(loadedImage, processed);
                    }
                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }
                }
        );
    }

    private void scanBitmap(Bitmap bitmap, boolean processed) {
        // Four bytes per ARGB_8888 pixel; e.g. 1280x720 needs 3,686,400 bytes, and a buffer is
        // only reallocated when its capacity is below that.
        int size = imageWidth*imageHeight*4;
        if(firstBuffer == null || firstBuffer.capacity()<size){
            firstBuffer = ByteBuffer.allocateDirect(size);
        }
        // clear resets the position to zero so the pixel copy fills the buffer from its start.
        firstBuffer.clear();
        bitmap.copyPixelsToBuffer(firstBuffer);

        if(secondBuffer == null || secondBuffer.capacity()<size){
            secondBuffer = ByteBuffer.allocateDirect(size);
        }
        // The native calls take two frame buffers, and here both hold the same pixels.
        secondBuffer.clear();
        bitmap.copyPixelsToBuffer(secondBuffer);

        // Output array, of the same length resetDisplay uses; the native call fills it and it is
        // then painted as the result.
        int [] coordinates = new int[33];
        if(processed){
            JniConnector.getInstance().analyzeProcessedFrame(firstBuffer, secondBuffer, coordinates, imageWidth, imageHeight);
        } else {
            JniConnector.getInstance().analyzeFrame(firstBuffer, secondBuffer, coordinates, imageWidth, imageHeight, false);
        }

        new MarkerInfo(coordinates, MarkerInfo.InputArrayType.Full4CVPs32bytes).paintViews(markerWrapper);
   }


    public void pushColorTransform(){
        // Packs three Vector3 values into 12 floats grouped by component: the x values of dark,
        // bright, min and max first, then y, then z; e.g. mat[4] is dt.y and mat[11] is max.z. The
        // array is sent with probSize in one native call.
        int probSize = settings.getProbSize();

        Vector3 dt = settings.getDarkThresholds();
        Vector3 bt = settings.getBrightThresholds();
        Vector3 min = settings.getColorOptMinRange();
        Vector3 max = settings.getColorOptMaxRange();
        float [] mat = new float[12];

        int i = 0;
        mat[i++] = dt.x;
        mat[i++] = bt.x;
        mat[i++] = min.x;
        mat[i++] = max.x;

        mat[i++] = dt.y;
        mat[i++] = bt.y;
        mat[i++] = min.y;
        mat[i++] = max.y;

        mat[i++] = dt.z;
        mat[i++] = bt.z;
        mat[i++] = min.z;
        mat[i++] = max.z;

        JniConnector.getInstance().applyDetectParams(mat, probSize);        // update matrix
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on each resume, so a size changed elsewhere applies to the next crop and buffer
        // size.
        imageWidth = settings.getReqWidth();
        imageHeight = settings.getReqHeight();
        pushColorTransform();
    }
}
