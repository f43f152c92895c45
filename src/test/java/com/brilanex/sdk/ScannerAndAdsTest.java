package com.brilanex.sdk;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.hardware.Camera;
import android.webkit.WebView;

import com.brilanex.analyzer.JniConnector;
import com.brilanex.analyzer.MarkerInfo;
import com.brilanex.analyzer.gpu.GPUImageRenderer;
import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.activities.BrilanexAdActivity;
import com.brilanex.app_sdk.activities.CameraScanActivity;
import com.brilanex.app_sdk.activities.InteractiveAdActivity;
import com.brilanex.app_sdk.activities.SettingsActivity;
import com.brilanex.app_sdk.data.GlobalData;
import com.brilanex.analyzer.camera.CameraContainer;
import android.view.MotionEvent;
import android.view.View;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import com.brilanex.app_sdk.data.RecentScansContainer;
import com.brilanex.app_sdk.data.SettingsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.IntBinaryOperator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J3, J4, J4a, J18: markers performed by the host and detected in camera frames. */
@RunWith(RobolectricTestRunner.class)
public class ScannerAndAdsTest extends StartedSdkTest {
    /** The demo marker's cells, row by row: its code id is "33" + these digits. */
    static final int[] DEMO_CELLS = {1, 2, 3, 4, 5, 6, 1, 2, 3};
    /**
     * Indexed by cell value; each entry is 0xRRGGBB as drawFrame takes it, so cell 0 is drawn in
     * black.
     */
    private static final int[] PALETTE = {0x000000, 0xff0000, 0x00ff00, 0xffff00, 0x0000ff, 0xff00ff, 0x00ffff};

