/*
 * Builds the app's dialogs and opens outside links or share sheets from an activity. Dialogs that
 * ask for a choice report it through a ResultCallback, whose first argument carries the answer: a
 * Boolean, a marker id, a resource id, or null where there is no value. Most methods return an
 * unshown dialog, but showLinkDialog and showMarkerPicker show theirs at once. The link dialog
 * hands its link to openExternalLink, and the file chooser wraps a FolderView and keeps the last
 * browsed folder in SettingsHelper between uses.
 */
package com.brilanex.app_sdk.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Pair;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.activities.BaseActivity;
import com.brilanex.app_sdk.data.DataManager;
import com.brilanex.app_sdk.data.ResultCallback;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.app_sdk.data.cms_objects.Marker;
import com.brilanex.app_sdk.loggers.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class DialogFactory {

    /**
     * Created lazily on the first getInstance() call and shared after that.
     */
    private static DialogFactory instance = null;

    private DialogFactory() {
    }

    public static DialogFactory getInstance() {
        if ( instance == null )
            instance = new DialogFactory();
        return instance;
    }

    /**
     * Calls cancel() rather than dismiss(), so the dialog's OnCancelListener fires as well.
     */
    private final class CancelListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    }

    private CancelListener cancelListener;

    /**
     * Hooks the callback to the dialog's closing. On API 17 and up it listens for any dismissal,
     * button presses included. Below that level the builder has no dismiss listener, so only
     * cancellation is reported. The callback always receives null for both arguments.
     */
    private void setDismissCallback(AlertDialog.Builder builder,
                                    final ResultCallback<Void> callback) {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if ( callback != null )
                        callback.onResult(null, null);
                }
            });
        }
        else {
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if ( callback != null )
                        callback.onResult(null, null);
                }
            });
        }
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way to close it. The dismiss callback
     * reports the close once; OK itself only closes. callback may be null.
     */
    public AlertDialog createMessageDialog(Context ctx, CharSequence text,
                                           final ResultCallback<Void> callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(ctx.getString(R.string.attention))
               .setCancelable(false)
               .setNeutralButton(R.string.ok, null)
               .setMessage(text);
        setDismissCallback(builder, callback);
        return builder.create();
    }

    /**
     * Spinner-style dialog with the default message; Back can cancel it.
     */
    public ProgressDialog createProgressDialog(Context ctx) {
        ProgressDialog pd = new ProgressDialog(ctx);
        pd.setMessage(ctx.getString(R.string.progress_dialog_text));
        pd.setCancelable(true);
        return pd;
    }

    /**
     * Horizontal bar for percentages, so callers set progress between 0 and the max of 100. It
     * cannot be cancelled, so the caller must dismiss it. text is a string resource id.
     */
    public ProgressDialog createProgressDialog(Context ctx, int text) {
        ProgressDialog pd = new ProgressDialog(ctx);
        pd.setMessage(ctx.getString(text));
        pd.setMax(100);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setCancelable(false);
        return pd;
    }

    /**
     * Creates a yes-no dialog
     * @param ctx         The context
     * @param title       The dialog title
     * @param msg         The dialog msg
     * @param callback    On yes: called with yesSelected = true,
     *                    On no: called with yesSelected = false
     */
    public Dialog createConfirmDialog(Context ctx,
                                      String title,
                                      String msg,
                                      final ResultCallback<Boolean> callback) {

        // The dialog is not cancellable, so only Yes or No closes it and the callback fires
        // exactly once. The callback must not be null, because it is called without a check.
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(false);

        DialogInterface.OnClickListener onSelectedCallback = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE: {
                        callback.onResult(true, null);
                        break;
                    }
                    // Any button other than the positive one, which here can only be No, reports
                    // false.
                    default:{
                        callback.onResult(false, null);
                    }
                }
            }
        };

        builder.setPositiveButton(R.string.yes, onSelectedCallback)
               .setNegativeButton(R.string.no, onSelectedCallback);

        return builder.create();
    }

    public Dialog createConfirmDialog(Context ctx,
                                      String msg,
                                      final ResultCallback<Boolean> callback) {
        return createConfirmDialog(ctx, ctx.getString(R.string.attention), msg, callback);
    }

    /**
     * A null title or message is left out of the dialog rather than shown empty. The callback is
     * optional and fires after OK dismisses the dialog.
     */
    public Dialog createInfoDialog(Context ctx,
                                   String title,
                                   String msg,
                                   final ResultCallback<Void> callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        if ( title != null )
            builder.setTitle(title);
        if ( msg != null )
            builder.setMessage(msg);
        builder.setCancelable(false);

        DialogInterface.OnClickListener onSelectedCallback = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if ( callback != null ) {
                    callback.onResult(null, null);
                }
            }
        };

        builder.setPositiveButton(R.string.ok, onSelectedCallback);
        return builder.create();
    }

    /**
     * Both version notices go through showLinkDialog, so the user sees the message followed by the
     * store link.
     */
    public void showNotCurrentVersion(final BaseActivity activity, final ResultCallback<Void> callback) {
        showLinkDialog(activity, activity.getString(R.string.not_current_version), callback);
    }

    public void showVersionExpired(final BaseActivity activity, final ResultCallback<Void> callback) {
        showLinkDialog(activity, activity.getString(R.string.version_expired), callback);
    }

    /**
     * Shows, rather than returns, a non-cancellable notice whose text ends with the store link as
     * a clickable span. Tapping the link opens it through openExternalLink and finishes the
     * calling activity. OK only closes the dialog and calls the optional callback.
     */
    public void showLinkDialog(final BaseActivity activity, final String msg, final ResultCallback<Void> callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.attention));
        LinkifyTextView linkifyTextView = new LinkifyTextView(activity);
        // setPadding takes pixels, so the 50 is not scaled by screen density.
        int padding = 50;
        linkifyTextView.setPadding(padding, padding, padding, padding);
        linkifyTextView.setTextColor(Color.BLACK);
        builder.setView(linkifyTextView);

        final String link = activity.getString(R.string.play_store_link_url);
        // The message and link are joined by a space; for example, msg "Update now" gives "Update
        // now " followed by the link. The link is the only pattern this new view gets.
        String text = msg + " " + link;
        // The link is quoted, so its dots and question mark match themselves. The \b word
        // boundaries keep the pattern from matching inside a longer run of word characters.
        linkifyTextView.addLinkPattern(Pattern.compile("(\\b" + Pattern.quote(link) + "\\b)"));
        linkifyTextView.setLinkTextColor(activity.getResources().getColor(R.color.blue_brilanex_link));
        linkifyTextView.setOnTextLinkClickListener(new LinkifyTextView.OnTextLinkClickListener() {
            @Override
            public void onLinkClick(View widget, String url) {
                if ( url.equalsIgnoreCase(link) ) {
                    DialogFactory.this.openExternalLink(activity.getActivity(), link);
                    // The activity finishes whether or not openExternalLink managed to start
                    // anything, because its boolean result is ignored.
                    activity.finish();
                }
            }
        });
        linkifyTextView.setLinkText(text);

        builder.setCancelable(false);

        DialogInterface.OnClickListener onSelectedCallback = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if ( callback != null ) {
                    callback.onResult(null, null);
                }
            }
        };

        builder.setPositiveButton(R.string.ok, onSelectedCallback);

        builder.create().show();
    }

    /**
     * Opens at the folder saved from the last pick and shows only files ending with filesSuffix.
     * Picking a file closes the dialog, saves that file's folder and passes the file on. listener
     * must not be null, because both callbacks use it without a check.
     */
    public Dialog createFileChooser(Context ctx, String filesSuffix,
                                     final FolderView.FolderItemListener listener) {
        String initLocation = SettingsHelper.getInstance().getLastBrowsingPath();

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setCancelable(true);
        FolderView fv = new FolderView(ctx, null);
        // This replaces the root listing that FolderView's constructor loads.
        fv.openDir(initLocation, filesSuffix);
        builder.setView(fv);
        final AlertDialog dialog = builder.create();

        // Set after create() because the listener needs the final dialog in order to dismiss it.
        fv.setFolderItemListener(new FolderView.FolderItemListener() {
            @Override
            public void onFileSelected(File file) {
                dialog.dismiss();
                // For example, picking /sdcard/docs/a.json saves /sdcard/docs, which is where the
                // next chooser opens.
                SettingsHelper.getInstance()
                        .setLastBrowsingPath(file.getParentFile().getAbsolutePath());
                listener.onFileSelected(file);
            }

            // An unreadable folder is reported to the listener and its parent is saved as the
            // starting location. Unlike a file pick, this leaves the dialog open.
            @Override
            public void onUnreadableDir(File dir) {
                SettingsHelper.getInstance()
                        .setLastBrowsingPath(dir.getParentFile().getAbsolutePath());
                listener.onUnreadableDir(dir);
            }
        });
        return dialog;
    }

    /**
     * Lists the markers fetched by DataManager and reports the chosen marker's toString() as its
     * id. The dialog opens with an empty list that fills when the fetch returns. The activity's
     * progress dialog is shown meanwhile and is hidden on any result. Closing without a choice,
     * via Cancel or Back, never calls the callback.
     */
    public void showMarkerPicker(final BaseActivity activity, final ResultCallback<String> callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);

        DialogInterface.OnClickListener onCancelCallback = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };

        // The positive slot holds the Cancel label, and it only dismisses the dialog.
        builder.setPositiveButton(R.string.cancel, onCancelCallback);
        final ArrayAdapter<Marker> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);

        DialogInterface.OnClickListener onSelectedCallback = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // which is the tapped row's index into the adapter.
                Marker marker = adapter.getItem(which);
                String markerId = marker.toString();
                if ( callback != null )
                    callback.onResult(markerId, null);
            }
        };

        builder.setAdapter(adapter, onSelectedCallback);
        DataManager dm = DataManager.getInstance();
        dm.getMarkersList(new ResultCallback<ArrayList<Marker>>() {
            @Override
            public void onResult(ArrayList<Marker> result, Throwable throwable) {
                // A null result leaves the list empty but still hides the progress dialog.
                if ( result != null )
                    adapter.addAll(result);
                activity.getProgressDialog().hide();
            }
        });
        builder.create().show();
        activity.getProgressDialog().show();
    }

    /**
     * Continue passes the resource id R.string.troubleshoot as the result. Cancel or Back closes
     * the dialog without calling the callback. The callback must not be null, because Continue
     * calls it without a check.
     */
    public Dialog createTroubleshootDialog(Context ctx, final ResultCallback<Integer> callback) {

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setCancelable(true);

        builder.setNegativeButton(R.string.cancel, cancelListener);
        builder.setPositiveButton(R.string.continue_capital,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onResult(R.string.troubleshoot, null);
                    }
                });

        builder.setTitle(R.string.troubleshoot);
        builder.setMessage(R.string.tourblueshoot_dialog_exp);
        return builder.create();
    }

    /**
     * OK reports through the callback, which must not be null. Since the dialog is cancellable,
     * Back closes it without a report.
     */
    public Dialog createCameraErrorDialog(Context ctx, final ResultCallback<Void> callback) {

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setCancelable(true);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onResult(null, null);
                    }
                });
        builder.setTitle(R.string.attention);
        builder.setMessage(R.string.camera_buffer_init_failed);
        return builder.create();
    }

    /**
     * Lists SettingsHelper's app info pairs one block at a time, with underscores in each key
     * turned to spaces. For example, the pair ("a_b", "c") becomes a line reading a b:, then c on
     * the next line, then a blank line.
     */
    public Dialog createSettingsInfoDialog(Context ctx) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.ok,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }
        );
        builder.setTitle("Settings Update Info");

        StringBuilder sb = new StringBuilder();
        for ( Pair<String, String> item : SettingsHelper.getInstance().getAppInfoList() ) {
            String key = item.first.replaceAll("_", " ");
            String msg = key + ":\n" + item.second + "\n\n";
            sb.append(msg);
        }
        builder.setMessage(sb.toString());
        return builder.create();
    }

    /**
     * Same layout as createSettingsInfoDialog, but filled from SettingsHelper's camera info pairs.
     */
    public Dialog createDeviceInfoDialog(Context ctx) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        );
        builder.setTitle("Device Info");

        StringBuilder sb = new StringBuilder();

        for ( Pair<String, String> item : SettingsHelper.getInstance().getCameraInfoList() ) {
            String key = item.first.replaceAll("_", " ");
            String msg = key + ":\n" + item.second + "\n\n";
            sb.append(msg);
        }
        builder.setMessage(sb.toString());
        return builder.create();
    }

    /**
     * Finish reports true. Cancel goes through cancel(), so both Cancel and Back reach the cancel
     * listener and report false. The positive button only dismisses, so each close reports once.
     * callback must not be null.
     */
    public Dialog createFinishDialog(Context ctx, final ResultCallback<Boolean> callback) {

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.finish_capital,  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onResult(true, null);
                    }
                });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.onResult(false, null);
            }
        });
        builder.setTitle(R.string.attention);
        builder.setMessage(R.string.device_tester_finish_text);
        return builder.create();
    }

    /**
     * Returns true only when it starts an activity. A URL that some installed activity resolves is
     * opened directly. Otherwise the fb, whatsapp and airmedia schemes fall back to a web or store
     * page, or, for airmedia, to launching the installed app. Any other unresolved URL returns
     * false with no message, and a null or empty URL returns false before anything else is tried.
     */
    public boolean openExternalLink(Activity activity, String url) {
        boolean result = false;
        if ( url == null || url.length() == 0 )
            return result;

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            PackageManager manager = activity.getPackageManager();
            // GET_RESOLVED_FILTER also fills in each match's intent filter, but only the count of
            // matches is used here.
            List<ResolveInfo> infos = manager.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
            if ( infos.size() > 0 ) {
                activity.startActivity(intent);
                result = true;
            }
            else if ( url.startsWith("fb://") ) {
                url = url.replace("fb://", "http://www.facebook.com/");
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(intent);
                result = true;
            }
            else if ( url.startsWith("whatsapp://") ) {
                url = "https://play.google.com/store/apps/details?id=com.whatsapp";
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(intent);
                result = true;
            }
            else if ( url.startsWith("airmedia://") ) {
                // Null when the package is not installed, which sends the user to its store page
                // instead.
                intent = manager.getLaunchIntentForPackage("com.crestron.airmedia");
                if ( intent != null ) {
                    activity.startActivity(intent);
                    result = true;
                }
                else {
                    url = "https://play.google.com/store/apps/details?id=com.crestron.airmedia";
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    activity.startActivity(intent);
                    result = true;
                }
            }

        } catch (Exception e) {
            // A failing startActivity, for example one with no handler for a fallback URL, lands
            // here before result is set. The method then shows the error with the possibly
            // rewritten url and returns false.
            Log.error("DialogFactory", "Error openExternalLink", e);
            String text = activity.getString(R.string.error_opening_external_link) + url;
            createMessageDialog(activity, text, null).show();
        }
        return result;
    }

    /**
     * Opens a chooser to send the optional subject, body, recipients and files. Files that are
     * null or missing are skipped, and EXTRA_STREAM is added only if at least one remains. Any
     * failure shows a toast instead of throwing.
     */
    public void shareFiles(Activity activity, int requestCode, final String subject,
                           final String body, final String[] recipients,
                           ArrayList<File> files) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if ( recipients != null )
                intent.putExtra(Intent.EXTRA_EMAIL, recipients);
            if ( subject != null )
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            if ( body != null )
                intent.putExtra(Intent.EXTRA_TEXT, body);
            if ( files != null ) {
                ArrayList<Uri> uris = new ArrayList<>(5);
                for ( File file : files ) {
                    if ( file != null && file.exists() ) {
                        Uri uri = Uri.fromFile(file);
                        uris.add(uri);
                    }
                }
                if ( !uris.isEmpty() )
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            }
            // Share targets are matched against text/plain regardless of any attached files.
            intent.setType("text/plain");
            activity.startActivity(Intent.createChooser(intent,
                    activity.getText(R.string.send_brilanex_with)));
        }
        catch ( Exception e ) {
            e.printStackTrace();
            Toast.makeText(activity, "Error exporting settings", Toast.LENGTH_LONG).show();
        }
    }
}
