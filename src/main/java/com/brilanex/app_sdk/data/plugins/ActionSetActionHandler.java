/*
 * Dispatches CMS-defined actions (dialing, links, navigation, calendar and contact inserts, media
 * playback, chaining to other action sets) by turning their parameter maps into Android intents or
 * SDK calls. Both handleAction overloads map an action type code through Enums.ActionID and route
 * to a shared set of private helpers that read string keys from the parameter map. Each helper
 * returns true when the action was launched or handed off, and several failures are turned into a
 * user-facing error through Brilanex.raiseError. Actions that chain to another action set depend
 * on a Plugin having been supplied through setPlugin beforehand.
 */
package com.brilanex.app_sdk.data.plugins;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.activities.ActivityHost;
import com.brilanex.app_sdk.activities.WebViewActivity;
import com.brilanex.app_sdk.data.GlobalData;
import com.brilanex.app_sdk.data.RecentScansContainer;
import com.brilanex.app_sdk.data.ResultCallback;
import com.brilanex.app_sdk.data.WebAdRequest;
import com.brilanex.app_sdk.data.cms_objects.ActionSetAction;
import com.brilanex.app_sdk.data.cms_objects.Enums;
import com.brilanex.app_sdk.data.cms_objects.WebAdAction;
import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.app_sdk.loggers.LogEventsCollector;
import com.brilanex.app_sdk.utils.AudioController;
import com.brilanex.app_sdk.utils.videocache.HttpProxyCacheServer;
import com.brilanex.app_sdk.views.DialogFactory;
import com.brilanex.sdk.Brilanex;
import com.brilanex.sdk.BrilanexScannerActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

/**
 * Stateless apart from the plugin reference, so a single instance can handle many actions in
 * sequence; the boolean results tell callers whether the action was started, not whether the user
 * finished it.
 */
public class ActionSetActionHandler implements Serializable {
    /**
     * Built from the runtime class, so a subclass logs under its own name.
     */
    protected final String TAG = getClass().getName();

    /**
     * Runs follow-up action sets by ID for conditionalIAD and loadActionSet; while null those two
     * still return true but nothing further runs.
     */
    private Plugin mPlugin;

