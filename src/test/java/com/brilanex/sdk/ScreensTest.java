/*
 * Robolectric tests drive the SDK's settings, colour matrix, file scan and user info screens
 * through their preferences, buttons and chooser dialogs. They then check what reached
 * SettingsHelper, the SDK singletons and the class's HTTP server. Each test runs after
 * StartedSdkTest has started the SDK and granted permissions, because JUnit runs a superclass's
 * @Before before this class's setUp. Small helpers do the shared work: fragment finds a preference
 * fragment by its class-name tag, click fires a preference's click listener, pick chooses a named
 * row in the file chooser, and SdkTestSupport.await pumps the main looper until an asynchronous
 * result shows.
 */
package com.brilanex.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.activities.ColorMatrixSettingsActivity;
import com.brilanex.app_sdk.activities.FileScanActivity;
import com.brilanex.app_sdk.activities.SettingsActivity;
import com.brilanex.app_sdk.activities.UserInfoActivity;
import com.brilanex.app_sdk.data.ColorMatrixContainer;
import com.brilanex.app_sdk.data.SettingsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J5, J6, J7, J8: the settings and tool screens, opened as the scanner and the drawer open them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends StartedSdkTest {
    /**
     * Green and magenta cells (Robolectric's native bitmaps hold BGRA where a device holds RGBA),
     * rows 0 and 2 unlike, so an image read upside down gives another marker.
     */
    private static final int[] FILE_CELLS = {2, 5, 5, 5, 2, 5, 5, 5, 2};
    /**
     * Read again in every setUp: the SDK start before each test nulls SettingsHelper's static
     * instance, so a helper kept from an earlier test need not be the one the screens now write
     * to.
     */
    private SettingsHelper settings;

    @Before
    public void setUp() {
        settings = SettingsHelper.getInstance();
        // Registers back camera "0" with a single 1280x720 output on every test, since Robolectric
        // resets shadow state between tests.
        addCamera2();
    }

    @Test
    public void settingsShowsEveryPreferenceAndStoresEachKindWhereItIsRead() throws Exception {
        PreferenceFragment screen = fragment(openSettings().get());
        // leaves flattens categories and nested screens, so preferences inside a group are checked
        // too; the key is the assertion message, naming the preference whose summary is missing.
        for (Preference preference : leaves(screen.getPreferenceScreen())) {
            if (preference instanceof ListPreference || preference instanceof EditTextPreference) {
                assertNotNull(preference.getKey(), preference.getSummary());
            }
        }
        ((CheckBoxPreference) screen.findPreference("Show_shoot_button")).setChecked(true);
        // setChecked writes the key to the shared preferences, so this proves the screen and
        // SettingsHelper use the same key.
        assertTrue(settings.isShowShootButton());
        ListPreference adEnv = (ListPreference) screen.findPreference("webad_env");
        adEnv.setValue("2");
        assertEquals(SettingsHelper.BrilanexAdEnv.NATIVE, settings.getBrilanexAdEnv());
        // The list's summary shows the chosen entry's label, not the stored value "2".
        assertEquals(adEnv.getEntry(), adEnv.getSummary());
        EditTextPreference probSize = (EditTextPreference) screen.findPreference("Prob_Size");
        probSize.setText("7");
        // The text is stored as a string and read back as the int 7.
        assertEquals(7, settings.getProbSize());
        assertEquals("7", probSize.getSummary());
        // a digit typed before the others is checked where it goes: "5" becomes 15, within 1-50
        EditText probSizeField = probSize.getEditText();
        probSizeField.setText("5");
        probSizeField.getText().insert(0, "1");
        assertEquals("15", probSizeField.getText().toString());
    }

    @Test
    public void settingsCloseWhenTheirPermissionRequestIsInterrupted() {
        // Denied after StartedSdkTest's setup granted it, so only this test's settings screen
        // lacks the camera permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.CAMERA);
        SettingsActivity screen = openSettings().get();
        // an interrupted request answers with empty arrays, which count as a refusal
        screen.onRequestPermissionsResult(0, new String[0], new int[0]);
        // isFinishing turns true once finish has been called, before the activity is destroyed.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void settingsAndUserInfoKeepTheirScreenWhenRecreated() {
        // recreate saves the first instance's state, destroys it and builds a new one from the
        // bundle; the settings fragment must still be findable by its tag there.
        assertNotNull(fragment(recreate(openSettings(), SettingsActivity.class)).findPreference("Prob_Size"));
        UserInfoActivity userInfo = recreate(Robolectric.buildActivity(UserInfoActivity.class).setup(), UserInfoActivity.class);
        // Exactly one: the fragment manager restores the saved fragment, so a screen that also
        // added a new one on create would count 2.
        assertEquals(1, userInfo.getFragmentManager().getFragments().stream().filter(UserInfoActivity.UserInfoFragment.class::isInstance).count());
    }

    @Test
    public void eventsGoToTheCustomUrlSetInSettings() throws Exception {
        PreferenceFragment screen = fragment(openSettings().get());
        ((EditTextPreference) screen.findPreference("events_collector_custom_url"))
                .setText(server.address() + "/events-custom.example/v1/events-collection");
        // performMarker on a started host activity makes the SDK send an event; the custom URL set
        // above points at the test server under a path prefix of its own.
        Brilanex.performMarker("33123456123", Robolectric.buildActivity(ScannerAndAdsTest.BaseHost.class).setup().get());
        // requests hold request lines, so the method and path prefix identify the event post;
        // await keeps pumping the looper while it is sent in the background.
        assertTrue(SdkTestSupport.await(() -> server.requests.stream().anyMatch(request -> request.startsWith("POST /events-custom.example/"))));
    }

    @Test
    public void settingsExportsAndImportsThePreferencesFile() throws Exception {
        ActivityController<SettingsActivity> controller = openSettings();
        PreferenceFragment screen = fragment(controller.get());
        // click calls the listener directly, with no view or layout involved.
        click(screen, "export_settings");
        Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        // The started activity is a chooser; the share intent it wraps carries the exported file
        // as a file Uri in EXTRA_STREAM.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        File exported = new File(((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8).contains("Prob_Size"));

        File imported = new File(Environment.getExternalStorageDirectory(), "imported.xml");
        // Written in Android's SharedPreferences XML form, a map of typed entries, with Prob_Size
        // as a string, as an EditTextPreference stores it.
        Files.write(imported.toPath(), "<map><string name=\"Prob_Size\">9</string></map>".getBytes(StandardCharsets.UTF_8));
        click(screen, "import_settings");
        // The chooser lists the external storage folder where the file was written, so the name
        // alone finds it.
        pick(ShadowDialog.getLatestDialog(), "imported.xml");
        assertEquals(9, settings.getProbSize());
        assertTrue(controller.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
    }

    @Test
    public void settingsActionsOpenTheirScreensAndDialogs() throws Exception {
        ActivityController<SettingsActivity> controller = openSettings();
        PreferenceFragment screen = fragment(controller.get());
        click(screen, "ColorMatrix");
        // getNextStartedActivity removes the intent it returns, so the next call sees only the
        // scan screen's intent.
        assertEquals(ColorMatrixSettingsActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        click(screen, "scan_image_file");
        assertEquals(FileScanActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());

        // One recent scan is added first, so the empty check can only pass if forgetting really
        // cleared it.
        com.brilanex.app_sdk.data.RecentScansContainer.getInstance().add(new com.brilanex.app_sdk.data.RecentScansContainer
                .RecentScansAppPlugMarker(new com.brilanex.app_sdk.data.cms_objects.AppPlugMarker()));
        click(screen, "forget_recent_scans");
        assertTrue(com.brilanex.app_sdk.data.RecentScansContainer.getInstance().isEmpty());
        click(screen, "engine_constants");
        // engine_constants shows a dialog whose message text holds the engine's #define lines.
        assertTrue(shownText().contains("#define"));
        for (String key : new String[]{"settings_update_info", "device_info"}) {
            // The dialog shown before the click is kept, so the check needs a different dialog
            // that is showing, not just any dialog.
            Dialog before = ShadowDialog.getLatestDialog();
            click(screen, key);
            assertTrue(key, ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        }

        click(screen, "test_mode_marker");
        // the picker shows under the progress dialog that waits for the markers
        ListView markers = ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog instanceof AlertDialog)
                .map(dialog -> ((AlertDialog) dialog).getListView()).filter(list -> list != null).reduce((a, b) -> b).get();
        // The reduce above keeps the last shown AlertDialog that has a list, which is the picker;
        // its adapter fills in the background once the markers arrive.
        assertTrue(SdkTestSupport.await(() -> markers.getAdapter().getCount() > 0));
        markers.performItemClick(null, 0, 0);
        // The first entry's value is stored as the test-mode marker and also shown as the
        // preference summary.
        assertEquals("Demo ad,4152526314252536", settings.getTestModeMarker());
        assertEquals("Demo ad,4152526314252536", screen.findPreference("test_mode_marker").getSummary());

        ((CheckBoxPreference) screen.findPreference("c2_api_enabled")).setChecked(true);
        // click only runs the listener and does not toggle the box, so setChecked above supplies
        // the true value the listener sees.
        click(screen, "c2_api_enabled");
        assertTrue(settings.isCamera2Enabled());
        assertTrue(com.brilanex.analyzer.camera.CameraContainer.getInstance() instanceof com.brilanex.analyzer.camera.Camera2Container);
        // with Camera2 on, the motion keys the screen shows are the ones read
        ((EditTextPreference) screen.findPreference("c2_motion_detection_threshold")).setText("4.5");
        ((CheckBoxPreference) screen.findPreference("c2_show_movement_state")).setChecked(true);
        // Read only after Camera2 is on, so these values come from the keys that mode uses.
        assertEquals(4.5f, settings.getMotionDetectionThreshold(), 0);
        assertTrue(settings.isShowMovementState());
    }

    @Test
    public void settingsResetDownloadsTheSettingsAgain() throws Exception {
        ActivityController<SettingsActivity> controller = openSettings();
        // Written straight to the shared preferences, bypassing the screen, so only the reset can
        // change it again.
        settings.getPreferences().edit().putString("Prob_Size", "9").apply();
        click(controller.get(), "reset");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Counted after confirming, so only later requests satisfy the await; 6 rather than the 9
        // written above shows the downloaded settings replaced the value.
        int requests = server.requests.size();
        assertTrue(SdkTestSupport.await(() -> settings.getProbSize() == 6 && server.requests.size() > requests));
    }

    @Test
    public void leavingSettingsAfterAnAdEnvironmentChangeReloadsTheData() throws Exception {
        ActivityController<SettingsActivity> controller = openSettings();
        ((ListPreference) fragment(controller.get()).findPreference("webad_env")).setValue("2");
        // Counted after the change and before leaving, so the appMarkers.json request must come
        // from tearing the screen down.
        int requests = server.requests.size();
        // The full teardown lets the screen's leaving code run; the sublist skips requests made
        // earlier in the test.
        controller.pause().stop().destroy();
        assertTrue(SdkTestSupport.await(() -> server.requests.subList(requests, server.requests.size()).stream()
                .anyMatch(request -> request.contains("appMarkers.json"))));
    }

    @Test
    public void colorMatrixImportedFromCsvBecomesTheActiveMatrix() throws Exception {
        File csv = new File(Environment.getExternalStorageDirectory(), "warm.csv");
        // Rows fill the matrix top-down: "1.2,0,0" gives row 0 as 1.2,0,0,0, the line "skipped" is
        // passed over, "0,1,0,0" is row 1 and "0,0,0.8" is row 2 as 0,0,0.8,0; row 3 stays
        // 0,0,0,1, as the expected array shows.
        Files.write(csv.toPath(), "1.2,0,0\nskipped\n0,1,0,0\n0,0,0.8\n".getBytes(StandardCharsets.UTF_8));
        ActivityController<ColorMatrixSettingsActivity> controller = Robolectric.buildActivity(ColorMatrixSettingsActivity.class).setup();
        int before = settings.getColorMatrixContainer().size();
        controller.get().findViewById(R.id.import_btn).performClick();
        pick(ShadowDialog.getLatestDialog(), "warm.csv");
        // Checked after pause, the point where leaving the screen settles the active matrix.
        controller.pause();
        ColorMatrixContainer.ColorMatrix active = settings.getColorMatrixContainer().getActiveColorMatrix();
        assertEquals(before + 1, settings.getColorMatrixContainer().size());
        assertArrayEquals(new float[]{1.2f, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0.8f, 0, 0, 0, 0, 1}, active.getFloatMatrix(), 0.0001f);
    }

    @Test
    public void colorMatrixAddKeepsEachEditAndTheDefaultStays() throws Exception {
        ActivityController<ColorMatrixSettingsActivity> controller = Robolectric.buildActivity(ColorMatrixSettingsActivity.class).setup();
        ViewGroup editor = controller.get().findViewById(R.id.activeColorMatrix);
        // The first cell of the first grid row is element 0 of the float matrix, as the later
        // reads of getFloatMatrix()[0] show.
        TextView firstCell = (TextView) ((ViewGroup) ((ViewGroup) editor.findViewById(R.id.matrix)).getChildAt(0)).getChildAt(0);
        ColorMatrixContainer matrices = settings.getColorMatrixContainer();
        int before = matrices.size();
        for (String value : new String[]{"1.1", "1.3"}) {
            firstCell.setText(value);
            controller.get().findViewById(R.id.add_to_preconfigured).performClick();
        }
        assertEquals(before + 2, matrices.size());
        // The newest matrix sits at index 0: 1.3, added last, comes before 1.1.
        assertEquals(1.3f, matrices.get(0).getFloatMatrix()[0], 0);
        assertEquals(1.1f, matrices.get(1).getFloatMatrix()[0], 0);
        // a cell that is not a number adds nothing and, on leaving, leaves the active matrix as it was
        firstCell.setText("2");
        ((TextView) ((ViewGroup) ((ViewGroup) editor.findViewById(R.id.matrix)).getChildAt(1)).getChildAt(0)).setText("x");
        // Row 1 now holds "x", so the click adds nothing even though the first cell changed to 2.
        controller.get().findViewById(R.id.add_to_preconfigured).performClick();
        assertEquals(before + 2, matrices.size());
        controller.pause();
        // After leaving, element 0 is still 1.3 from the last added matrix, not the 2 typed into
        // the rejected grid.
        assertEquals(1.3f, matrices.getActiveColorMatrix().getFloatMatrix()[0], 0);
        // A newly built ColorMatrix still has its default values, so the edits above went to other
        // matrices.
        assertArrayEquals(new float[]{1, 0, 0, 0, 0, 1, 0, 0, -0.1f, -0.4f, 1.5f, 0, 0, 0, 0, 1},
                new ColorMatrixContainer.ColorMatrix().getFloatMatrix(), 0);
    }

    @Test
    public void colorMatrixCsvWithABadNumberIsReportedAndAddsNothing() throws Exception {
        Files.write(new File(Environment.getExternalStorageDirectory(), "broken.csv").toPath(),
                "1,0,x\n".getBytes(StandardCharsets.UTF_8));
        ActivityController<ColorMatrixSettingsActivity> controller = Robolectric.buildActivity(ColorMatrixSettingsActivity.class).setup();
        int before = settings.getColorMatrixContainer().size();
        controller.get().findViewById(R.id.import_btn).performClick();
        pick(ShadowDialog.getLatestDialog(), "broken.csv");
        // The toast is the only report; the bad "x" makes the whole file count as unread and the
        // container keeps its size.
        assertEquals("Error reading file", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(before, settings.getColorMatrixContainer().size());
        // a folder row opens the folder it names, beside one whose name sorts otherwise than its path
        for (String folder : new String[]{"box", "box-1"}) new File(Environment.getExternalStorageDirectory(), folder).mkdirs();
        controller.get().findViewById(R.id.import_btn).performClick();
        Dialog chooser = ShadowDialog.getLatestDialog();
        // Folder rows are listed with a trailing "/"; the path view must then end with /box-1, not
        // /box.
        pick(chooser, "box-1/");
        assertTrue(((TextView) chooser.findViewById(R.id.path)).getText().toString().endsWith("/box-1"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void fileScanPaintsTheMarkerCellsOfTheChosenImage() throws Exception {
        ActivityController<FileScanActivity> controller = Robolectric.buildActivity(FileScanActivity.class).setup();
        // The image is drawn at the size the settings ask of the scanner.
        int width = settings.getReqWidth(), height = settings.getReqHeight();
        java.nio.ByteBuffer rgba = ScannerAndAdsTest.drawMarker(width, height, FILE_CELLS);
        int[] argb = new int[width * height];
        for (int i = 0; i < argb.length; i++) {
            // Packs the RGBA bytes into an opaque ARGB int: bytes 0x10, 0x20, 0x30 give
            // 0xff102030; each & 0xff stops bytes above 0x7f from sign-extending into the higher
            // bits.
            argb[i] = 0xff000000 | (rgba.get(i * 4) & 0xff) << 16 | (rgba.get(i * 4 + 1) & 0xff) << 8 | rgba.get(i * 4 + 2) & 0xff;
        }
        Bitmap image = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        File file = new File(Environment.getExternalStorageDirectory(), "marker.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        controller.get().findViewById(R.id.scan_image_btn).performClick();
        pick(ShadowDialog.getLatestDialog(), "marker.png");
        ViewGroup cells = controller.get().findViewById(R.id.marker_wrapper);
        // The await returns the colours only once cell 0 and cell 1 differ, as green and magenta
        // do after painting; until then null keeps it polling.
        int[] painted = SdkTestSupport.await(() -> {
            int[] colors = colorsOf(cells);
            return colors[0] != colors[1] ? colors : null;
        });
        assertNotNull(painted);
        assertEquals("marker.png", ((TextView) controller.get().findViewById(R.id.filename)).getText().toString());
        // The chosen file's full path is kept in settings.
        assertEquals(file.getAbsolutePath(), settings.getLastScannedImage());
        int green = 0xff00ff00, magenta = 0xffff00ff;
        assertArrayEquals(new int[]{green, magenta, magenta, magenta, green, magenta, magenta, magenta, green}, painted);
        // the screen reopens the last image
        FileScanActivity reopened = Robolectric.buildActivity(FileScanActivity.class).setup().get();
        ViewGroup reopenedCells = reopened.findViewById(R.id.marker_wrapper);
        // No file is picked here; the await waits for cell 0 to turn green, then all nine colours
        // must match the first screen's.
        assertArrayEquals(painted, SdkTestSupport.await(() -> colorsOf(reopenedCells)[0] == green ? colorsOf(reopenedCells) : null));
    }

    @Test
    public void userInfoReachesTheSdkAndEraseClearsItAndOffersTheMail() throws Exception {
        ActivityController<UserInfoActivity> controller = Robolectric.buildActivity(UserInfoActivity.class).setup();
        PreferenceFragment screen = (PreferenceFragment) controller.get().getFragmentManager()
                .findFragmentByTag(UserInfoActivity.UserInfoFragment.class.getName());
        ((EditTextPreference) screen.findPreference("name")).setText("Ada");
        // Setting the preference text updates the SDK's userInfo map at once.
        assertEquals("Ada", Brilanex.getInstance().userInfo.get("name"));
        // after a restart the saved info goes with the SDK's first event (past the activity lifecycle's)
        server.events.clear();
        // The clear above drops events from the first start, so the event found must be one sent
        // after this restart.
        sdk.start(server, SdkTestSupport.TOKEN);
        Brilanex.performMarker("33123456123", Robolectric.buildActivity(ScannerAndAdsTest.BaseHost.class).setup().get());
        String first = SdkTestSupport.await(() -> server.events.stream().filter(event -> !event.contains("\"Event_name\":\"Activity")).findFirst().orElse(null));
        // The event JSON is the assertion message, shown when the name is missing.
        assertTrue(first, first.contains("\"name\":\"Ada\""));
        Preference erase = screen.findPreference("eraseAll");
        // Unlike the click helper, this clicks the preference's own built view, created with a
        // ListView as parent.
        erase.getView(null, new ListView(controller.get())).performClick();
        assertNull(Brilanex.getInstance().userInfo);
        // The fragment's shared preferences are emptied as well as the SDK's map.
        assertTrue(screen.getPreferenceManager().getSharedPreferences().getAll().isEmpty());
        Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        // The chooser wraps a SENDTO intent, the mail the erase offers.
        assertEquals(Intent.ACTION_SENDTO, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertTrue(controller.get().isFinishing());
    }

    /** A back camera that the Camera2 API reports, with one preview size. */
    private static void addCamera2() {
        android.hardware.camera2.CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(back);
        shadow.set(android.hardware.camera2.CameraCharacteristics.LENS_FACING, android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(android.hardware.camera2.CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(android.graphics.ImageFormat.PRIVATE, new android.util.Size(1280, 720)).build());
        shadowOf((android.hardware.camera2.CameraManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CAMERA_SERVICE)).addCamera("0", back);
    }

    /** The screen made anew from its saved state, as after a rotation. */
    private static <T extends Activity> T recreate(ActivityController<T> controller, Class<T> type) {
        Bundle state = new Bundle();
        // State is saved before the teardown, as the system does before destroying an activity for
        // a configuration change.
        controller.saveInstanceState(state).pause().stop().destroy();
        // setup(state) passes the bundle to the new instance's create and restore steps.
        return Robolectric.buildActivity(type).setup(state).get();
    }

    private static ActivityController<SettingsActivity> openSettings() {
        // setup runs create, start and resume and makes the window visible, so the fragment is
        // attached when tests look it up.
        return Robolectric.buildActivity(SettingsActivity.class).setup();
    }

    private static PreferenceFragment fragment(SettingsActivity activity) {
        // Returns null when no fragment has that tag, which makes later calls on it fail.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentByTag(SettingsActivity.SettingsFragment.class.getName());
    }

    private static void click(SettingsActivity activity, String key) {
        click(fragment(activity), key);
    }

    private static void click(PreferenceFragment screen, String key) {
        Preference preference = screen.findPreference(key);
        // A preference with no click listener throws NullPointerException here.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    /** Picks a file by name in the SDK's file chooser dialog. */
    private static void pick(Dialog chooser, String name) {
        ListView list = chooser.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched exactly on their string form, so folders need their trailing "/",
            // as the box-1/ pick shows.
            if (String.valueOf(list.getAdapter().getItem(i)).equals(name)) {
                // The view is null and the id equals the position, which the list's item click
                // handling receives.
                list.performItemClick(null, i, i);
                return;
            }
        }
        // Reached only when no row matched.
        throw new AssertionError(name + " not offered");
    }

    private static String shownText() {
        // android.R.id.message is the message view of a platform AlertDialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static java.util.List<Preference> leaves(PreferenceGroup group) {
        java.util.List<Preference> found = new java.util.ArrayList<>();
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            // Groups are descended into and not listed themselves.
            if (preference instanceof PreferenceGroup) found.addAll(leaves((PreferenceGroup) preference));
            else found.add(preference);
        }
        return found;
    }

    private static int[] colorsOf(ViewGroup rows) {
        int[] colors = new int[9];
        int k = 0;
        for (int i = 0; i < rows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            // k < 9 caps the result at nine cells, read row by row, even if rows hold more.
            for (int j = 0; j < row.getChildCount() && k < 9; j++) {
                View cell = row.getChildAt(j);
                // Cells without a ColorDrawable background count as 0, which no opaque colour
                // equals.
                colors[k++] = cell.getBackground() instanceof ColorDrawable ? ((ColorDrawable) cell.getBackground()).getColor() : 0;
            }
        }
        return colors;
    }
}
