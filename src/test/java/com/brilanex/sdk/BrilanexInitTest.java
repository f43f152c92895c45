package com.brilanex.sdk;

import com.brilanex.app_sdk.data.DataManager;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.app_sdk.data.cms_objects.MarkerSet;
import com.brilanex.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J1, J16, J17, J18: start through Brilanex.init as the host calls it, settings and CMS data. */
@RunWith(RobolectricTestRunner.class)
public class BrilanexInitTest extends StandInTest {
    @Test
    public void initLoadsTheAppFromTheContentServer() throws Exception {
        sdk.start(server, SdkTestSupport.TOKEN);
        // The supplier returns null while no callback has arrived, so the wait goes on until the
        // first one, which must be "success".
        assertEquals("success", SdkTestSupport.await(() -> sdk.callbacks.isEmpty() ? null : sdk.callbacks.get(0)));
        // The markers file is requested under the application token, so this also checks that the
        // token is part of the path.
        assertTrue(server.requests.contains("GET /content.example/demo-app-token/appMarkers.json"));
    }

    @Test
    public void badTokenReportsLoadFailed() throws Exception {
        sdk.start(server, "wrong-token");
        // The failure message repeats the token it rejected.
        assertEquals("failed: Invalid Application Token: wrong-token",
                SdkTestSupport.await(() -> sdk.callbacks.isEmpty() ? null : sdk.callbacks.get(0)));
    }

    @Test
    public void serverDownReportsLoadFailed() throws Exception {
        StandInServer down = new StandInServer();
        // The server is stopped before the SDK starts, so every request to it fails.
        down.stop();
        sdk.start(down, SdkTestSupport.TOKEN);
        // The wait is on any "failed: " entry; the network error is reported first, and "success"
        // must never appear.
        assertTrue(SdkTestSupport.await(() -> sdk.callbacks.toString().contains("failed: ")));
        assertEquals("error: Network communication error", sdk.callbacks.get(0));
        assertTrue(!sdk.callbacks.contains("success"));
    }

    @Test
    public void offlineCmsFindsMarkersInTheDiskCopyWhenTheServerIsDown() throws Exception {
        StandInServer own = new StandInServer();
        sdk.start(own, SdkTestSupport.TOKEN);
        assertEquals("success", SdkTestSupport.await(() -> sdk.callbacks.isEmpty() ? null : sdk.callbacks.get(0)));
        // From here the server is gone, so the disk copy saved by the load above is the only
        // source left.
        own.stop();
        SettingsHelper.getInstance().setCmsType(SettingsHelper.CmsType.S3AllMarkers);
        // Clearing the singleton through reflection makes getInstance build a new DataManager, so
        // init runs again under the S3AllMarkers CMS type.
        SdkTestSupport.setStatic(DataManager.class, "mInstance", null);
        DataManager.getInstance().init();
        AtomicReference<MarkerSet> found = new AtomicReference<>();
        // The error argument is ignored; found stays null until a marker set arrives.
        DataManager.getInstance().getMarker("4152526314252536", (set, error) -> found.set(set));
        assertEquals("Demo ad", SdkTestSupport.await(found::get).AppPlugMarkers[0].MarkerName);
    }

    @Test
    public void settingsResetWithTheServerDownReloadsTheKeptValues() throws Exception {
        StandInServer own = new StandInServer();
        sdk.start(own, SdkTestSupport.TOKEN);
        String[] result = new String[1];
        // String.valueOf turns a null result into "null", so the wait still ends when the callback
        // runs.
        SettingsHelper.getInstance().updateSettings((r, e) -> result[0] = String.valueOf(r));
        assertEquals("Robolectric.xml", SdkTestSupport.await(() -> result[0]));
        own.stop();
        // Cleared so the wait below ends only on the reset's own callback.
        result[0] = null;
        // the reset clears the stored values, applies the kept files, then fails to download
        SettingsHelper.getInstance().resetToDefaults((r, e) -> result[0] = String.valueOf(r));
        // The result value is not checked, because the download part of the reset fails.
        SdkTestSupport.await(() -> result[0]);
        // Display_FPS is true only if the kept files were applied again after the stored values
        // were cleared.
        assertTrue(SettingsHelper.getInstance().getPreferences().getBoolean("Display_FPS", false));
        assertTrue(SettingsHelper.getInstance().isDisplayFps());
        // the preference screen's own defaults are back, as after a first start
        assertTrue(SettingsHelper.getInstance().getPreferences().contains("show_recent_scans_hidden_buttons"));
    }

    @Test(expected = RuntimeException.class)
    public void getInstanceBeforeInitThrows() throws Exception {
        // Clears the SDK so that no instance exists.
        SdkTestSupport.reset();
        Brilanex.getInstance();
    }

    @Test
    public void settingsDownloadAppliesTheDeviceFile() throws Exception {
        sdk.start(server, SdkTestSupport.TOKEN);
        String[] result = new String[1];
        SettingsHelper.getInstance().updateSettings((r, e) -> result[0] = r == null ? "null" : r);
        assertEquals("Robolectric.xml", SdkTestSupport.await(() -> result[0]));
        // The probe size, default file name and version check all come from the device file that
        // was just applied.
        assertEquals(6, SettingsHelper.getInstance().getProbSize());
        assertEquals("Default.xml", SettingsHelper.getInstance().getDefaultFileName());
        assertTrue(SettingsHelper.getInstance().isMinAndroidVersionValid());
    }
}
