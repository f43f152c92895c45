/*
 * Keeps a single in-memory store of parsed CMS application data, keyed by application id, and
 * answers marker queries from it or from the server through ResultCallback objects. init runs a
 * worker thread that loads saved data when none is held, fetches the full application JSON, and
 * moves mState from LoadingFromDisk to FetchingFromServer to Idle, notifying mSyncObj at each
 * step. Offline lookups that miss the store wait on that monitor until the worker has finished.
 * Online lookups fetch and parse afresh on their own threads. Most results are posted to the
 * GlobalData handler, though a few callbacks run directly on the caller's thread.
 */
package com.brilanex.app_sdk.data;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.data.cms_objects.ActionSet;
import com.brilanex.app_sdk.data.cms_objects.AppPlugMarker;
import com.brilanex.app_sdk.data.cms_objects.ApplicationData;
import com.brilanex.app_sdk.data.cms_objects.Enums;
import com.brilanex.app_sdk.data.cms_objects.Marker;
import com.brilanex.app_sdk.data.cms_objects.MarkerSet;
import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.app_sdk.model.MessageEvents;
import com.brilanex.app_sdk.model.ServerUrls;
import com.brilanex.app_sdk.model.WebHelper;
import com.brilanex.sdk.Brilanex;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * save() and load() are inherited from PersistentObject; only mData is carried over by copy(),
 * while the transient helpers are wired up in getInstance.
 */
public class DataManager extends PersistentObject<DataManager> {
    private static final long serialVersionUID = -4935048881733630714L;

    private static final String TAG = "DataManager";

    /**
     * Created lazily on the first getInstance call and reused after that.
     */
    static private DataManager mInstance = null;

    /**
     * Transient, so Java serialization skips these helpers; getInstance assigns them after
     * construction.
     */
    transient SettingsHelper mSettingsHelper;
    transient GlobalData mGlobalData;
    private transient MissingImagesLoader mMissingImagesLoader;

    private static final int GET_MARKER_RETRIES = 0;

    static final public int StandardScreenWidth = 320 ;
    static final public int StandardScreenHeight = 568 ;

    /**
     * The first call builds the instance, assigns the helpers and then calls init(), which starts
     * the disk load and server fetch at once. The helpers must be set before init because its
     * worker thread reads mGlobalData and mSettingsHelper.
     */
    public static DataManager getInstance() {
        if (mInstance == null) {
            mInstance = new DataManager();
            mInstance.setState(State.Idle);
            mInstance.mGlobalData = GlobalData.getInstance();
            mInstance.mSettingsHelper = SettingsHelper.getInstance();
            mInstance.mMissingImagesLoader = new MissingImagesLoader();
            mInstance.init();
        }
        return mInstance;
    }

    //==============================================================================================
    // STATE
    //
    public enum State {
        Idle,
        LoadingFromDisk,
        FetchingFromServer
    }

    /**
     * Synchronized on the instance. Waiting threads also read the state while holding mSyncObj,
     * and init changes it under that same monitor.
     */
    public synchronized State getState() {
        return mState;
    }

    synchronized private void setState(State state) {
        mState = state;
    }

    //===============================================
    // parameters
    //
    private final transient Object mSyncObj = new Object();
    /**
     * Idle means no load or fetch is running; checkServerForDataUpdate will not start a new run
     * unless the state is Idle.
     */
    private State mState = State.Idle;
    /**
     * Maps application id to parsed ApplicationData. The stored app data lives in this map, and
     * copy() transfers only this field.
     */
    private HashMap<String, ApplicationData> mData = new HashMap<String, ApplicationData>();



    //==============================================================================================
    // life cycle
    //

    @Override
    public void copy(DataManager copyFrom) {
        // A null source leaves the current data untouched.
        if (copyFrom == null) return;
        // Assigns the same map object, so both instances then share one map rather than separate
        // copies.
        mData = copyFrom.mData;
    }

