/*
 * Drives SDK screens and helpers under Robolectric on top of the started SDK fixture from
 * StartedSdkTest; the fixture's sdk callbacks and local server events are checked alongside
 * started intents, dialogs and toasts. Most tests build an activity, click a view or feed in an
 * action or link, then read the next started intent from the activity's shadow.
 * SdkTestSupport.await waits for results that arrive asynchronously. Private helpers fetch the
 * demo marker from DataManager, build actions and base64 action links from JSON, simulate link
 * taps through the WebViewClient and search view trees depth first.
 */
package com.brilanex.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.activities.BaseActivity;
import com.brilanex.app_sdk.activities.ForegroundTracker;
import com.brilanex.app_sdk.activities.HtmlPresenterActivity;
import com.brilanex.app_sdk.activities.IAdMarkerSetSelectorActivity;
import com.brilanex.app_sdk.activities.InteractiveAdActivity;
import com.brilanex.app_sdk.activities.RecentScansActivity;
import com.brilanex.app_sdk.activities.UserInfoActivity;
import com.brilanex.app_sdk.activities.WebViewActivity;
import com.brilanex.app_sdk.activities.RecentScansListActivity;
import com.brilanex.app_sdk.data.DataManager;
import com.brilanex.app_sdk.data.RecentScansContainer;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.app_sdk.data.cms_objects.ActionSetAction;
import com.brilanex.app_sdk.data.cms_objects.AppPlugMarker;
import com.brilanex.app_sdk.data.cms_objects.MarkerSet;
import com.brilanex.app_sdk.data.plugins.ActionSetActionHandler;
import com.brilanex.app_sdk.data.plugins.InteractiveAdPlugin;
import com.brilanex.app_sdk.model.WebHelper;
import com.brilanex.app_sdk.utils.videocache.HttpProxyCacheServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J4d, J9, J10, J12-J15, J19, J20: interactive ads, actions, recent scans, the drawer menu and the host's tools. */
@RunWith(RobolectricTestRunner.class)
public class AdsAndMenuTest extends StartedSdkTest {
    /**
     * The id the demo set is fetched by; the picker test also expects the picked set's first
     * marker to carry it.
     */
    private static final String DEMO_NATIVE_MARKER = "4152526314252536";

    @Test
    public void interactiveAdShowsItsImageAndItsButtonRunsTheAction() throws Exception {
        // The button is found not by id but as a direct Button child of the ad's root, and it is
        // waited for because it may be added after setup.
        ActivityController<InteractiveAdActivity> controller = openInteractiveAd(demoMarker());
        ViewGroup root = controller.get().getRootView();
        Button button = SdkTestSupport.await(() -> {
            for (int i = 0; i < root.getChildCount(); i++) {
                if (root.getChildAt(i) instanceof Button) return (Button) root.getChildAt(i);
            }
            return null;
        });
        android.widget.ImageView image = controller.get().findViewById(R.id.image_view);
        assertNotNull(SdkTestSupport.await(image::getDrawable));
        SdkTestSupport.installBrowser(controller.get(), "https://www.example.com/demo");
        button.performClick();
        Intent opened = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.example.com/demo", opened.getDataString());
    }

    @Test
    public void actionsReachTheirIntentsAndCallbacks() throws Exception {
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        List<String> detected = Collections.synchronizedList(new ArrayList<String>());
        // Records each scanner callback as text|params, so the DATA action's delivery can be
        // compared as one string.
        Brilanex.getInstance().setBrilanexScannerCallback((text, params, analysis) -> detected.add(text + "|" + params));
        ActionSetActionHandler handler = new ActionSetActionHandler();
        // Each row holds an action id, its params JSON and the expected result: an intent action,
        // or for id 7 the class name of the started component.
        String[][] actions = {
                {"1", "{\"phone\":\"+15550100\"}", Intent.ACTION_DIAL},
                {"3", "{\"address\":\"1 Main St\"}", Intent.ACTION_VIEW},
                {"4", "{\"title\":\"Launch\",\"address\":\"Hall\"}", Intent.ACTION_INSERT},
                {"10", "{\"firstName\":\"Ada\",\"phone\":\"+15550100\"}", Intent.ACTION_INSERT_OR_EDIT},
                {"7", "{}", BrilanexScannerActivity.class.getName()}};
        for (String[] action : actions) {
            handler.handleAction(host, action(action[0], action[1]));
            Intent started = shadowOf(host).getNextStartedActivity();
            // Compares the component class when the intent names one and the action otherwise; the
            // action id serves as the failure message.
            assertEquals(action[0], action[2], started.getComponent() != null ? started.getComponent().getClassName() : started.getAction());
        }
        handler.handleAction(host, action("DATA", "{\"data\":\"coupon-7\"}"));
        // The DATA action reaches the scanner callback with the text Brilanex and its data value
        // as params.
        assertEquals(Collections.singletonList("Brilanex|coupon-7"), detected);
        // a link to nowhere opens nothing and reaches the host as an error
        handler.handleAction(host, action("2", "{\"url\":\" javascript:void() \"}"));
        assertEquals(null, shadowOf(host).getNextStartedActivity());
        assertTrue(sdk.callbacks.contains("error: " + host.getString(R.string.bad_url_error)));
    }