    /**
     * Handles actions coming from an action set; every case reads its parameters from
     * action.paramsValues, and the result is false for unknown types or when the helper could not
     * start anything.
     */
    public boolean handleAction(final ActivityHost activity, final ActionSetAction action) {

        boolean result = false;
        Enums.ActionID actionId = Enums.ActionID.get(action.ActionID);

        switch (actionId) {

            case Phone:
                Log.debug(TAG, "action = Phone");

                // When CALL_PHONE is already granted, the dialer starts at once and its real
                // outcome is returned.
                if (ContextCompat.checkSelfPermission(activity.getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    result = phone(activity, action.paramsValues);
                } else {

                    // The dial runs later from the callback once the permission request completes,
                    // so the value returned by phone there is discarded.
                    activity.requestPermission(Manifest.permission.CALL_PHONE, new ResultCallback<Boolean>() {
                        @Override
                        public void onResult(Boolean result, Throwable e) {
                            phone(activity, action.paramsValues);
                        }
                    });

                    // Reported as handled immediately because the outcome only arrives through the
                    // callback.
                    result = true;
                }
                break;

            case WWW_Link:
                Log.debug(TAG, "action = WWW_Link");
                result = wwwLink(activity, action.paramsValues,true);

                // Covers a missing, empty or "javascript:void()" URL and a refused external open;
                // the error is raised without the second flag set.
                if (!result)
                    Brilanex.getInstance().raiseError(R.string.bad_url_error, false);

                break;

            case NavigateToAddress:
                Log.debug(TAG, "action = NavigateToAddress");
                // A missing address or failed start returns false here without any error being
                // raised to the user.
                result = navigateToAddress(activity, action.paramsValues);
                break;

            case AddToCalendar:
                Log.debug(TAG, "action = AddToCalendar");
                result = addToCalendar(activity, action.paramsValues);
                // Only reached if the calendar intent itself could not start; unreadable
                // parameters alone still open the calendar.
                if (!result)
                    Brilanex.getInstance().raiseError(R.string.calendar_error, false);
                break;

            case LoadActionSet:
                Log.debug(TAG, "action = LoadActionSet");
                result = loadActionSet(activity, action);
                break;

            case GoBackToPreviousInteractiveAd:
                Log.debug(TAG, "action = GoBackToPreviousInteractiveAd");
                result = goBackToPreviousInteractiveAd(activity, action);
                break;

            case ReturnToCamera:
                Log.debug(TAG, "action = ReturnToCamera");
                result = returnToCamera(activity, action);
                break;

            case ConditionalIAD:
                Log.debug(TAG, "action = ConditionalIAD");
                result = conditionalIAD(activity, action);
                break;

            case mediaURL:
                Log.debug(TAG, "action = mediaURL");
                result = togglePlayMediaUrl(activity, action);
                break;

            case AddContact:
                Log.debug(TAG, "action = AddContact");

                result = addContact(activity, action.paramsValues);
                if (!result)
                    Brilanex.getInstance().raiseError(R.string.add_contact_error, false);
                break;

            case Data:
                Log.debug(TAG, "action = Data");

                // dataContent returns false in every case, so this branch always reports false
                // even after the callback has been invoked.
                result = dataContent(action.paramsValues);
                break;

            default:
                Log.error(TAG, "ActionSetActionHandler Error: action = unknown, action.ActionID=" + action.ActionID);
                result = false;
                break;
        }

        return result;
    }

    /**
     * Handles actions coming from a web ad; the parameters live in webAdAction.params and the
     * action is logged against its request before dispatch, so unknown types are logged too.
     */
    public boolean handleAction(final ActivityHost activity, final WebAdAction webAdAction, WebAdRequest webAdRequest) {

        boolean result = false;

        LogEventsCollector.getInstance().logAdAction(webAdRequest, webAdAction);


        Enums.ActionID actionId = Enums.ActionID.get(webAdAction.actionType);

        switch (actionId) {

            case Phone:
                Log.debug(TAG, "action = Phone");

                // Same permission flow as the action-set overload: dial now if granted, otherwise
                // dial from the permission callback and report true.
                if (ContextCompat.checkSelfPermission(activity.getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    result = phone(activity, webAdAction.params);
                } else {

                    activity.requestPermission(Manifest.permission.CALL_PHONE, new ResultCallback<Boolean>() {
                        @Override
                        public void onResult(Boolean result, Throwable e) {
                            phone(activity, webAdAction.params);
                        }
                    });

                    result = true;
                }
                break;

            case WWW_Link:
                Log.debug(TAG, "action = WWW_Link");
                result = wwwLink(activity, webAdAction.params,true);

                if (!result)
                    Brilanex.getInstance().raiseError(R.string.bad_url_error, false);

                break;

            case NavigateToAddress:
                Log.debug(TAG, "action = NavigateToAddress");
                result = navigateToAddress(activity, webAdAction.params);
                break;

            case AddToCalendar:
                Log.debug(TAG, "action = AddToCalendar");
                result = addToCalendar(activity, webAdAction.params);
                if (!result)
                    Brilanex.getInstance().raiseError(R.string.calendar_error, false);
                break;

            // LoadActionSet, GoBackToPreviousInteractiveAd, ConditionalIAD and mediaURL only log
            // in this overload and leave the result false.
            case LoadActionSet:
                Log.debug(TAG, "action = LoadActionSet");
                break;

            case GoBackToPreviousInteractiveAd:
                Log.debug(TAG, "action = GoBackToPreviousInteractiveAd");
                break;

            case ReturnToCamera:
                Log.debug(TAG, "action = ReturnToCamera");

                // Unlike the action-set path, which starts the scanner activity, a web ad returns
                // to the camera through the host's back navigation.
                activity.getActivity().onBackPressed();
                result = true;
                break;

            case ConditionalIAD:
                Log.debug(TAG, "action = ConditionalIAD");
                break;

            case mediaURL:
                Log.debug(TAG, "action = mediaURL");
                break;

            case AddContact:
                Log.debug(TAG, "action = AddContact");

                result = addContact(activity, webAdAction.params);
                if (!result)
                    Brilanex.getInstance().raiseError(R.string.add_contact_error, false);
                break;

            case Data:
                Log.debug(TAG, "action = Data");
                result = dataContent(webAdAction.params);
                break;

            default:
                Log.error(TAG, "ActionSetActionHandler Error: action = unknown, webAdAction.actionType=" + webAdAction.actionType);
                result = false;
                break;
        }

        return result;
    }

    /**
     * Opens the system contact insert-or-edit screen prefilled from firstName, lastName, phone,
     * email and url; it returns false only for a null or empty map or when the screen cannot
     * start.
     */
    private boolean addContact(ActivityHost activity, Map<String, Object> paramsValues) {

        try {

            // Thrown so that the shared catch logs it and the method returns false, which makes
            // handleAction raise add_contact_error.
            if(paramsValues == null || paramsValues.isEmpty())
                throw new Exception("Unexpected actionSetAction.paramsValues");

            Intent addContactIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT);

            addContactIntent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);

            StringBuilder nameBuilder = new StringBuilder(64);

            Object oName = paramsValues.get("firstName");

            // The trailing space keeps first and last names apart; it is trimmed below, so
            // firstName "Ann" alone gives "Ann" and "Ann" with "Lee" gives "Ann Lee".
            if(oName != null) {
                nameBuilder.append(oName.toString());
                nameBuilder.append(" ");
            }

            oName = paramsValues.get("lastName");

            if(oName != null) {
                nameBuilder.append(oName.toString());
            }

            // With neither name key present the builder stays empty and no NAME extra is sent.
            if(nameBuilder.length() > 0) {

                addContactIntent.putExtra(ContactsContract.Intents.Insert.NAME, nameBuilder.toString().trim());
            }

            Object oPhone = paramsValues.get("phone");

            if(oPhone != null) {
                addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, oPhone.toString());
            }

            Object oEmail = paramsValues.get("email");

            if(oEmail != null) {
                addContactIntent.putExtra(ContactsContract.Intents.Insert.EMAIL, oEmail.toString());
            }

            // The website is passed as a data row typed with the Website mimetype and attached
            // only when a url key is present.
            ArrayList<ContentValues> data = new ArrayList<>();

            Object oUrl = paramsValues.get("url");

            if(oUrl != null) {
                ContentValues websiteRow = new ContentValues();
                websiteRow.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
                websiteRow.put(ContactsContract.CommonDataKinds.Website.URL, oUrl.toString());
                data.add(websiteRow);
            }

            if(!data.isEmpty()) {
                addContactIntent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
            }

            activity.getActivity().startActivity(addContactIntent);
            return true;

        } catch (Exception e) {
            Log.error(TAG, "addContact Error", e);
        }