    /**
     * Loads the stored data when none is held (LoadingFromDisk), then fetches from the server
     * (FetchingFromServer), on a worker thread, and ends Idle. Waiters on mSyncObj are woken after
     * each step. The fetch's error message (null on success) goes to Brilanex on the main thread.
     */
    public void init() {
        // When data is already held, as when checkServerForDataUpdate reruns init, the disk load
        // is skipped and only the fetch runs.
        final boolean loadFromDisk = isEmpty();
        // The state is set before the thread starts, so a caller that checks getState right after
        // init already sees a non-Idle value.
        setState(loadFromDisk ? State.LoadingFromDisk : State.FetchingFromServer);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (loadFromDisk) {
                    load();
                    // The state change and notifyAll happen under the monitor that waiters hold
                    // while they check state and call wait. Because of this, a waiter cannot see
                    // the old state and then miss the wake-up.
                    synchronized (mSyncObj) {
                        setState(State.FetchingFromServer);
                        mSyncObj.notifyAll();
                    }
                }
                final String error = fetchDataFromServer();
                // This second notify wakes threads that were still waiting after the disk load,
                // such as getAppDataOffline on a second wait.
                synchronized (mSyncObj) {
                    setState(State.Idle);
                    mSyncObj.notifyAll();
                }
                // The error is null when the fetch succeeded; the handler delivers it to the main
                // thread.
                mGlobalData.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        Brilanex.getInstance().onDataLoaded(error);
                    }
                });
            }
        }).start();
    }



    /**
     * Posts a status event on the EventBus only when CMS load status reporting is turned on in
     * settings.
     */
    public void sendDataUpdateStatus(String status) {
        if(SettingsHelper.getInstance().isCmsLoadStatus())
            EventBus.getDefault().post(new MessageEvents.CmsDataLoadStatusListener(status));
    }

    /**
     * Fetches the full application data and stores it when it changed. Exceptions are caught, and
     * their message is returned as the error text; null means success.
     */
    private String fetchDataFromServer() {
        String function = "fetchDataFromServer";
        String errorMsg = null;
        setState(State.FetchingFromServer);
        WebHelper webHelper = WebHelper.getInstance();
        WebHelper.FetchResult result = new WebHelper.FetchResult();
        Calendar calendar = Calendar.getInstance();
        // The time is taken before the request. It is saved as the last version check only when
        // new data was stored or the content was unchanged, so a failed fetch leaves the old time
        // and a later check retries.
        long checkStartTime = calendar.getTimeInMillis();


        try {
            String appId = mSettingsHelper.getApplicationContext();
            // Without an application id there is nothing to request, so the thrown message becomes
            // the returned error.
            if (appId == null || appId.length() == 0) {
                throw new Exception("Fetching data skipped.  AppID =  " + appId);
            }
            StringBuilder sb = new StringBuilder(64);
            String amp = "&";
            String token = mSettingsHelper.getApplicationToken();
            String brilanexMeMarker;
            boolean isFirst = true;

            // The first query parameter gets "?" and later ones get "&". With token "abc" and
            // BrilanexMe marker "m1" the suffix is "?AppToken=abc&BrilanexMe=m1". With no token it is
            // "?BrilanexMe=m1". With neither it is empty.
            if (token != null && token.length() > 0) {
                isFirst = false;
                sb.append("?");
                sb.append("AppToken=");
                sb.append(token);
            }

            BrilanexMeUserData userData = mSettingsHelper.getUserProfileData();
            if(!userData.isEmpty()){
                sb.append(isFirst ? "?" : amp);
                isFirst = false;
                brilanexMeMarker = userData.markerValue;

                sb.append("BrilanexMe=");
                sb.append(brilanexMeMarker);
            }
            String url;

            // S3 URLs are built from the token alone, with no query suffix; the other server form
            // uses the app id followed by the query built above.
            if(mSettingsHelper.getCmsType().isS3())
                url = String.format(ServerUrls.getAppMarkersUrl(), token);
            else
                url = String.format(ServerUrls.getAppMarkersUrl(), appId) + sb.toString();

            webHelper.fetchUrl(result, url);

            // Only this exact error body, compared ignoring case, counts as a token rejection. Any
            // other content, including other error bodies, goes on to be compared and parsed.
            if (result.content != null && result.content.equalsIgnoreCase("{\"error\":\"Invalid Application Token\"}")) {
                throw new Exception("Invalid Application Token: " + (token == null || token.length() == 0 ? "null" : token));

            } else {
                // The response is reparsed when nothing is stored for this app id, or when the
                // body differs from the stored RawData. A null body with data already stored
                // counts as unchanged and only updates the check time.
                ApplicationData applicationData = mData.get(appId);
                if (applicationData == null || result.content != null && !result.content.equals(applicationData.RawData)) {

                    long startTime = Calendar.getInstance().getTimeInMillis();

                    ApplicationData data = parseApplicationData(result);
                    if (data != null) {
                        long parseEndTime = Calendar.getInstance().getTimeInMillis();
                        // A response with no marker sets is dropped. The stored data, app context
                        // and check time then stay as they were.
                        if(data.AppMarkersSet != null && data.AppMarkersSet.isEmpty() == false) {
                            // The entry is keyed by the ApplicationID inside the response, which
                            // then becomes the app context even if it differs from the id that was
                            // requested.
                            mData.put(data.ApplicationID, data);
                            mSettingsHelper.setApplicationContext(data.ApplicationID);
                            SettingsHelper.getInstance().setCmsVersionCheck(checkStartTime);
                            String cmsMsg = "CMS database update";
                            if(mSettingsHelper.isCmsLoadStatus())
                                sendDataUpdateStatus(cmsMsg);
                            // Persists the whole manager after mData has changed.
                            save();
                            long endTime = Calendar.getInstance().getTimeInMillis();
                            Log.info(TAG, "Save data time:" + (endTime - parseEndTime));
                            Log.info(TAG, "Total data processing time:" + (endTime - startTime));
                        }
                    }
                } else {
                    SettingsHelper.getInstance().setCmsVersionCheck(checkStartTime);
                }
            }
        } catch (Exception ex) {
            errorMsg = ex.getMessage();
            Log.error(TAG, "Error " + function + "()", ex);
        }
        return errorMsg;
    }

    /**
     * Parses the "app" object with Gson, then turns each top-level key starting with "marker" into
     * a MarkerSet keyed by the rest of the key. For example, "marker42" holding two marker objects
     * becomes entry "42" with two AppPlugMarkers. It also updates or removes outdated recent
     * scans.
     */
    final ApplicationData parseApplicationData(WebHelper.FetchResult result) {
        ApplicationData applicationData = null;
        try {
            JSONObject json;
            JSONObject jsonObject;
            try {
                json = new JSONObject(result.content);
                jsonObject = json.getJSONObject("app");
            } catch (Exception ex) {
                // Any failure reading the body or its "app" object becomes this fixed message. A
                // null body ends here too.
                throw new Exception("Error: Failed to create json from server result");
            }
            Gson gson = getGson();
            applicationData = gson.fromJson(jsonObject.toString(), ApplicationData.class);
            if(applicationData != null) {

                // Keeps the whole response text so fetchDataFromServer can detect an unchanged
                // response by plain string comparison.
                applicationData.RawData = result.content;

                JSONArray keys = json.names();
                // The capacity leaves out one key, the "app" entry; keys without the marker prefix
                // are skipped below.
                int dataCount = keys.length() - 1;
                applicationData.AppMarkersSet = new HashMap<String, MarkerSet>(dataCount);
                String startMarker = "marker";
                boolean isReplaceableMarkerFound = false;
                RecentScansContainer recentScansContainer = RecentScansContainer.getInstance();
                int i = 0;
                while (i < keys.length() ) {
                    try {
                        String key = keys.getString(i);

                        if (key.startsWith(startMarker)) {
                            MarkerSet markerSet = new MarkerSet();
                            // A marker key whose value is not an array fails the cast. The outer
                            // per-key catch logs it, and that key is left out.
                            JSONArray arr = (JSONArray) json.get(key);
                            markerSet.AppPlugMarkers = new AppPlugMarker[(arr != null ? arr.length() : 0)];
                            try {
                                for (int markerIndex = 0; markerIndex < markerSet.AppPlugMarkers.length; markerIndex++) {
                                    String content = arr.getString(markerIndex);
                                    markerSet.AppPlugMarkers[markerIndex] = gson.fromJson(content, AppPlugMarker.class);
                                    // Each marker keeps its own JSON text, which is compared with
                                    // the RawData of recent scans below.
                                    markerSet.AppPlugMarkers[markerIndex].RawData = content;

                                    String appPlugMarkerId = markerSet.AppPlugMarkers[markerIndex].AppPlugMarkerID ;
                                    RecentScansContainer.RecentScansAppPlugMarker recentAppPlugMarker = recentScansContainer.getByID(appPlugMarkerId) ;

                                    // a recent scan whose stored content differs from the new server content is outdated
                                    if(recentAppPlugMarker != null && content.equals(recentAppPlugMarker.RawData) == false &&
                                            (recentAppPlugMarker.UpdatedMarker == null || content.equals(recentAppPlugMarker.UpdatedMarker.RawData) == false)) {
                                        Log.debug(TAG, "Found outdated marker RecentScansContainer markerIdKey=" + recentAppPlugMarker.MarkerID) ;
                                        // The first action set decides what happens. For
                                        // InteractiveAd the scan stays and gets the new marker as
                                        // UpdatedMarker; for any other type the scan is removed. A
                                        // marker with no action set leaves the scan unchanged and
                                        // does not cause a save.
                                        ActionSet actionSet = markerSet.AppPlugMarkers[markerIndex].getActionSetByOrder(0) ;
                                        if(actionSet != null) {
                                            Enums.ActionSetType actionSetType = Enums.ActionSetType.get(actionSet.ActionSetType) ;
                                            if(actionSetType == Enums.ActionSetType.InteractiveAd) {
                                                recentAppPlugMarker.UpdatedMarker = markerSet.AppPlugMarkers[markerIndex] ;
                                            } else {
                                                recentScansContainer.remove(recentAppPlugMarker) ;
                                            }
                                            isReplaceableMarkerFound = true ;
                                        }

                                    }
                                }
                            } catch (Exception ex) {
                                // A single bad element empties the whole set, but the key is still
                                // stored below with a zero-length array.
                                Log.error(TAG, "Error parsing AppMarkersSet[" + i + "]", ex);
                                markerSet.AppPlugMarkers = new AppPlugMarker[0];
                            }
                            // Strips the "marker" prefix, so "marker42" is stored under "42", the
                            // id that getMarkerOffline looks up.
                            String markerIdKey = key.substring(startMarker.length()) ;
                            applicationData.AppMarkersSet.put(markerIdKey, markerSet);
                        }
                    } catch(Exception ex) {
                        Log.error(TAG, "Error loading only new data (for loop)", ex);
                    }
                    i++;
                }

                // Recent scans are saved once, after every key has been processed, and only when
                // at least one was changed or removed.
                if(isReplaceableMarkerFound == true) {
                    recentScansContainer.save() ;
                }

            }
        } catch (Throwable ex) {
            // Rethrows the original throwable unchanged, including checked exceptions, so callers
            // catching Exception receive the real cause.
            throw sneakyThrow(ex) ;
        }
        return applicationData;
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased and unchecked, so the throwable passes through as it is. The
        // RuntimeException return type only lets callers write throw in front of the call.
        throw (T) thrown;
    }

    //==============================================================================================
    // data operations
    //


    //======================================================
    // getAppData
    //
    private void getAppData(final String appId, final ResultCallback<ApplicationData> callback) {
        // Offline CMS types answer from the stored map; every other type fetches a fresh copy from
        // the server on each call.
        boolean isOnline = !mSettingsHelper.getCmsType().isOffline();
        if (isOnline == true) {
            getAppDataOnline(appId, callback);

        } else {
            getAppDataOffline(appId, callback);
        }
    }


    /**
     * Fetches and parses the application data on a new thread without putting it into mData, then
     * posts the outcome to the handler. Every failure reports the same fixed connection message,
     * whatever the cause. Parsing still updates recent scans as a side effect.
     */
    private void getAppDataOnline(final String appId, final ResultCallback<ApplicationData> callback) {
        Thread getAppDataThread = new Thread(new Runnable() {
            // Created once per request, and the failure callback always receives this fixed error.
            Error error = new Error("Error: Data not found - please check your internet connection");
            @Override
            public void run() {
                try {
                    WebHelper.FetchResult result = new WebHelper.FetchResult();
                    if (appId == null || appId.length() == 0) {
                        throw new Exception("Fetching data skipped.  AppID =  " + appId);
                    }
                    StringBuilder sb = new StringBuilder(64);
                    String amp = "&";
                    String token = mSettingsHelper.getApplicationToken();
                    String brilanexMeMarker;
                    boolean isFirst = true;

                    if (token != null && token.length() > 0) {
                        isFirst = false;
                        sb.append("?");
                        sb.append("AppToken=");
                        sb.append(token);
                    }

                    BrilanexMeUserData userData = mSettingsHelper.getUserProfileData();
                    if(!userData.isEmpty()){
                        sb.append(isFirst ? "?" : amp);
                        isFirst = false;
                        brilanexMeMarker = userData.markerValue;
                        sb.append("BrilanexMe=");
                        sb.append(brilanexMeMarker);
                    }

                    // Same URL forms as fetchDataFromServer: S3 takes the token, the old server the app id.
                    String url = mSettingsHelper.getCmsType().isS3() ? String.format(ServerUrls.getAppMarkersUrl(), token)
                            : String.format(ServerUrls.getAppMarkersUrl(), appId) + sb.toString();
                    WebHelper webHelper = WebHelper.getInstance();
                    webHelper.fetchUrl(result, url);

                    if (result.content != null && result.content.equalsIgnoreCase("{\"error\":\"Invalid Application Token\"}")) {
                        throw new Exception("Invalid Application Token: " + (token == null || token.length() == 0 ? "null" : token));
                    } else {
                        final ApplicationData data = parseApplicationData(result);
                        mGlobalData.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(data, null);
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.error(TAG, "getAppDataOnline error: ", e);
                    mGlobalData.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(null, error);
                        }
                    });
                }
            }
        });

        getAppDataThread.start();
    }

    /**
     * When the data is already stored, the callback runs synchronously on the caller's thread.
     * Otherwise a worker thread waits for init's load and fetch, and the result is posted to the
     * handler.
     */
    private void getAppDataOffline(final String key, final ResultCallback<ApplicationData> callback) {
        ApplicationData applicationData = mData.get(key);
        if (applicationData != null) {
            callback.onResult(applicationData, null);
        } else {
            Thread getAppDataThread = new Thread(new Runnable() {
                ApplicationData data = null;
                Error error = new Error("Error: Data not found - please check your internet connection");

                @Override
                public void run() {
                    final Runnable successOnUIThreadRunnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Reads mData again when the runnable runs, rather than using the
                                // value the worker found.
                                callback.onResult(mData.get(key), null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    };

                    final Runnable failOnUIThreadRunnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Reads the error field when the runnable runs, so it picks up the
                                // replacement that the catch below makes.
                                callback.onResult(null, error);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };

                    // Checked again on the worker thread, because data may have arrived since the
                    // caller's check.
                    data = mData.get(key);
                    if (data != null) {
                        Log.debug(TAG, "Got data from thread - data was ready in local storage");
                        mGlobalData.getHandler().post(successOnUIThreadRunnable);
                    } else {
                        try {
                            // The state is checked and wait is called while holding mSyncObj, and
                            // init notifies under that monitor, so the wake-up cannot slip in
                            // between.
                            synchronized (mSyncObj) {
                                Log.debug(TAG, "Get data from thread failed, waiting for data to be loaded/fetched");
                                State state = getState();
                                // Idle means no load or fetch is pending, so no data will arrive
                                // and the request fails at once.
                                if (state != State.Idle) {
                                    Log.debug(TAG, "Wating for load/fetch to complete");
                                    // The first wake-up comes either after the disk load, with
                                    // state FetchingFromServer, or at the end of the fetch, with
                                    // state Idle.
                                    mSyncObj.wait();
                                    data = mData.get(key);
                                    if (data != null) {
                                        Log.debug(TAG, "Got data after it was loaded/fetched. mState=" + getState().name());
                                        mGlobalData.getHandler().post(successOnUIThreadRunnable);
                                    } else if (getState() == State.FetchingFromServer) {
                                        Log.debug(TAG, "Waiting for fetch to complete");
                                        mSyncObj.wait();
                                        data = mData.get(key);
                                        if (data != null) {
                                            Log.debug(TAG, "Got data after it was fetched from the server");
                                            mGlobalData.getHandler().post(successOnUIThreadRunnable);
                                        } else {
                                            Log.error(TAG, "Get data failed after fetched from the server ");
                                            mGlobalData.getHandler().post(failOnUIThreadRunnable);
                                        }
                                    } else {
                                        Log.error(TAG, "Get data failed. after load/fetch. mState=" +getState().name());
                                        mGlobalData.getHandler().post(failOnUIThreadRunnable);
                                    }
                                } else {
                                    Log.error(TAG, "Get data failed. mState=" +getState().name());
                                    mGlobalData.getHandler().post(failOnUIThreadRunnable);
                                }
                            }
                        } catch (Exception e) {
                            // Wraps the caught exception, for example an interrupt during wait, so
                            // the failure callback reports it instead of the default message.
                            error = new Error(e);
                            e.printStackTrace();
                            Log.error(TAG, "Get data failed. catch exception");
                            mGlobalData.getHandler().post(failOnUIThreadRunnable);
                        }
                    }
                }
            });
            getAppDataThread.start();
        }

    }
    //======================================================
    // fetchMarkerFromServer


    public MarkerSet fetchMarkerFromServer(final String markerId) {
        MarkerSet markerSet=null;
        String function = "fetchMarkerFromServer";
        WebHelper webHelper = WebHelper.getInstance();
        WebHelper.FetchResult result = new WebHelper.FetchResult();
        try {
            String appId = mSettingsHelper.getApplicationContext();
            if (appId == null || appId.length() == 0) {
                throw new Exception("Fetching data skipped.  AppID =  " + appId);
            }
            String token = mSettingsHelper.getApplicationToken();
            String url;
            // For the non-S3 form, with app id a1, marker m7 and token abc, the query suffix is
            // "?MarkerID=m7&AppToken=abc"; with no token it is just "?MarkerID=m7".
            if(mSettingsHelper.getCmsType().isS3())
                url = String.format(ServerUrls.getMarkerContentUrl(), token ,markerId);
            else
                url = String.format(ServerUrls.getMarkerContentUrl(), appId, markerId) + "?MarkerID=" + markerId + (token != null && token.length() > 0 ? ("&AppToken=" + token) : "");

            webHelper.fetchUrl(result, url);

            if (result.content != null && result.content.equalsIgnoreCase("{\"error\":\"Invalid Application Token\"}")) {
                throw new Exception("Invalid Application Token: " + (token == null || token.length() == 0 ? "null" : token));

            } else {

                // Re-serializing through org.json checks that the body is a JSON object and stores
                // its compact form. This may differ from the raw text that Gson parses next.
                String rawData = new JSONObject(result.content).toString();

                Gson gson = getGson();
                AppPlugMarker appPlugMarker = gson.fromJson(result.content, AppPlugMarker.class);
                appPlugMarker.RawData = rawData;

                // A marker without a MarkerID gives no set, so the method returns null and nothing
                // is added to the stored data.
                if(appPlugMarker.MarkerID != null && appPlugMarker.MarkerID.length() > 0) {

                    markerSet = new MarkerSet();
                    markerSet.AppPlugMarkers = new AppPlugMarker[1];
                    markerSet.AppPlugMarkers[0] = appPlugMarker;
                }

                // In offline mode the fetched set is added to the stored app data under the
                // requested id, except for BrilanexMe markers. This does not save to disk. The set
                // goes into a copy of the map, so threads iterating the old one are not disturbed.
                boolean isOnline = !mSettingsHelper.getCmsType().isOffline();
                if (isOnline == false && !appPlugMarker.isBrilanexMeMarker()) {
                    ApplicationData data = mData.get(appId);
                    if (data != null && markerSet != null) {
                        HashMap<String, MarkerSet> markerSets = new HashMap<String, MarkerSet>(data.AppMarkersSet);
                        markerSets.put(markerId, markerSet);
                        data.AppMarkersSet = markerSets;
                    }
                }
            }
        } catch (Exception ex) {
            // Every failure, including a rejected token, raises the same network communication
            // error string.
            Brilanex.getInstance().raiseError(R.string.network_communication_error, false);
            Log.error(TAG, "Error " + function + "(" + markerId + ") ", ex);
        }
        return markerSet;

    }
    //======================================================


    private Gson getGson() {
        return WebHelper.getInstance().getGson();
    }

    /**
     * Looks the path up in the Universal Image Loader disk cache; the memory cache is not
     * consulted.
     */
    public boolean isCached(String imagePath) {
        return findInCache(imagePath) != null;
    }

    public File findInCache(String imagePath) {

        return DiskCacheUtils.findInCache(imagePath, ImageLoader.getInstance().getDiskCache());
    }

    /**
     * Gates only checkServerForDataUpdate. The init call made by getInstance and by
     * checkServerForDataUpdate itself does not read this flag.
     */
    private boolean mServerDataUpdateEnabled = true;

    public void setServerDataUpdateEnabled(boolean enabled) {
        mServerDataUpdateEnabled = enabled;
    }

    //==============================================================================================

    public void checkServerForDataUpdate(boolean bForceCheck) {
        boolean bTimeToCheck = false;
        if (!mServerDataUpdateEnabled) {
            Log.debug(TAG, "checkServerForDataUpdate ignored since mServerDataUpdateEnabled == false");
        } else {
            State state = getState();
            if (state != State.Idle) {
                Log.debug(TAG, "checkServerForDataUpdate ignored since it already running");
            } else {
                SettingsHelper settingsHelper = SettingsHelper.getInstance();

                long lastUpdateTimeMills = settingsHelper.getCmsVersionCheck();
                Calendar cal = Calendar.getInstance();
                long currentTimeMills = cal.getTimeInMillis();
                // The recorded time is set only by fetchDataFromServer, so after a failed fetch
                // the interval still counts from the last successful one.
                long timePassedMills = currentTimeMills - lastUpdateTimeMills;
                int minToCheckInterval = settingsHelper.getCmsVersionCheckInterval();
                // Computed in int arithmetic before being widened to long; the result stays exact
                // for intervals up to 35,791 minutes.
                long millsToCheckInterval = 1000 * 60 * minToCheckInterval;
                if (!bForceCheck && timePassedMills < millsToCheckInterval) {
                    Log.debug(TAG, "checkServerForDataUpdate ignored since it recently run");
                } else {
                    bTimeToCheck = true;
                }
            }
        }
        if (bTimeToCheck) {

            Log.debug(TAG, "checkServerForDataUpdate started");

            // Data is usually already held at this point, so init skips the disk load and goes
            // straight to the server fetch.
            init();
        }
    }

    /**
     * Counts stored applications rather than markers; init uses it to decide whether a disk load
     * is needed.
     */
    public boolean isEmpty() {
        return mData.size() == 0;
    }

    /**
     * Dispatches on the CMS type in the same way as getAppData.
     */
    public void getMarker(final String markerId, final ResultCallback<MarkerSet> callback) {
        boolean isOnline = !mSettingsHelper.getCmsType().isOffline();
        if (isOnline == true) {
            getMarkerOnline(markerId, callback);
        } else {
            getMarkerOffline(markerId, callback);
        }
    }

    /**
     * A missing app id is reported synchronously on the caller's thread. Otherwise the marker is
     * fetched on a new thread, and the result, possibly null, is posted with a null error.
     */
    private void getMarkerOnline(final String markerId, final ResultCallback<MarkerSet> callback) {
        String appId = mSettingsHelper.getApplicationContext();
        if(appId == null || appId.length() == 0) {
            callback.onResult(null, new Error("Illegal app id " + appId + ". Please check settings"));
            return;
        }

        Thread getMarkerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                final MarkerSet  markerSet =  fetchMarkerFromServer(markerId);
                if(markerSet != null)
                    sendDataUpdateStatus("Get marker success");
                else
                    sendDataUpdateStatus("Get marker failed");

                final Runnable successOnUIThreadRunnable = new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(markerSet, null);
                    }
                };
                GlobalData.getInstance().getHandler().post(successOnUIThreadRunnable);
            }
        });
        getMarkerThread.start();
    }

    //Used for loading media material for preloading data
    public void loadMissingImages(MissingMediaCollector missingMediaCollector, final ResultCallback<Void> callback) {

        Thread loadMissingImagesThread = new Thread(new Runnable() {
            @Override
            public void run() {

                mMissingImagesLoader.preloadImages(missingMediaCollector);


                final Runnable successOnUIThreadRunnable = new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(null, null);
                    }
                };
                GlobalData.getInstance().getHandler().post(successOnUIThreadRunnable);
            }
        });
        loadMissingImagesThread.start();
    }

    /**
     * Looks the marker up in the stored application data first. On a miss it fetches that single
     * marker, which in offline mode is added to the stored map, and a successful fetch forces a
     * full data refresh.
     */
    private void getMarkerOffline(final String markerId, final ResultCallback<MarkerSet> callback) {
        String appId = mSettingsHelper.getApplicationContext();
        if(appId == null || appId.length() == 0) {
            callback.onResult(null, new Error("Illegal app id " + appId + ". Please check settings"));
            return;
        }


        getAppData(appId, new ResultCallback<ApplicationData>() {
            @Override
            public void onResult(ApplicationData result, Throwable error) {
                MarkerSet markerSet = null;
                if (result != null) {
                    // The key must match the id suffix of the "marker" key that was parsed.
                    markerSet = result.AppMarkersSet.get(markerId);
                }

                if (markerSet == null) {
                    Thread getMarkerThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            MarkerSet markerSet = fetchMarkerFromServer(markerId);
                            if(markerSet != null) {
                                sendDataUpdateStatus("Unknown marker success");
                                // Forcing skips only the interval test; the refresh still does not
                                // run when updates are disabled or a load or fetch is already
                                // running.
                                checkServerForDataUpdate(true);
                            } else
                                sendDataUpdateStatus("Unknown marker failed");



                            final MarkerSet finalMarkerSet = markerSet;
                            final Runnable successOnUIThreadRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    callback.onResult(finalMarkerSet, null);
                                }
                            };
                            GlobalData.getInstance().getHandler().post(successOnUIThreadRunnable);
                        }
                    });
                    getMarkerThread.start();

                } else {
                    // This branch runs on whichever thread getAppData answered on: the caller's
                    // own thread when the data was already stored, otherwise the handler.
                    callback.onResult(markerSet, error);
                }
            }
        });
    }

    /**
     * Flattens the marker of every AppPlugMarker in every set into one list, sorted by toString
     * ignoring case. Missing app data gives a null list along with getAppData's error.
     */
    public void getMarkersList(final ResultCallback<ArrayList<Marker>> callback) {
        String appId = mSettingsHelper.getApplicationContext();
        if(appId == null || appId.length() == 0) {
            callback.onResult(null, new Error("Illegal app id " + appId + ". Please check settings"));
            return;
        }
        getAppData(appId, new ResultCallback<ApplicationData>() {
            @Override
            public void onResult(ApplicationData applicationData, Throwable error) {
                ArrayList<Marker> markers = null;
                if (applicationData != null) {
                    markers = new ArrayList<Marker>(applicationData.AppMarkersSet.size());
                    // Copies the values into an array before the loops, so they walk a snapshot of
                    // the sets rather than the live map.
                    MarkerSet markerSets[] = applicationData.AppMarkersSet.values().toArray(new MarkerSet[applicationData.AppMarkersSet.size()]);

                    for (MarkerSet markerSet : markerSets) {
                        AppPlugMarker appPlugMarkers[] = markerSet.AppPlugMarkers;
                        for (AppPlugMarker appMarkerData : appPlugMarkers) {
                            Marker marker = appMarkerData.marker;
                            markers.add(marker);
                        }
                    }
                }

                if (markers != null) {
                    Collections.sort(markers, new Comparator<Marker>() {
                        public int compare(Marker marker1, Marker marker2) {
                            return marker1.toString().compareToIgnoreCase(marker2.toString());
                        }
                    });
                }

                callback.onResult(markers, error);
            }
        });

    }

    /**
     * Returns the first AppPlugMarker in the set whose id matches ignoring case. A miss or a
     * failed lookup reaches the callback as a null marker with a null error.
     */
    public void getAppPlugMarker(String markerId, final String appPlugMarkerId, final ResultCallback<AppPlugMarker> callback) {
        DataManager.getInstance().getMarker(markerId, new ResultCallback<MarkerSet>() {
            @Override
            public void onResult(MarkerSet markerSet, Throwable error) {
                AppPlugMarker appPlugMarker = null;
                if (markerSet != null && markerSet.AppPlugMarkers != null) {
                    for (int i = 0; i < markerSet.AppPlugMarkers.length; i++) {
                        if (markerSet.AppPlugMarkers[i].AppPlugMarkerID != null && markerSet.AppPlugMarkers[i].AppPlugMarkerID.equalsIgnoreCase(appPlugMarkerId)) {
                            appPlugMarker = markerSet.AppPlugMarkers[i];
                            break;
                        }
                    }
                }
                if(appPlugMarker == null) {
                    Log.error(TAG, "getAppPlugMarker error: appPlugMarker == null");
                }
                callback.onResult(appPlugMarker, null);
            }
        });
    }

    /**
     * Replaces the matching entry in the array of the MarkerSet that getMarker returned. When that
     * set came from mData, later offline lookups see the change, though nothing here calls save.
     */
    public void replaceAppPlugMarker(String markerId, final String appPlugMarkerId, final AppPlugMarker newAppPlugMarker, final ResultCallback<AppPlugMarker> callback) {
        DataManager dataManager = DataManager.getInstance();
        dataManager.getMarker(markerId, new ResultCallback<MarkerSet>() {
            @Override
            public void onResult(MarkerSet markerSet, Throwable error) {
                AppPlugMarker retAppPlugMarker = null;
                if (markerSet != null && markerSet.AppPlugMarkers != null) {
                    for (int i = 0; i < markerSet.AppPlugMarkers.length; i++) {
                        if (markerSet.AppPlugMarkers[i].AppPlugMarkerID != null && markerSet.AppPlugMarkers[i].AppPlugMarkerID.equalsIgnoreCase(appPlugMarkerId)) {
                            markerSet.AppPlugMarkers[i] = newAppPlugMarker;
                            retAppPlugMarker = newAppPlugMarker;
                            break;
                        }
                    }
                }
                if(retAppPlugMarker== null) {
                    Log.error(TAG, "replaceAppPlugMarker error: appPlugMarker == null");
                }
                callback.onResult(retAppPlugMarker, null);
            }
        });
    }

    /**
     * Collects sets whose first AppPlugMarker has IsDemoMarker "1" and whose first action set is
     * InteractiveAd with an ActionSetImage longer than five characters. Missing app data gives an
     * empty list and a Throwable.
     */
    public void getiAdImageMarkers(final ResultCallback<ArrayList<MarkerSet>> callback) {
        String appId = mSettingsHelper.getApplicationContext();
        if(appId == null || appId.length() == 0) {
            callback.onResult(null, new Error("Illegal app id " + appId + ". Please check settings"));
            return;
        }
        getAppData(appId, new ResultCallback<ApplicationData>() {
            @Override
            public void onResult(ApplicationData applicationData, Throwable error) {
                ArrayList<MarkerSet> markerSets = new ArrayList<MarkerSet>();
                if (applicationData == null) {
                    callback.onResult(markerSets, new Throwable("applicationData == null"));
                } else {
                    for (MarkerSet markerSet : applicationData.AppMarkersSet.values()) {

                        //DEBUG
                        if(markerSet.AppPlugMarkers != null && markerSet.AppPlugMarkers.length > 0 &&  "4323".equals(markerSet.AppPlugMarkers[0].AppPlugMarkerID)) {
                            Log.debug(TAG, "") ;
                        }

                        if (markerSet.AppPlugMarkers != null && markerSet.AppPlugMarkers.length > 0 && "1".equals(markerSet.AppPlugMarkers[0].IsDemoMarker)) {
                            ActionSet actionSet = markerSet.AppPlugMarkers[0].getActionSetByOrder(0);
                            if (actionSet != null) {
                                // The type is compared by enum ordinal against the stored integer.
                                if ((actionSet.ActionSetType == Enums.ActionSetType.InteractiveAd.ordinal()) &&
                                        (actionSet.ActionSetImage != null) && (actionSet.ActionSetImage.length() > 5)) {
                                    markerSets.add(markerSet);
                                }
                            }
                        }
                    }
                    callback.onResult(markerSets, null);
                }
            }
        });

    }

    /**
     * Stops the image loader's executor, empties the data map and both image caches, then calls
     * save() with the map empty. After this isEmpty is true, so a later init starts with a disk
     * load.
     */
    public void clear() {
        mMissingImagesLoader.stopExecutor();
        mData.clear();
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.clearDiskCache();
        imageLoader.clearMemoryCache();
        save();
    }
}
