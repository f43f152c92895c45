/*
 * Runs a marker's action sets. handle() is the plugin entry point: it opens InteractiveAdActivity
 * for an interactive ad, runs an action sequence through the shared ActionSetActionHandler, or
 * shows an error dialog. handleInteractiveAd is called with a preview host. It loads the action
 * set's background image, waits until the root view has a height, then overlays one button per
 * action, scaled to the root view's size. After a successful background load, a marker name with
 * the iSlide$ prefix makes the cached image get copied into a folder under the public Pictures
 * directory and reported to the media scanner. Every action set is looked up by ID in the one
 * AppPlugMarker given to the constructor.
 */
package com.brilanex.app_sdk.data.plugins;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Environment;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.activities.ActivityHost;
import com.brilanex.app_sdk.activities.InteractiveAdActivity;
import com.brilanex.app_sdk.activities.PreviewHost;
import com.brilanex.app_sdk.data.DataManager;
import com.brilanex.app_sdk.data.GlobalData;
import com.brilanex.app_sdk.data.ResultCallback;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.app_sdk.data.cms_objects.ActionSet;
import com.brilanex.app_sdk.data.cms_objects.ActionSetAction;
import com.brilanex.app_sdk.data.cms_objects.AppPlugMarker;
import com.brilanex.app_sdk.data.cms_objects.Enums;
import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.app_sdk.utils.FileTools;
import com.brilanex.app_sdk.views.DialogFactory;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

public class InteractiveAdPlugin extends Plugin implements Serializable
{
    /**
     * Source of every action set this plugin runs; handle() also passes it whole to
     * InteractiveAdActivity as an intent extra.
     */
    private AppPlugMarker mAppPlugMarker;
    /**
     * One handler serves both the action sequences run by handle() and the click listeners that
     * createButtons attaches.
     */
    private ActionSetActionHandler mActionSetActionHandler;

    // C'tor //
    public InteractiveAdPlugin(AppPlugMarker appPlugMarker) {
        mAppPlugMarker = appPlugMarker;
        mActionSetActionHandler = new ActionSetActionHandler();
        // Gives the handler a reference back to this plugin before any action can run through it.
        mActionSetActionHandler.setPlugin(this);
    }


    // Public Methods
    @Override
    public void handle(final ActivityHost activityHost, final String actionSetId, final ResultCallback<Void> callback) {
        // When the ID is not found, only an error is logged; error stays null, so no dialog is
        // shown.
        final ActionSet actionSet = mAppPlugMarker.getActionSetByID(actionSetId);

        String error = null;
        if (actionSet != null) {
            final Enums.ActionSetType actionSetType = Enums.ActionSetType.get(actionSet.ActionSetType);

            switch (actionSetType) {
                case InteractiveAd:
                    Intent intent = new Intent(activityHost.getActivity(), InteractiveAdActivity.class);
                    intent.putExtra("AppPlugMarker", mAppPlugMarker);
                    intent.putExtra("ActionSetID", actionSetId);
                    activityHost.getActivity().startActivity(intent);
                    break;

                case ActionsSequence:
                    // True when at least one action reported launching a task; the callback is
                    // fired here only when none did.
                    boolean taskLaunched = handleActionSequence(activityHost, actionSetId);
                    if(!taskLaunched)
                    {
                        Handler handler = GlobalData.getInstance().getHandler();
                        // Posting on the shared handler, even with a 1 ms delay, makes the
                        // callback run after handle() has returned instead of inside it.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null)
                                    callback.onResult(null, null);
                            }
                        },1);
                    }
                    break;