    @Test
    public void performMarkerOpensTheAdAndReportsEvents() throws Exception {
        // Cleared so the event checks below see only this test's events.
        server.events.clear();
        // The labels are given with a space and in this order, but the request and the event are
        // expected to carry them trimmed and in the order autumn, summer.
        Brilanex.setCustomAdLabel("summer, autumn");
        Brilanex.setAppUserId("user-7");
        Brilanex.setUserInfo(Collections.singletonMap("name", "Ada"));
        BaseHost host = Robolectric.buildActivity(BaseHost.class).setup().get();
        Brilanex.performMarker("33123456123", host);
        // getNextStartedActivity returns null until the SDK starts something, which is what keeps
        // the wait going.
        Intent opened = SdkTestSupport.await(() -> shadowOf(host).getNextStartedActivity());
        assertEquals(BrilanexAdActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("33123456123", opened.getStringExtra("markerId"));
        // Both events must reach the server.
        assertTrue(SdkTestSupport.await(() -> eventNamed("ViewContent") && eventNamed("ReplayMarker")));
        // The marker's content request must carry the custom label in its query.
        assertTrue(server.requests.stream().anyMatch(request -> request.contains("/content/marker/33123456123?") && request.contains("customLabel=autumn,summer")));
        String event = server.events.stream().filter(body -> body.contains("\"Event_name\":\"ViewContent\"")).findFirst().get();
        assertTrue(event, event.contains("\"customTags\":[\"autumn\",\"summer\"]") && event.contains("\"appUserId\":\"user-7\"")
                && event.contains("\"name\":\"Ada\""));
    }

    @Test
    public void immediateActionRunsItsUrlAction() throws Exception {
        server.events.clear();
        BaseHost host = Robolectric.buildActivity(BaseHost.class).setup().get();
        SdkTestSupport.installBrowser(host, "https://www.example.com/now");
        // The opened intent must carry the marker's URL, and the action must then be reported as
        // an event.
        Brilanex.performMarker("33000000001", host);
        Intent opened = SdkTestSupport.await(() -> shadowOf(host).getNextStartedActivity());
        assertNotNull(opened);
        assertTrue(opened.toUri(0), opened.toUri(0).contains("example.com/now"));
        assertTrue(SdkTestSupport.await(() -> eventNamed("BrilanexAdAction")));
    }

    @Test
    public void unknownMarkerReportsErrorMarkerContent() throws Exception {
        BaseHost host = Robolectric.buildActivity(BaseHost.class).setup().get();
        // No marker with this id exists, so the only sign of the result is the error event.
        Brilanex.performMarker("33999999999", host);
        assertTrue(SdkTestSupport.await(() -> eventNamed("ErrorMarkerContent")));
    }

    @Test
    public void scannerDetectsTheMarkerInAFrameAndLoadsItsAd() throws Exception {
        CameraScanActivity scanner = openScanner();
        // Frames must be drawn at the size the scanner requested, or the analyzer would not read
        // them as the scanner expects.
        int width = (Integer) SdkTestSupport.field(scanner, "mReqWidth"), height = (Integer) SdkTestSupport.field(scanner, "mReqHeight");
        // The listener that would be handed each RGBA frame; calling it directly stands in for the
        // camera.
        GPUImageRenderer.FrameListener frames = (GPUImageRenderer.FrameListener) SdkTestSupport.field(scanner, "mProcessOnRGBAAvailable");
        List<String> contents = Collections.synchronizedList(new ArrayList<String>());
        Brilanex.getInstance().setBrilanexMarkerContentCallback((markerId, details) -> contents.add(markerId + " " + details));
        ByteBuffer frame = drawMarker(width, height, DEMO_CELLS);
        WebView webView = scanner.findViewById(R.id.webview);
        // The frame is pushed again on each try until the web view has loaded a URL ending in the
        // marker id. DEMO_CELLS reads 123456123, so the id is "33" plus that, 33123456123.
        String loaded = SdkTestSupport.await(() -> {
            frames.onFrame(frame);
            String url = shadowOf(webView).getLastLoadedUrl();
            return url != null && url.contains("#/33123456123") ? url : null;
        });
        assertTrue(loaded, loaded.startsWith("http://" + server.address() + "/static.example/viewer/index.html#/33123456123"));
        assertTrue(SdkTestSupport.await(() -> eventNamed("DetectedMarker")));
        // The frame was pushed many times, yet exactly one content callback is expected, carrying
        // the marker id and the WEB_AD type.
        assertTrue(contents.toString(), contents.size() == 1 && contents.get(0).startsWith("33123456123 ") && contents.get(0).contains("WEB_AD"));
        // back closes the ad, not the scanner
        scanner.onBackPressed();
        assertEquals(View.GONE, scanner.findViewById(R.id.webviewIad).getVisibility());
        assertFalse(scanner.isFinishing());
    }

    @Test
    public void scannerOpensAQrCodeUrl() throws Exception {
        CameraScanActivity scanner = openScanner();
        int width = (Integer) SdkTestSupport.field(scanner, "mReqWidth"), height = (Integer) SdkTestSupport.field(scanner, "mReqHeight");
        GPUImageRenderer.FrameListener frames = (GPUImageRenderer.FrameListener) SdkTestSupport.field(scanner, "mProcessOnRGBAAvailable");
        // The code is encoded as a square of width by width pixels.
        com.google.zxing.common.BitMatrix qr = new com.google.zxing.qrcode.QRCodeWriter()
                .encode("https://www.example.com/qr", com.google.zxing.BarcodeFormat.QR_CODE, width, width);
        // Rows at or below width are left white, since the matrix has only width rows.
        ByteBuffer frame = drawFrame(width, height, (x, y) -> y < width && qr.get(x, y) ? 0x000000 : 0xffffff);
        Intent opened = SdkTestSupport.await(() -> {
            frames.onFrame(frame);
            return shadowOf(scanner).getNextStartedActivity();
        });
        // A decoded QR URL is opened as a plain view intent with that URL as its data.
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.example.com/qr", opened.getDataString());
        assertTrue(SdkTestSupport.await(() -> eventNamed("DetectedCodeMarker")));
    }

    @Test
    public void nativeScanOpensTheInteractiveAdAndKeepsItInRecentScans() throws Exception {
        // With the NATIVE ad environment, a scan opens the interactive ad activity instead of
        // loading the web view.
        SettingsHelper.getInstance().setBrilanexAdEnv(SettingsHelper.BrilanexAdEnv.NATIVE);
        CameraScanActivity scanner = openScanner();
        int width = (Integer) SdkTestSupport.field(scanner, "mReqWidth"), height = (Integer) SdkTestSupport.field(scanner, "mReqHeight");
        GPUImageRenderer.FrameListener frames = (GPUImageRenderer.FrameListener) SdkTestSupport.field(scanner, "mProcessOnRGBAAvailable");
        ByteBuffer frame = drawMarker(width, height, DEMO_CELLS);
        Intent opened = SdkTestSupport.await(() -> {
            frames.onFrame(frame);
            return shadowOf(scanner).getNextStartedActivity();
        });
        assertEquals(InteractiveAdActivity.class.getName(), opened.getComponent().getClassName());
        // The recent scan is stored under the CMS marker id, not the 33-prefixed code id.
        assertEquals("4152526314252536", RecentScansContainer.getInstance().get(0).MarkerID);
        // the ad's image was preloaded into the disk cache, so opening the ad fetches nothing more
        String image = RecentScansContainer.getInstance().get(0).getActionSetByOrder(0).ActionSetImage;
        assertTrue(image, com.brilanex.app_sdk.data.DataManager.getInstance().isCached(image));
        // Counts the requests for the ad's image; substring(4) drops the "GET " prefix, leaving
        // the path that the image URL ends with.
        java.util.function.LongSupplier fetches = () -> server.requests.stream().filter(request -> image.endsWith(request.substring(4))).count();
        // One fetch so far, made while the scan was handled, before the ad opened.
        assertEquals(1, fetches.getAsLong());
        InteractiveAdActivity ad = Robolectric.buildActivity(InteractiveAdActivity.class, opened).setup().get();
        assertNotNull(SdkTestSupport.await(((android.widget.ImageView) ad.findViewById(R.id.image_view))::getDrawable));
        // The count is still one after the ad shows its image, so the image came from the disk
        // cache.
        assertEquals(1, fetches.getAsLong());
    }

    @Test
    public void nativeScanReportsAVoucherThenAnUnknownMarker() throws Exception {
        SettingsHelper.getInstance().setBrilanexAdEnv(SettingsHelper.BrilanexAdEnv.NATIVE);
        List<String> detected = Collections.synchronizedList(new ArrayList<String>());
        // The scanner callback gets the text, the params and an analysis message; nulls are
        // recorded as "null" by the concatenation.
        Brilanex.getInstance().setBrilanexScannerCallback((text, params, analysis) -> detected.add(text + "|" + params + "|" + analysis));
        CameraScanActivity scanner = openScanner();
        int width = (Integer) SdkTestSupport.field(scanner, "mReqWidth"), height = (Integer) SdkTestSupport.field(scanner, "mReqHeight");
        GPUImageRenderer.FrameListener frames = (GPUImageRenderer.FrameListener) SdkTestSupport.field(scanner, "mProcessOnRGBAAvailable");
        ByteBuffer voucher = drawMarker(width, height, new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1});
        assertTrue(SdkTestSupport.await(() -> {
            frames.onFrame(voucher);
            return detected.contains("Vendor|SAVE10|null");
        }));
        // All cells 2 is not in the data, so the callback gets only the analysis message, and the
        // SDK also reports a load error.
        ByteBuffer unknown = drawMarker(width, height, new int[]{2, 2, 2, 2, 2, 2, 2, 2, 2});
        assertTrue(SdkTestSupport.await(() -> {
            frames.onFrame(unknown);
            return detected.contains("null|null|Marker detected but wasn't found in Database");
        }));
        assertTrue(sdk.callbacks.contains("error: " + scanner.getString(R.string.marker_id_not_found)));
    }