    @Test
    public void conditionalAdLoadedSetsAndSequencesRunThroughThePlugin() throws Exception {
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // Set 603 holds the dial action that action 5 runs below, and 604, of type 3, is the set
        // handled at the end through the dialog.
        AppPlugMarker marker = WebHelper.getInstance().getGson().fromJson("{\"AppPlugMarkerID\":\"501\",\"PlugID\":1,\"ActionSets\":["
                + "{\"ActionSetID\":\"601\",\"ActionSetType\":1},{\"ActionSetID\":\"602\",\"ActionSetType\":1},"
                + "{\"ActionSetID\":\"603\",\"ActionSetType\":2,\"ActionSetActions\":[{\"ActionID\":\"1\",\"paramsValues\":{\"phone\":\"+15550100\"}}]},"
                + "{\"ActionSetID\":\"604\",\"ActionSetType\":3}]}",
                AppPlugMarker.class);
        ActionSetActionHandler handler = new ActionSetActionHandler();
        handler.setPlugin(new InteractiveAdPlugin(marker));
        // Action 8 is conditional: it opens SuccessActionSetID when the previous markers meet
        // ConditionType, and FailureActionSetID otherwise.
        ActionSetAction conditional = action("8", "{\"PreviousMarkers\":\"501\",\"ConditionType\":\"AND\","
                + "\"SuccessActionSetID\":\"602\",\"FailureActionSetID\":\"601\"}");
        handler.handleAction(host, conditional);
        // Marker 501 is not yet among the recent scans, so the failure set 601 opens.
        assertEquals("601", shadowOf(host).getNextStartedActivity().getStringExtra("ActionSetID"));
        RecentScansContainer.getInstance().add(new RecentScansContainer.RecentScansAppPlugMarker(marker));
        // Once 501 is in the recent scans, the same action opens the success set 602.
        handler.handleAction(host, conditional);
        assertEquals("602", shadowOf(host).getNextStartedActivity().getStringExtra("ActionSetID"));
        // Action 5 runs a set by its id, and set 603's dial action starts ACTION_DIAL.
        handler.handleAction(host, action("5", "{\"ActionSetID\":\"603\"}"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(host).getNextStartedActivity().getAction());
        // no condition type takes the failure set; a missing set id or action set id runs nothing
        handler.handleAction(host, action("8", "{\"PreviousMarkers\":\"501\",\"FailureActionSetID\":\"601\"}"));
        assertEquals("601", shadowOf(host).getNextStartedActivity().getStringExtra("ActionSetID"));
        assertFalse(handler.handleAction(host, action("8", "{\"PreviousMarkers\":\"501\",\"ConditionType\":\"OR\",\"FailureActionSetID\":\"601\"}")));
        assertFalse(handler.handleAction(host, action("5", "{}")));
        assertEquals(null, shadowOf(host).getNextStartedActivity());
        // an action menu, which the SDK lacks, is reported in a dialog whose OK completes the handling once
        int[] completed = {0};
        new InteractiveAdPlugin(marker).handle(host, "604", (result, error) -> completed[0]++);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        SdkTestSupport.await(() -> !dialog.isShowing());
        assertEquals(1, completed[0]);
    }

    @Test
    public void webAdRunsActionLinksAndReturnsToTheCamera() throws Exception {
        // Clears the recorded server events, so the BrilanexAdAction check sees only events from
        // this test.
        server.events.clear();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), com.brilanex.app_sdk.activities.BrilanexAdActivity.class)
                .putExtra("markerId", "33123456123");
        Activity ad = Robolectric.buildActivity(com.brilanex.app_sdk.activities.BrilanexAdActivity.class, intent).setup().get();
        android.webkit.WebView web = ad.findViewById(R.id.webview);
        // The page loads asynchronously, so links are followed only after a first URL has been
        // loaded.
        assertTrue(SdkTestSupport.await(() -> shadowOf(web).getLastLoadedUrl() != null));
        SdkTestSupport.installBrowser(ad, "https://www.example.com/offer");
        // An action link carries the action JSON base64 encoded after the action host. This URL
        // action opens the offer in a browser and is also posted to the server as a
        // BrilanexAdAction event.
        follow(web, actionLink("{\"actionType\":\"URL\",\"params\":{\"url\":\"https://www.example.com/offer\"}}"));
        assertEquals("https://www.example.com/offer", shadowOf(ad).getNextStartedActivity().getDataString());
        assertTrue(SdkTestSupport.await(() -> server.events.stream().anyMatch(event -> event.contains("\"Event_name\":\"BrilanexAdAction\""))));
        // The back-to-camera link starts the scanner activity.
        follow(web, "http://back-to-camera.com/");
        assertEquals(BrilanexScannerActivity.class.getName(), shadowOf(ad).getNextStartedActivity().getComponent().getClassName());
        // The *hide-back* marker is stripped from the URL before loading and hides the back
        // button; the back button then finishes the ad.
        follow(web, "https://www.example.com/page*hide-back*");
        assertEquals("https://www.example.com/page", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, ad.findViewById(R.id.back_btn).getVisibility());
        ad.findViewById(R.id.back_btn).performClick();
        assertTrue(ad.isFinishing());
    }

    @Test
    public void inAppBrowserLoadsItsUrlAndRunsActionLinks() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("url", "https://www.example.com/help");
        Activity browser = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        android.webkit.WebView web = browser.findViewById(R.id.webview);
        assertEquals("https://www.example.com/help", shadowOf(web).getLastLoadedUrl());
        // The in-app browser runs action links the same way as the ad page.
        follow(web, actionLink("{\"actionType\":\"PHONE\",\"params\":{\"phone\":\"+15550100\"}}"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(browser).getNextStartedActivity().getAction());
        // The back-to-iad link closes the browser.
        follow(web, "http://back-to-iad.com/");
        assertTrue(browser.isFinishing());
    }

    @Test
    public void mediaActionPlaysThroughTheProxyAndClosesTheScreenWhenDone() throws Exception {
        // Every media source reports a 1000 ms duration with no preparation delay, so the shadow
        // player finishes and the auto close can happen.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        String media = "http://" + server.address() + "/content.example/" + SdkTestSupport.TOKEN + "/images/demo.png";
        new ActionSetActionHandler().handleAction(host, action("9", "{\"mediaURL\":\"" + media + "\",\"AutoCloseScreen\":\"1\"}"));
        assertTrue(SdkTestSupport.await(() -> com.brilanex.app_sdk.utils.AudioController.getInstance().isPlaying()));
        // The player is handed the proxy's URL rather than the media URL, which the test reads
        // from the private mCurrentPlayingFile field.
        assertEquals(HttpProxyCacheServer.getInstance().getProxyUrl(media), SdkTestSupport.field(com.brilanex.app_sdk.utils.AudioController.getInstance(), "mCurrentPlayingFile"));
        // AutoCloseScreen 1 finishes the host once playback ends.
        assertTrue(SdkTestSupport.await(host::isFinishing));
    }

    @Test
    public void mediaProxyServesAndCachesTheMediaUrl() throws Exception {
        String media = "http://" + server.address() + "/content.example/" + SdkTestSupport.TOKEN + "/images/demo.png";
        HttpProxyCacheServer proxy = HttpProxyCacheServer.getInstance();
        String proxied = proxy.getProxyUrl(media);
        // The assertion expects the loopback form, which getProxyUrl gives only while the media is
        // not yet in the cache.
        assertTrue(proxied, proxied.startsWith("http://127.0.0.1:"));
        byte[] body;
        try (InputStream in = new URL(proxied).openStream()) {
            body = in.readAllBytes();
        }
        // 0x89 is the first byte of the PNG signature, so the body is the image itself and not an
        // error reply.
        assertEquals(0x89, body[0] & 0xff);
        // After the proxied read, the media should now be stored, so later getProxyUrl calls give
        // a file URI.
        assertTrue(SdkTestSupport.await(() -> proxy.existInCache(media)));
    }

    @Test
    public void recentScansShowTheUpdatedBadgeAndOpenTheUpdatedAd() throws Exception {
        AppPlugMarker old = demoMarker();
        // Adds a scan with stale RawData and then replaces it with the same marker, leaving an
        // entry that the grid must mark with the updated icon.
        old.RawData = "{\"AppPlugMarkerID\": \"501\", \"old\": true}";
        RecentScansContainer.getInstance().add(new RecentScansContainer.RecentScansAppPlugMarker(old));
        RecentScansContainer.getInstance().replace(new RecentScansContainer.RecentScansAppPlugMarker(old));
        SettingsHelper.getInstance().setShowRecentScansHiddenButtons(true);
        ActivityController<BrilanexRecentScansActivity> controller = Robolectric.buildActivity(BrilanexRecentScansActivity.class).setup();
        GridView grid = controller.get().findViewById(R.id.grid_view);
        View cell = SdkTestSupport.await(() -> grid.getChildCount() > 0
                && grid.getChildAt(0).findViewById(R.id.updated_icon_image_view).getVisibility() == View.VISIBLE ? grid.getChildAt(0) : null);
        assertNotNull(cell);
        // the export is JSON that parsers read, with the updated marker inside its entry
        java.io.File downloads = new java.io.File(android.os.Environment.getExternalStorageDirectory(), android.os.Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        controller.get().findViewById(R.id.exportRecentScansData).performClick();
        // The export is written to the Downloads folder under a name starting with recent_data_.
        java.io.File[] exports = downloads.listFiles((dir, name) -> name.startsWith("recent_data_"));
        String exported = new String(java.nio.file.Files.readAllBytes(exports[0].toPath()), java.nio.charset.StandardCharsets.UTF_8);
        // Gson's JSON_ELEMENT adapter parses the text into a tree and fails the test on malformed
        // JSON.
        com.google.gson.JsonElement parsed = com.google.gson.internal.bind.TypeAdapters.JSON_ELEMENT.fromJson(exported);
        assertTrue(exported, parsed.getAsJsonArray().get(0).getAsJsonObject().getAsJsonObject("UpdatedItem").has("ActionSets"));
        // Drains whatever the export started, so the next read returns the intent from the cell
        // click.
        shadowOf(controller.get()).getNextStartedActivity();
        cell.findViewById(R.id.image_view).performClick();
        assertEquals(RecentScansActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());

        // Nulling the singleton forces RecentScansContainer to reload from storage, which checks
        // that the replacement was saved with its action set actions.
        SdkTestSupport.setStatic(RecentScansContainer.class, "mInstance", null);
        RecentScansContainer reloaded = RecentScansContainer.getInstance();
        assertEquals(1, reloaded.size());
        assertTrue(reloaded.get(0).RawData, reloaded.get(0).RawData.contains("ActionSetActions"));
        ActivityController<RecentScansActivity> pager = Robolectric.buildActivity(RecentScansActivity.class).setup();
        // The pager shows one page for each stored scan.
        assertEquals(1, ((android.support.v4.view.ViewPager) pager.get().findViewById(R.id.pager)).getAdapter().getCount());

        // Clears the stored scans and reloads once more, checking that the clear persists so later
        // tests start empty.
        reloaded.clear();
        SdkTestSupport.setStatic(RecentScansContainer.class, "mInstance", null);
        assertTrue(RecentScansContainer.getInstance().isEmpty());
    }

    @Test
    public void recentScansPagerPlacesTheButtonsOfALaterPageByItsActionSet() throws Exception {
        // Stores the demo marker twice, under ids 501 and 502, so the pager has a second page.
        for (String id : new String[]{"501", "502"}) {
            RecentScansContainer.RecentScansAppPlugMarker scan = new RecentScansContainer.RecentScansAppPlugMarker(demoMarker());
            scan.AppPlugMarkerID = id;
            RecentScansContainer.getInstance().add(scan);
        }
        ActivityController<RecentScansActivity> controller = Robolectric.buildActivity(RecentScansActivity.class).setup();
        ViewGroup pager = controller.get().findViewById(R.id.pager);
        View button = SdkTestSupport.await(() -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                // A page whose left edge is past 0 is a later page, and its first Button is the
                // one checked.
                if (pager.getChildAt(i).getLeft() > 0) return find(pager.getChildAt(i), view -> view instanceof Button);
            }
            return null;
        });
        View page = (View) button.getParent();
        android.widget.RelativeLayout.LayoutParams placed = (android.widget.RelativeLayout.LayoutParams) button.getLayoutParams();
        // the demo set's button: (10,10) 100x40 on a 320x568 grid
        assertEquals((int) (10 * page.getWidth() / 320.0 + 0.5), placed.leftMargin);
        assertEquals((int) (100 * page.getWidth() / 320.0 + 0.5), placed.width);
        assertEquals((int) (40 * page.getHeight() / 568.0 + 0.5), placed.height);
    }

    @Test
    public void drawerMenuRowsDoTheirJobs() throws Exception {
        Activity scanner = ScannerAndAdsTest.openScanner();
        assertEquals("version 2.4.1", ((TextView) scanner.findViewById(R.id.versionTextView)).getText().toString());
        scanner.findViewById(R.id.contact).performClick();
        Intent contact = shadowOf(scanner).getNextStartedActivity();
        // The contact row's intent wraps the SENDTO intent in its EXTRA_INTENT.
        assertEquals(Intent.ACTION_SENDTO, ((Intent) contact.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Each row id in opens pairs by index with the activity class it should start in screens.
        int[][] opens = {{R.id.recently_scanned}, {R.id.userInfo}, {R.id.help}};
        String[] screens = {RecentScansListActivity.class.getName(), UserInfoActivity.class.getName(), WebViewActivity.class.getName()};
        for (int i = 0; i < opens.length; i++) {
            scanner.findViewById(opens[i][0]).performClick();
            assertEquals(screens[i], shadowOf(scanner).getNextStartedActivity().getComponent().getClassName());
        }

        View notificationRow = scanner.findViewById(R.id.show_notification_icon);
        notificationRow.performClick();
        // Clicking the row turns on both its check box and the saved setting.
        assertTrue(((android.widget.CheckBox) notificationRow.findViewById(R.id.checkbox)).isChecked());
        assertTrue(SettingsHelper.getInstance().isShowNotificationIcon());

        scanner.findViewById(R.id.customTags).performClick();
        android.app.Dialog tags = ShadowDialog.getLatestDialog();
        ((EditText) find(tags.getWindow().getDecorView(), view -> view instanceof EditText)).setText("summer,autumn");
        ((android.support.v7.app.AlertDialog) tags).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SdkTestSupport.await(() -> !tags.isShowing());
        // Tags are stored sorted, so entering summer,autumn gives autumn,summer.
        assertEquals("autumn,summer", Brilanex.getInstance().customAdLabel);

        scanner.findViewById(R.id.troubleshoot).performClick();
        android.app.AlertDialog troubleshoot = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        troubleshoot.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SdkTestSupport.await(() -> !troubleshoot.isShowing());
        // Confirming troubleshooting switches the scanner view mode and shows the aim hint.
        assertEquals(SettingsHelper.ScannerViewMode.Troubleshoot, SettingsHelper.getInstance().getScannerViewMode());
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.aim_to_marker_txt).getVisibility());
    }

    @Test
    public void markerSetPickerReturnsThePickedSet() throws Exception {
        ActivityController<IAdMarkerSetSelectorActivity> controller = Robolectric.buildActivity(IAdMarkerSetSelectorActivity.class).setup();
        GridView grid = controller.get().findViewById(R.id.grid_view);
        View cell = SdkTestSupport.await(() -> grid.getChildCount() > 0 ? grid.getChildAt(0) : null);
        // The listener may sit on a view inside the cell, so the first view in it that has one is
        // clicked.
        find(cell, View::hasOnClickListeners).performClick();
        assertTrue(controller.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        MarkerSet picked = (MarkerSet) shadowOf(controller.get()).getResultIntent().getSerializableExtra(MarkerSet.class.getName());
        // The result carries the picked MarkerSet as a Serializable extra keyed by its class name.
        assertEquals(DEMO_NATIVE_MARKER, picked.AppPlugMarkers[0].MarkerID);
    }

    @Test
    public void markerSetPickerTellsWhenTheSetsCannotBeFetched() throws Exception {
        // With an empty application context the set fetch fails, so the picker shows the network
        // error toast and sets no grid adapter.
        SettingsHelper.getInstance().setApplicationContext("");
        ActivityController<IAdMarkerSetSelectorActivity> controller = Robolectric.buildActivity(IAdMarkerSetSelectorActivity.class).setup();
        String failed = controller.get().getString(R.string.network_communication_error);
        assertTrue(SdkTestSupport.await(() -> failed.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
        assertEquals(null, ((GridView) controller.get().findViewById(R.id.grid_view)).getAdapter());
    }

    @Test
    public void htmlScreenAnswersOkForYesAndCanceledForNo() {
        // Index i pairs each button with the result code it must set.
        int[] buttons = {R.id.yesBtn, R.id.noBtn};
        int[] results = {Activity.RESULT_OK, Activity.RESULT_CANCELED};
        for (int i = 0; i < 2; i++) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), HtmlPresenterActivity.class)
                    .putExtra("res_id", R.drawable.ic_help).putExtra("title", "Terms");
            HtmlPresenterActivity screen = Robolectric.buildActivity(HtmlPresenterActivity.class, intent).setup().get();
            assertEquals("Terms", ((TextView) screen.findViewById(R.id.titleTextView)).getText().toString());
            screen.findViewById(buttons[i]).performClick();
            assertTrue(screen.isFinishing());
            assertEquals(results[i], shadowOf(screen).getResultCode());
        }
    }

    @Test
    public void foregroundTrackerReportsForegroundAndBackground() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // install attaches the tracker to the application, so activity lifecycle changes reach the
        // listener added next.
        ForegroundTracker tracker = ForegroundTracker.install(app);
        List<String> heard = new ArrayList<>();
        tracker.addListener(new ForegroundTracker.ForegroundListener() {
            public void onForeground() {
                heard.add("foreground");
            }

            public void onBackground() {
                heard.add("background");
            }
        });
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class).setup();
        // Pausing and stopping the only activity sends the app to the background.
        controller.pause().stop();
        assertEquals(java.util.Arrays.asList("foreground", "background"), heard);
        // a long pause with the screen still shown, as under a permission dialog, then a resume
        controller.start().resume().pause();
        // Idles the main looper for three seconds, so background is reported while the activity is
        // paused but not stopped.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        controller.resume();
        assertEquals(java.util.Arrays.asList("foreground", "background", "foreground", "background", "foreground"), heard);
    }

    private AppPlugMarker demoMarker() throws Exception {
        AtomicReference<MarkerSet> found = new AtomicReference<>();
        // getMarker answers through a callback, so the set is held in an atomic reference and
        // waited for.
        DataManager.getInstance().getMarker(DEMO_NATIVE_MARKER, (set, error) -> found.set(set));
        return SdkTestSupport.await(found::get).AppPlugMarkers[0];
    }

    /** The interactive ad as the plugin opens it from a scan. */
    private static ActivityController<InteractiveAdActivity> openInteractiveAd(AppPlugMarker marker) throws Exception {
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // Handling the first action set makes the host start an intent, which is then used to
        // build the ad activity.
        new InteractiveAdPlugin(marker).handle(host, marker.getActionSetByOrder(0).ActionSetID, null);
        Intent intent = SdkTestSupport.await(() -> shadowOf(host).getNextStartedActivity());
        return Robolectric.buildActivity(InteractiveAdActivity.class, intent).setup();
    }

    private static String actionLink(String actionJson) {
        // NO_WRAP keeps the base64 text free of line breaks inside the URL.
        return "http://action.brilanex/" + android.util.Base64.encodeToString(actionJson.getBytes(java.nio.charset.StandardCharsets.UTF_8), android.util.Base64.NO_WRAP);
    }

    /** A link tapped in the page. */
    private static void follow(android.webkit.WebView web, String url) {
        // Calls the page's WebViewClient directly, as the WebView would, and ignores its return
        // value.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    private static ActionSetAction action(String id, String params) {
        // params is inserted as raw JSON, so it must be a valid JSON object.
        return WebHelper.getInstance().getGson().fromJson("{\"ActionID\":\"" + id + "\",\"paramsValues\":" + params + "}", ActionSetAction.class);
    }

    /** The first view of the tree, depth first, that matches. */
    private static View find(View view, java.util.function.Predicate<View> match) {
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }
}