        return false;
    }

    /**
     * Resolves mediaURL through the caching proxy and lets AudioController toggle play or pause
     * for that URL; it reports true even when the URL is missing, so no error is raised for a bad
     * media action.
     */
    private boolean togglePlayMediaUrl(final ActivityHost activity, final ActionSetAction action) {

        String proxyUrl = null;
        try {
            // A missing mediaURL key makes toString throw, which is logged and leaves proxyUrl
            // null.
            String url = action.paramsValues.get("mediaURL").toString();
            proxyUrl = HttpProxyCacheServer.getInstance().getProxyUrl(url);
        } catch (Exception e) {
            Log.error(TAG, "togglePlayMediaUrl mediaURL error", e);
        }

        // Nothing is played, yet the action still counts as handled.
        if (proxyUrl == null)
            return true;

        AudioController.getInstance().togglePlayPause(proxyUrl, new AudioController.PlayerListener() {
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Playback is stopped explicitly before the optional screen close.
                AudioController.getInstance().stopPlaying();
                try {
                    // The value must be exactly "1" to close the screen; a missing key throws, is
                    // logged, and leaves the screen open.
                    String autoCloseScreen = action.paramsValues.get("AutoCloseScreen").toString();
                    if (autoCloseScreen != null && autoCloseScreen.equals("1")) {
                        goBackToPreviousInteractiveAd(activity, action);
                    }
                } catch (Exception e) {
                    Log.error(TAG, "togglePlayMediaUrl AutoCloseScreen error", e);
                }
            }

            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Warns the user when the music stream volume is zero once the media is ready,
                // since otherwise playback would be silent.
                try {
                    final Context context = GlobalData.getInstance().getContext();
                    final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                    final int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    if (current <= 0)
                        Toast.makeText(context, context.getString(R.string.turn_volume_up), Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Log.error(TAG, "onPrepared error - failed to check device volume or show toast", e);
                }
            }

            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                // Returns false and does no handling of its own for playback errors.
                return false;
            }

            public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
            }
        });


        return true;
    }

    /**
     * Starts a new scanner activity on top of the current one; the current activity is not
     * finished here.
     */
    private boolean returnToCamera(ActivityHost activity, ActionSetAction action) {
        Intent brilanexActivityIntent = new Intent(activity.getActivity(), BrilanexScannerActivity.class);
        activity.getActivity().startActivity(brilanexActivityIntent);
        return true;
    }

    /**
     * Finishes the host activity unless it is already finishing or destroyed, and always reports
     * true.
     */
    private boolean goBackToPreviousInteractiveAd(ActivityHost activity, ActionSetAction action) {

        // check for destroyed state
        if (!activity.getActivity().isFinishing() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.getActivity().isDestroyed()))
            activity.getActivity().finish();

        return true;
    }

    /**
     * Builds a calendar insert intent from EventTitle (or title), address, date, eventType and a
     * time map with start and end; values are read as longs through getLong, and any that fail
     * stay at zero and are left out.
     */
    private boolean addToCalendar(ActivityHost activity, Map<String, Object> paramsValues) {
        String title = null;
        String address = null;
        long date = 0;
        // Defaults to a time range when no eventType key is given, so a date alone still becomes a
        // begin time.
        String eventType = "timeRange";

        long eventTimeStart = 0L;
        long eventTimeEnd = 0L;

        // read the params. errors are caught here so that we still have a chance to open the calendar activity in case the data is corrupted.
        try {

            Object oTitle = paramsValues.get("EventTitle");

            if (oTitle == null) {
                oTitle = paramsValues.get("title");
            }

            if (oTitle != null) {
                title = oTitle.toString();
            }

            Object oAddress = paramsValues.get("address");

            if (oAddress != null) {
                address = oAddress.toString();
            }

            date = getLong(paramsValues.get("date"));

            Object oEventType = paramsValues.get("eventType");

            if (oEventType != null) {
                eventType = oEventType.toString();
            }

            Object oEventTimeMap = paramsValues.get("time");

            if (oEventTimeMap != null) {

                try {
                    // A time value that is not a Map throws ClassCastException here, is logged,
                    // and leaves start and end at zero, so the outer read keeps the values read
                    // before it.
                    eventTimeStart = getLong(((Map) oEventTimeMap).get("start"));
                    eventTimeEnd = getLong(((Map) oEventTimeMap).get("end"));
                } catch (Exception e) {
                    Log.warn(TAG, "AddToCalendar failed to get event time", e);
                }
            }

        } catch (Exception e) {
            Log.error(TAG, "AddToCalendar error", e);
        }

        // open the calendar activity
        try {
            Intent calendarIntent = new Intent(Intent.ACTION_INSERT);
            calendarIntent.setData(CalendarContract.Events.CONTENT_URI);

            if (title != null)
                calendarIntent.putExtra(CalendarContract.Events.TITLE, title);

            if (address != null)
                calendarIntent.putExtra(CalendarContract.Events.EVENT_LOCATION, address);

            // Example: time start 1000, end 2000 and date 500 give begin 1000 and end 2000; with
            // no time map the same input gives begin 500 and no end.
            if (eventType.equals("timeRange")) {

                if (eventTimeStart > 0L)
                    calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, eventTimeStart);
                else if(date > 0L)
                    calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, date);

                if (eventTimeEnd > 0L)
                    calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, eventTimeEnd);

            } else if (eventType.equals("allDay") && date > 0L) {
                calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, date);
                calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true);
            }

            activity.getActivity().startActivity(calendarIntent);
            return true;
        } catch (Exception e) {
            // Only a failure to start the calendar reaches here, and that makes handleAction raise
            // calendar_error.
            Log.error(TAG, "AddToCalendar failed to start calendar activity");
        }

        return false;
    }

    /**
     * Builds a navigation URI with the raw address appended after the query prefix; a missing
     * address key makes toString throw, which is logged and returns false.
     */
    private boolean navigateToAddress(ActivityHost activity, Map<String, Object> paramsValues) {
        String address = null;
        try {
            Object oAddress = paramsValues.get("address");
            address = oAddress.toString();
        } catch (Exception e) {
            Log.error(TAG, "NavigateToAddress error", e);
        }

        if (address == null)
            return false;

        // try to navigate using Waze.
        try {
            String uriString = "waze://?q=" + address;
            Intent wazeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
            // Starting an intent for a scheme no installed app handles throws, which is what moves
            // control to the fallback below.
            activity.getActivity().startActivity(wazeIntent);
            return true;
        } catch (Exception e) {
            // fall back to Google Navigation.
            try {
                String uriString = "google.navigation:q=" + address;
                Intent navigationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
                activity.getActivity().startActivity(navigationIntent);
                return true;
            } catch (Exception e1) {
                Log.warn(TAG, "failed to start navigation activity. address = " + address, e1);
            }
        }

        return false;
    }

    /**
     * Rejects null, empty and "javascript:void()" URLs (the last compared after trim and
     * lowercasing) and otherwise opens the link either externally or in the in-app
     * WebViewActivity.
     */
    private boolean wwwLink(ActivityHost activity, Map<String, Object> paramsValues, boolean openExternalBrowser) {
        String url = null;

        try {
            Object oUrl = paramsValues.get("url");
            url = oUrl.toString();
        } catch (Exception e) {
            Log.error(TAG, "WWW_Link error", e);
        }

        if(url == null || url.isEmpty() || url.trim().toLowerCase().equals("javascript:void()"))
            return false;

        // A URL goes external when openExternalBrowser is set, when it carries the *_blank*
        // marker, or when it uses one of the listed non-web schemes.
        if(openExternalBrowser || url.contains("*_blank*") || url.startsWith("fb:") || url.startsWith("whatsapp:") || url.startsWith("airmedia:") || url.startsWith("tel:") || url.startsWith("mailto:")){
            // open browser
            return DialogFactory.getInstance().openExternalLink(activity.getActivity(), url.replace("*_blank*", ""));
        }
        else {
            // In-app pages receive the URL through the "url" extra.
            Intent intent = new Intent(activity.getActivity(), WebViewActivity.class);
            intent.putExtra("url", url);
            activity.getActivity().startActivity(intent);
        }

        return true;
    }

    /**
     * Opens the dialer prefilled with the phone value using ACTION_DIAL, which shows the number
     * without placing the call.
     */
    private boolean phone(ActivityHost activity, Map<String, Object> paramsValues) {

        Uri uri = null;
        try {
            Object oPhone = paramsValues.get("phone");
            // A missing phone key makes toString throw, which is logged and leaves uri null so the
            // method returns false.
            uri = Uri.parse("tel:" + oPhone.toString());
        } catch (Exception e) {
            Log.error(TAG, "Phone error", e);
        }

        if (uri == null || uri.toString().length() == 0)
            return false;

        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(uri);
        try {
            activity.getActivity().startActivity(intent);
            return true;
        } catch (Exception e) {
            String errorStr = "failed to start a phone call. phone = " + uri.toString();
            // The failure is shown to the user as a long toast with the number as well as being
            // logged.
            Toast.makeText(GlobalData.getInstance().getContext(), errorStr, Toast.LENGTH_LONG).show();
            Log.error(TAG, errorStr, e);
        }
        return false;
    }

    /**
     * Forwards the data value to the scanner callback as a detected marker with source "Brilanex";
     * a missing value is logged and reported through the same callback with null marker fields and
     * an error message instead.
     */
    private boolean dataContent(Map<String, Object> paramsValues) {
        try {

            Object oData = paramsValues.get("data");
            Brilanex.getInstance().getBrilanexScannerCallback().onMarkerDetect("Brilanex", oData.toString(), null);
        } catch (Exception e) {
            Log.error(TAG, "dataContent error", e);
            Brilanex.getInstance().getBrilanexScannerCallback().onMarkerDetect(null, null, "Error parsing data content\n" + e.getMessage());
        }

        return false;
    }



    /**
     * Must be called before actions that chain to other action sets if those chains are to run.
     */
    public void setPlugin(Plugin plugin) {
        this.mPlugin = plugin;
    }

    /**
     * Chooses between SuccessActionSetID and FailureActionSetID according to how many of the
     * PreviousMarkers IDs appear among recent scans, then hands the chosen ID to the plugin.
     */
    private boolean conditionalIAD(ActivityHost activity, ActionSetAction action) {

        if (action.paramsValues == null || !(action.paramsValues instanceof Map)) {
            Log.error(TAG, "ConditionalIAD error: action.paramsValues == null || !(action.paramsValues instanceof HashMap)");
            return false;
        }

        Map<String, Object> paramsValues = action.paramsValues;

        if (!paramsValues.containsKey("PreviousMarkers")) {
            Log.error(TAG, "ConditionalIAD error: PreviousMarkers not found)");
            return false;
        }

        // read PreviousMarkers parameter
        String[] markersRequired = paramsValues.get("PreviousMarkers").toString().split(",");
        int markersRequiredCount = markersRequired.length;
        int markersFoundCount = 0;

        RecentScansContainer recentScansContainer = RecentScansContainer.getInstance();
        // Duplicate IDs are counted once each, so "A,A" requires two hits and gets two when A was
        // scanned.
        for (String markerId : markersRequired) {
            if (recentScansContainer.getByID(markerId) != null)
                markersFoundCount += 1;
        }

        // check the ConditionType parameter
        String conditionType = Objects.toString(paramsValues.get("ConditionType"), null);
        // Example: markers "A,B" with only A scanned gives found 1 of 2, so AND fails and OR
        // succeeds; a missing or other ConditionType always takes the failure path.
        boolean condition = (("AND".equalsIgnoreCase(conditionType) && (markersRequiredCount == markersFoundCount)) || ("OR".equalsIgnoreCase(conditionType) && (markersFoundCount > 0)));

        // get the ActionSetID - Success or Failure, depends on the condition
        String actionSetID = Objects.toString(paramsValues.get(condition ? "SuccessActionSetID" : "FailureActionSetID"), null);
        // A missing ID for the chosen branch stops here with false, even when the other branch's
        // ID exists.
        if (actionSetID == null) {
            Log.error(TAG, "ConditionalIAD error: " + (condition ? "SuccessActionSetID" : "FailureActionSetID") + " not found");
            return false;
        }

        // start the appropriate actionset
        if (mPlugin != null)
            mPlugin.handle(activity, actionSetID, null);

        return true;
    }

    /**
     * Reads numbers that may arrive as Double or as text: 12.9 as a Double truncates to 12 and
     * "123" parses to 123, while "12.5", non-numeric text or null are logged and give 0.
     */
    private long getLong(Object o) {

        long result = 0;

        try {

            if(o instanceof Double)
                result = ((Double) o).longValue();
            else
                result = Long.valueOf(o.toString());

        } catch (Exception e) {

            Log.warn(TAG, "Failed to get long value from " + (o != null ? o.toString() : "null"), e);
        }

        return result;
    }

    /**
     * A missing or empty ActionSetID returns false. With no plugin set, nothing runs but the
     * method still reports true.
     */
    private boolean loadActionSet(ActivityHost activity, ActionSetAction action) {

        // A missing key gives null instead of "null", and a non-string value is stringified, so 42
        // becomes "42"; paramsValues itself must be non-null because nothing here catches the
        // lookup.
        String actionSetId = Objects.toString(action.paramsValues.get("ActionSetID"), null);

        if(actionSetId == null || actionSetId.length() == 0)
            return false;

        // start the appropriate actionset
        if (mPlugin != null)
            mPlugin.handle(activity, actionSetId, null);

        return true;
    }
}