    @Test
    public void scannerShowsTheHostsOverlayAndHidesPoweredBy() throws Exception {
        View overlay = new View(RuntimeEnvironment.getApplication());
        // The overlay is set before the scanner opens, so the scanner adds it to its custom views
        // container as it starts.
        Brilanex.setOverlayView(overlay);
        Brilanex.setBrilanexLogoVisible(false);
        CameraScanActivity scanner = openScanner();
        assertSame(scanner.findViewById(R.id.custom_views_container), overlay.getParent());
        assertEquals(View.GONE, scanner.findViewById(R.id.powered_by).getVisibility());
    }

    @Test
    public void scannerControlsStepExposureSaveFramesAndRevealSettings() throws Exception {
        CameraScanActivity scanner = openScanner();
        GPUImageRenderer.FrameListener frames = (GPUImageRenderer.FrameListener) SdkTestSupport.field(scanner, "mProcessOnRGBAAvailable");
        ByteBuffer blank = drawFrame((Integer) SdkTestSupport.field(scanner, "mReqWidth"), (Integer) SdkTestSupport.field(scanner, "mReqHeight"), (x, y) -> 0xffffff);
        // The starting value; each click should move it by exactly one step.
        int exposure = CameraContainer.getInstance().getExposureCompensation();
        scanner.findViewById(R.id.increase_exposure).performClick();
        // The change shows up while frames are being processed, so frames are pushed until it
        // does.
        assertTrue(SdkTestSupport.await(() -> {
            frames.onFrame(blank);
            return CameraContainer.getInstance().getExposureCompensation() == exposure + 1;
        }));
        // stepping stops at the camera's maximum, and the button pointing past it turns off
        View increase = scanner.findViewById(R.id.increase_exposure);
        // The loop clicks from exposure + 1 up to max + 1, one click more than it takes to reach
        // max. With exposure 0 and max 2, the value is 1 before the loop; the clicks go to 2, then
        // try 3, and it must stay at 2.
        int max = CameraContainer.getInstance().getMaxExposureCompensation();
        for (int step = exposure + 1; step <= max + 1; step++) {
            increase.performClick();
            assertTrue(SdkTestSupport.await(() -> {
                frames.onFrame(blank);
                // A pending step is cleared to 0 once a frame has applied it, so each click is
                // fully handled before the next.
                return (Integer) SdkTestSupport.field(scanner, "mNewExposure") == 0;
            }));
        }
        assertEquals(max, CameraContainer.getInstance().getExposureCompensation());
        assertFalse(increase.isEnabled());

        // Shoot saves the next frame that is processed, so frames are pushed until its toast
        // appears.
        scanner.findViewById(R.id.shoot_btn).performClick();
        assertTrue(SdkTestSupport.await(() -> {
            frames.onFrame(blank);
            return "Frame saved".equals(ShadowToast.getTextOfLatestToast());
        }));
        assertTrue(GlobalData.getInstance().getPicturesDir().list().length > 0);
        // the saved frame itself goes to the media scanner, not just its folder
        assertTrue(org.robolectric.shadows.ShadowMediaScannerConnection.getSavedPaths().stream().anyMatch(path -> path.endsWith(".png")));

        View settings = scanner.findViewById(R.id.settings_btn);
        assertEquals(View.INVISIBLE, settings.getVisibility());
        // Touches on the left area once and then the right area three times reveal the hidden
        // settings button.
        for (int id : new int[]{R.id.left, R.id.right, R.id.right, R.id.right}) {
            scanner.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        }
        assertEquals(View.VISIBLE, settings.getVisibility());
        settings.performClick();
        // The button opens the SDK's settings screen.
        assertEquals(SettingsActivity.class.getName(), shadowOf(scanner).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deviceTesterUploadsItsCapturesToTheDeviceLab() throws Exception {
        // The controller is kept so the scanner can be paused and resumed after the camera and
        // mode change.
        ActivityController<BrilanexScannerActivity> controller = startScanner();
        CameraScanActivity scanner = controller.get();
        // a camera that zooms up to 30 steps
        Camera.Parameters camera = ((Camera) SdkTestSupport.field(CameraContainer.getInstance(), "camera")).getParameters();
        camera.set("zoom-supported", "true");
        camera.set("max-zoom", "30");
        SettingsHelper.getInstance().setScannerViewMode(SettingsHelper.ScannerViewMode.DeviceTester);
        // The pause and resume make the scanner set up again with zoom support and the
        // DeviceTester mode.
        controller.pause().resume();
        GPUImageRenderer.FrameListener frames = (GPUImageRenderer.FrameListener) SdkTestSupport.field(scanner, "mProcessOnRGBAAvailable");
        ByteBuffer blank = drawFrame((Integer) SdkTestSupport.field(scanner, "mReqWidth"), (Integer) SdkTestSupport.field(scanner, "mReqHeight"), (x, y) -> 0xffffff);
        Object tester = SdkTestSupport.field(scanner, "mViewCameraDeviceTester");
        // The tester's steps in order; for each one, frames are pushed until the tester's mode
        // field names that step.
        for (String next : new String[]{"ZoomTuning", "LightboxAF", "LightboxD65", "Screen", "Finish"}) {
            assertEquals(next, SdkTestSupport.await(() -> {
                frames.onFrame(blank);
                return next.equals(String.valueOf(SdkTestSupport.field(tester, "mode"))) ? next : null;
            }));
            if (next.equals("ZoomTuning")) {
                // a touch at the top of the zoom bar is its maximum; the focus step offers the focus modes
                android.widget.SeekBar zoom = scanner.findViewById(R.id.tester_zoom_bar);
                zoom.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 0, 0));
                // 30 is the max-zoom set on the camera above.
                assertEquals(30, zoom.getProgress());
                android.widget.Spinner focus = scanner.findViewById(R.id.focus_spinner);
                // Two focus modes are offered, and the second is selected.
                assertEquals(2, focus.getCount());
                assertEquals(1, focus.getSelectedItemPosition());
                // Two clicks on next are needed to leave ZoomTuning for LightboxAF.
                scanner.findViewById(R.id.tester_next_btn).performClick();
                scanner.findViewById(R.id.tester_next_btn).performClick();
            } else if (next.startsWith("L") || next.equals("Screen")) {
                // Each lightbox step and the screen step take one capture, giving the three PNG
                // files checked below.
                scanner.findViewById(R.id.tester_shoot_btn).performClick();
            }
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the captures, the device's report and settings, and the lab's own settings file, in one folder
        String complete = scanner.getString(R.string.upload_complete_text);
        // The upload result appears as the message of the latest dialog.
        assertTrue(SdkTestSupport.await(() -> {
            android.widget.TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            return message != null && complete.contentEquals(message.getText());
        }));
        // Six uploaded names must contain "$" and end in one of the six suffixes: three captures,
        // the log, and two settings files.
        List<String> uploads = server.uploads();
        assertEquals(String.valueOf(uploads), 6, uploads.stream().filter(name -> name.contains("$")
                && name.matches(".*_(LightboxAF.png|LightboxD65.png|Screen.png|prf_log.txt|current_prf.xml|Robolectric.xml)")).count());
        // the report and the two settings copies made for the upload do not stay behind
        assertEquals(0, RuntimeEnvironment.getApplication().getFilesDir().list((dir, name) -> name.matches(".*_(prf_log.txt|current_prf.xml|Robolectric.xml)")).length);
    }

    @Test
    public void deviceWithoutOpenGlEs2GetsTheUnsupportedDialogAndTheScannerCloses() throws Exception {
        // Built without startScanner's camera and OpenGL ES 2.0 setup, and with the camera
        // permission denied.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.CAMERA);
        CameraScanActivity scanner = Robolectric.buildActivity(BrilanexScannerActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(scanner.getString(R.string.unsupported_device_or_android_version),
                ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The neutral button dismisses the dialog, and the scanner must then finish.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue(SdkTestSupport.await(scanner::isFinishing));
    }

    @Test
    public void markerCellsTurnWithTheDevice() {
        // The analyzer is called directly, without the scanner, on a 240 by 240 frame.
        ByteBuffer frame = drawMarker(240, 240, DEMO_CELLS);
        int[] results = new int[33];
        // The 33 results are filled by the native analysis and read by MarkerInfo in the
        // Full4CVPs32bytes layout.
        JniConnector.getInstance().analyzeFrame(frame, frame, results, 240, 240, false);
        MarkerInfo upright = new MarkerInfo(results, MarkerInfo.InputArrayType.Full4CVPs32bytes);
        // Cells are read row by row, and the code id is "33" followed by them.
        assertEquals("123456123", upright.getCellsString());
        assertEquals("33123456123", upright.getCodeId());
        MarkerInfo turned = new MarkerInfo(results, MarkerInfo.InputArrayType.Full4CVPs32bytes);
        turned.setOrientation(90);
        // a b c / d e f / g h i turned a quarter: g d a / h e b / i f c
        assertEquals("141252363", turned.getCellsString());
    }

    /**
     * Returns only the activity; the controller is dropped.
     */
    static CameraScanActivity openScanner() throws Exception {
        return startScanner().get();
    }

    /** The scanner as the host starts it, on a device with a back camera and OpenGL ES 2.0. */
    static ActivityController<BrilanexScannerActivity> startScanner() throws Exception {
        // One back-facing camera at index 0, so the scanner finds a camera to open.
        Application app = RuntimeEnvironment.getApplication();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ConfigurationInfo gl = new ConfigurationInfo();
        // The version keeps the major number in the upper 16 bits, so 0x20000 is ES 2.0.
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        ActivityController<BrilanexScannerActivity> controller = Robolectric.buildActivity(BrilanexScannerActivity.class).setup();
        // the scanner downloads its settings as it opens, and takes the frame size they give at its
        // next resume: the tests draw their frames in that size
        SdkTestSupport.await(() -> SettingsHelper.getInstance().getPreferences().contains("device_settings_comments"));
        // The pause and resume make the scanner take the frame size from the downloaded settings.
        return controller.pause().resume();
    }

    /** A white frame with the 3x3 marker in its centred square. */
    static ByteBuffer drawMarker(int width, int height, int[] cells) {
        // The square has the shorter side and is centred on the longer one. For 240 by 320, side
        // is 240 and top is 40; pixel (130, 200) is in row (160 * 3) / 240 = 2 and column (130 *
        // 3) / 240 = 1, so it takes cells[7].
        int side = Math.min(width, height), left = (width - side) / 2, top = (height - side) / 2;
        return drawFrame(width, height, (x, y) -> x >= left && x < left + side && y >= top && y < top + side
                ? PALETTE[cells[Math.min(2, (y - top) * 3 / side) * 3 + Math.min(2, (x - left) * 3 / side)]] : 0xffffff);
    }

    /** An RGBA frame, rows top-down as the analyzer is given them, coloured 0xRRGGBB by colorAt(x, y). */
    static ByteBuffer drawFrame(int width, int height, IntBinaryOperator colorAt) {
        // Four bytes per pixel: red, green, blue, alpha.
        ByteBuffer frame = ByteBuffer.allocateDirect(width * height * 4);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Byte offset of the pixel in the row-major buffer.
                int color = colorAt.applyAsInt(x, y), at = (y * width + x) * 4;
                // Absolute puts leave the position at 0, so the same buffer can be pushed to the
                // listener again and again. The byte casts keep the low 8 bits of each channel,
                // and alpha is always opaque.
                frame.put(at, (byte) (color >> 16)).put(at + 1, (byte) (color >> 8)).put(at + 2, (byte) color).put(at + 3, (byte) 255);
            }
        }
        return frame;
    }

    private static boolean eventNamed(String name) {
        // Works on a copy, so events added while the loop runs do not disturb it.
        List<String> events = new ArrayList<>(server.events);
        for (String event : events) {
            // Matches the event name as it appears in the JSON body the server received.
            if (event.contains("\"Event_name\":\"" + name + "\"")) return true;
        }
        return false;
    }

    /** A plain host activity, as the host app would have. */
    public static class BaseHost extends android.app.Activity {
    }
}