                case ActionMenu:
                    error = "Error: ActionSetType=ActionMenu is not implemented";
                    break;
            }
        }
        else {
            Log.error(TAG, "Error: ActionSetId " + (actionSetId == null ? "null" : actionSetId) + " not found");
        }

        // Only the ActionMenu case sets error. The dialog's result callback forwards to the
        // caller's callback, so the caller hears back once the dialog reports its result.
        if(error != null) {
            Log.error(TAG, error);
            final Dialog dialog = DialogFactory.getInstance().createMessageDialog(activityHost.getActivity(), error, new ResultCallback<Void>() {
                @Override
                public void onResult(Void result, Throwable error) {
                    if (callback != null)
                        callback.onResult(null, null);
                }
            });
            dialog.show();
        }
    }

    /**
     * This method handle ActionSetType = ActionsSequence
     * @param activityHost  - preview or main activity
     * @param actionSetId   - id on action set
     */
    private boolean handleActionSequence(ActivityHost activityHost, String actionSetId){
        // Returns false when the set or its actions array is missing; otherwise returns true if
        // any action's handleAction returned true.
        boolean taskLaunched = false;
        ActionSet actionSet = mAppPlugMarker.getActionSetByID(actionSetId);
        if(actionSet == null)
        {
            Log.warn(TAG, "handleActionSequence: actionSet==null");
            return taskLaunched;
        }

        ActionSetAction[] actionSetActionList = actionSet.getActionSetActions();

        if(actionSetActionList == null)
        {
            Log.warn(TAG, "handleActionSequence: ActionSetActions==null");
            return taskLaunched;
        }

        for(ActionSetAction actionSetAction : actionSetActionList)
        {
            // The call comes before || so that every action runs even after one has returned true;
            // with taskLaunched first, || would short-circuit and skip the remaining actions.
            taskLaunched = mActionSetActionHandler.handleAction(activityHost, actionSetAction) || taskLaunched;
        }
        return taskLaunched;
    }


    /**
     * Re-entered every 200 ms until the root view has a height. Each pass repeats the lookup and,
     * for a background URL longer than five characters, the setBackground step before waiting
     * again.
     */
    public void handleInteractiveAd(final PreviewHost previewHost, final String actionSetId)
    {
        final ActionSet actionSet = mAppPlugMarker.getActionSetByID(actionSetId);
        if(actionSet == null)
        {
            Log.warn(TAG, "handleInteractiveAd error: actionSetId " + (actionSetId == null ? "null" : actionSetId) + " not found");
            return;
        }

        String backgroundImageUrl = actionSet.ActionSetImage;
        if(backgroundImageUrl != null && backgroundImageUrl.length() > 5)
        {
            setBackground(previewHost, actionSet);
        }

        // if layout is not complete - it would have zero size
        // so let's wait a while
        GlobalData.getInstance().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A height of 0 means layout hasn't finished. Button sizes would all scale to 0.
                if(previewHost.getRootView().getHeight() != 0)
                {
                    ActionSet actionSet = mAppPlugMarker.getActionSetByID(actionSetId);
                    createButtons(previewHost, actionSet);
                }
                else
                {
                    handleInteractiveAd(previewHost, actionSetId);
                }
            }
        }, 200);
    }

    /**
     * Adds one button per action to the host's root view; a null actions array adds none.
     */
    private void createButtons(final ActivityHost activityHost, final ActionSet actionSet)
    {
        final ActionSetAction[] actionSetActions = actionSet.getActionSetActions();
        if (actionSetActions != null) {
            for (final ActionSetAction action : actionSetActions) {
                // Each press runs the same action again through the shared handler.
                createButton(activityHost, action).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mActionSetActionHandler.handleAction(activityHost, action);
                    }
                });

                // mediaURL actions also run at once, as soon as their button exists, and run again
                // on click; every other ActionID waits for a click.
                switch (Enums.ActionID.get(action.ActionID)){

                    default:
                        break;
                    case mediaURL:
                        Log.debug(TAG, "action = mediaURL");
                        mActionSetActionHandler.handleAction(activityHost, action);
                        break;
                }
            }
        }
    }

    /**
     * This method will load the background ActionSetImage on to the preview host's image view
     * For each ActionSet we will set a different Background Image
     */
    private void setBackground(final PreviewHost previewHost, final ActionSet actionSet)
    {
        Display display = previewHost.getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int screenWidth = size.x;
        int screenHeight = size.y;

        ImageSize targetSize = new ImageSize(screenWidth, screenHeight);

        // The cache check decides both the spinner and the status messages. An uncached image
        // shows the progress dialog and sends start, failure and finish updates; a cached one
        // sends none.
        final boolean cached = DataManager.getInstance().isCached(actionSet.ActionSetImage);
        // show loading spinner only if we do not have the assets already cached
        if(!cached)
        {
            // Loading Bitmap Progress Dialog
            previewHost.getProgressDialog().show();
        }

        final ImageView imageView = previewHost.getImageView();
        String url = actionSet.ActionSetImage;
        // A URL shorter than five characters skips loading and only closes the progress dialog.
        if(url != null && url.length() >= 5)
        {
            if (!cached)
                DataManager.getInstance().sendDataUpdateStatus("Marker image download started");

            ImageLoader.getInstance().displayImage(actionSet.ActionSetImage, imageView, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    // empty
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // Each loader callback returns early once the host is dead, leaving its dialog
                    // and views untouched.
                    if (previewHost.isDead())
                        return;
                    previewHost.getProgressDialog().dismiss();
                    String error = "Loading background failed: " + imageUri;
                    Log.error(TAG, error);
                    if (!cached)
                        DataManager.getInstance().sendDataUpdateStatus(error);
                }

                @Override
                public void onLoadingComplete(String markerImageUrl, View view, Bitmap bitmap) {
                    if (previewHost.isDead())
                        return;
                    previewHost.getProgressDialog().dismiss();

                    // FIT_XY stretches to the view's bounds and may distort the image; FIT_CENTER
                    // keeps the aspect ratio inside them.
                    boolean resizeImage = true;

                    // The match ignores case because the URL is lowercased first.
                    final boolean isBrilanexMCM = markerImageUrl != null && markerImageUrl.toLowerCase().contains("sodyome");

                    // Brilanex images are centered, all others are stretched to fill
                    if(isBrilanexMCM)
                        resizeImage = false;

                    if(resizeImage) {
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    }
                    else {
                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    }

                    // Called only after a successful load, since it copies the image out of the
                    // cache.
                    handle_iSlide(actionSet);

                    if (!cached)
                        DataManager.getInstance().sendDataUpdateStatus("Marker image download finished");
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    if (previewHost.isDead())
                        return;
                    previewHost.getProgressDialog().dismiss();
                }
            });
        }
        else
        {
            // close Loading Bitmap Progress Dialog
            previewHost.getProgressDialog().dismiss();
        }
    }


    // marker's name format should be: iSlide$<folder name>
    private void handle_iSlide(ActionSet actionSet) {
        final String prefix = "iSlide$";
        // Marker names without the prefix leave at once; with it, e.g. "iSlide$ Summer ", the
        // trimmed folder name is "Summer".
        if(!mAppPlugMarker.MarkerName.startsWith(prefix))
            return;

        String folderName = mAppPlugMarker.MarkerName.substring(prefix.length()).trim();

        File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The path is built by string concatenation, so a folder name containing separators or
        // ".." could point elsewhere until isWithin checks the resolved path.
        File dir = new File(picturesDir + File.separator + folderName);

        try {
            // Rejects names whose canonical path resolves outside Pictures, e.g. "../Other"; a
            // resolution failure also ends the method.
            if (!isWithin(picturesDir, dir)) {
                Log.error(TAG, "handle_iSlide: folder is outside the pictures directory - " + folderName);
                return;
            }
        }
        catch (IOException ex) {
            Log.error(TAG, "handle_iSlide: failed resolving folder - " + folderName, ex);
            return;
        }

        // create directory
        if (dir != null && !dir.mkdirs())
            if (!dir.exists()) {
                Log.error(TAG, "failed to create directory");
                return;
            }

        // The copy source is the cached download; an image not found in the cache cannot be added.
        File dataFile = DataManager.getInstance().findInCache(actionSet.ActionSetImage);
        if (dataFile == null) {
            Log.error(TAG, "handle_iSlide failed adding file to folder - file doesn't exist in cache");
            return;
        }

        try
        {
            // Takes the text after the last '/', e.g. ".../img/a.jpg" gives "a.jpg"; with no '/'
            // the whole URL is used, because lastIndexOf returns -1 and substring starts at 0.
            String filename = actionSet.ActionSetImage.substring(actionSet.ActionSetImage.lastIndexOf("/")+1);

            File dstFile = new File(dir, filename);
            // A second containment check, for file names that would resolve outside the target
            // folder.
            if(!isWithin(dir, dstFile))
            {
                Log.error(TAG, "handle_iSlide: file is outside the folder - " + filename);
                return;
            }
            // An existing file of that name is kept, not overwritten, and the media scanner is
            // told only about new copies.
            if(!dstFile.exists())
            {
                FileTools.copyFile(dataFile, dstFile);
                GlobalData.getInstance().notifyMediaScanner(dstFile);
            }
            else{
                Log.warn(TAG, "handle_iSlide: file already exists - " +  dstFile.getAbsolutePath());
            }
        }
        catch (Exception ex) {
            // Any failure during the copy is printed and swallowed, so the load callback that
            // called this is unaffected.
            ex.printStackTrace();
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing, and the base itself counts
     * as within. The separator is appended so that "/x/Pictures2" is not taken as inside
     * "/x/Pictures". Throws IOException when a path cannot be resolved.
     */
    private static boolean isWithin(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.equals(basePath) || path.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    /***
     * This method will create a clickable button for the interactive Ad
     */
    private Button createButton(final ActivityHost activityHost, ActionSetAction action)
    {
        Button button = null;
        Point size = new Point();

        // Reads the root view's current size, so this must run after layout; a zero height would
        // give zero-height buttons at y 0.
        size.y = activityHost.getRootView().getHeight();
        size.x = activityHost.getRootView().getWidth();

        // calculate size and location by screen steps
        int width = (int) (action.getActionButtonWidth() * size.x / 320.0 + 0.5);
        // Action values are scaled by root width/320 and height/568, and +0.5 before the cast
        // rounds to nearest. On a 1080x1920 root, width 160 gives 540, height 50 gives 169
        // (169.01+0.5), x 80 gives 270 and y 284 gives 960.
        int height = (int) (action.getActionButtonHeight() * size.y / 568.0 + 0.5);
        int x = (int) (action.getActionButtonPosX() * size.x / 320.0 + 0.5);
        int y = (int) (action.getActionButtonPosY() * size.y / 568.0 + 0.5);


        // Create button
        button = new Button(activityHost.getActivity());
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(width, height);
        // Left and top margins place the button's top-left corner at (x, y) inside its parent.
        param.setMargins(x,y, 0, 0);
        button.setLayoutParams(param);

        // The setting picks a half-transparent color that makes the button areas visible;
        // otherwise they are fully transparent and, with no text set, show nothing while still
        // taking clicks.
        boolean grayButtons = SettingsHelper.getInstance().isGrayIadButtonsEnabled();
        int backgroundColor = grayButtons ? R.color.half_transparrent :
                android.R.color.transparent;
        button.setBackgroundColor(activityHost.getActivity().getResources().getColor( backgroundColor ));
        activityHost.getRootView().addView(button);

        return button;
    }
}
