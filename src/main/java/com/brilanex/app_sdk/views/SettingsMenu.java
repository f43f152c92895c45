/*
 * Sets up the rows of a settings screen in a BaseActivity. The constructor finds each row by id,
 * fills its icon, image and text through bindItem, and attaches one shared MenuClickListener. A
 * click is dispatched on the row id: it starts an activity, opens an email chooser, shows the tags
 * dialog, runs the troubleshoot flow or toggles a checkbox. The outer Listener is told about most
 * clicks. refresh re-binds the personal-code row and applies its visibility from SettingsHelper.
 */
package com.brilanex.app_sdk.views;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.activities.BaseActivity;
import com.brilanex.app_sdk.activities.RecentScansListActivity;
import com.brilanex.app_sdk.activities.UserInfoActivity;
import com.brilanex.app_sdk.activities.WebViewActivity;
import com.brilanex.app_sdk.data.GlobalData;
import com.brilanex.app_sdk.data.ResultCallback;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.sdk.Brilanex;

public class SettingsMenu
{
    /**
     * SettingsHelper is a shared singleton, so checkbox and scanner-mode changes made here are
     * seen by other code that reads it.
     */
    private SettingsHelper settings = SettingsHelper.getInstance();

    /**
     * This is an inner, non-static class, so it reads SettingsMenu's listener field at click time.
     * A listener set after the constructor therefore still gets the events.
     */
    public class MenuClickListener implements View.OnClickListener
    {
        BaseActivity activity;

        public MenuClickListener(BaseActivity _activity)
        {
            activity = _activity;
        }

        private BaseActivity getActivity()
        {
            return activity;
        }

        @Override
        public void onClick(View v)
        {
            // Rows not listed below land in the final else, including brilanex_me and
            // show_notification_icon, which also register this listener. The listener is not
            // notified for them.
            int id = v.getId();
            // Each branch starts its action first and then notifies the listener. For the tags and
            // troubleshoot dialogs, show() returns at once, so onItemClick fires before the user
            // has answered.
            if (id == R.id.contact)
            {
                contactSupport();
                if (listener != null)
                {
                    listener.onItemClick(v, id);
                }
            }
            else if (id == R.id.troubleshoot)
            {
                startTroubleshoot();
                if (listener != null)
                {
                    listener.onItemClick(v, id);
                }
            }
            else if (id == R.id.recently_scanned)
            {
                openRecentScans();
                if (listener != null)
                {
                    listener.onItemClick(v, id);
                }
            }
            else if (id == R.id.customTags)
            {
                showTagsDialog();
                if (listener != null)
                {
                    listener.onItemClick(v, id);
                }
            }
            else if (id == R.id.userInfo)
            {
                openUserInfo();
                if (listener != null)
                {
                    listener.onItemClick(v, id);
                }
            }
            else if (id == R.id.help)
            {
                // The help page starts through activity.getActivity() instead of launch, so no
                // overridePendingTransition call is made for it.
                Intent intent = new Intent(activity, WebViewActivity.class);
                intent.putExtra("url", "https://docs.company.example/help");
                activity.getActivity().startActivity(intent);
                if (listener != null)
                {
                    listener.onItemClick(v, id);
                }
            }
            else
            {
                // The tapped row's own checkbox is toggled and stored; rows without one do nothing.
                View checkbox = v.findViewById(R.id.checkbox);
                // Whichever row reaches this branch, the new checked state is written as the
                // show-notification-icon setting.
                if (checkbox != null && checkbox instanceof CheckBox)
                {
                    ((CheckBox)checkbox).setChecked(!((CheckBox)checkbox).isChecked());
                    settings.setShowNotificationIcon(((CheckBox)checkbox).isChecked());
                }
            }
        }

        private void openRecentScans()
        {
            launch(new Intent(activity, RecentScansListActivity.class));
        }

        private void showTagsDialog()
        {
            final EditText input = new EditText(activity);

            final String KEY_SAVED_TAGS = "customTags";

            // The field starts with the current label, so Save with no edits keeps the existing
            // tags.
            input.setText(Brilanex.getInstance().customAdLabel);

            new AlertDialog.Builder(activity)
                    .setTitle("Tags")
                    .setMessage("Enter tags, separated by comma.")
                    .setView(input)
                    .setPositiveButton("Save", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // Save applies the text to Brilanex and also stores it under "customTags"
                            // in the preferences file named by R.string.custom_tags_preferences.
                            // Cancel changes neither.
                            Brilanex.setCustomAdLabel(String.valueOf(input.getText()));
                            activity.getSharedPreferences(activity.getResources().getString(R.string.custom_tags_preferences),
                                    Context.MODE_PRIVATE).edit().putString(KEY_SAVED_TAGS, String.valueOf(input.getText())).apply();
                            // Asks the window to keep the soft keyboard hidden after saving.
                            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .create()
                    .show();
        }

        private void openUserInfo()
        {
            launch(new Intent(activity, UserInfoActivity.class));
        }

        /**
         * Shows the troubleshoot dialog, then asks for storage permissions and, if granted,
         * switches the scanner to troubleshoot mode.
         */
        protected void startTroubleshoot()
        {
            // The dialog's result and error are ignored. Any callback from it goes straight to the
            // permission request.
            DialogFactory.getInstance().createTroubleshootDialog(activity, new ResultCallback<Integer>()
            {
                @Override
                public void onResult(Integer result, Throwable error)
                {
                    activity.requestPermissions(new String[]
                            {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest
                                    .permission.READ_EXTERNAL_STORAGE}, new ResultCallback<Boolean>()
                    {
                        @Override
                        public void onResult(Boolean result, Throwable error)
                        {
                            if (result)
                            {
                                settings.setScannerViewMode(SettingsHelper.ScannerViewMode
                                        .Troubleshoot);
                                // This fires only when the permissions are granted. It is separate
                                // from the onItemClick already sent when the dialog opened.
                                if (listener != null)
                                {
                                    listener.onTroubleshootEnabled();
                                }
                            }
                            else
                            {
                                // The denial message dialog gets a null callback, so dismissing it
                                // triggers nothing further.
                                DialogFactory.getInstance().createMessageDialog(activity, activity
                                        .getString(R
                                                .string
                                                .permission_denied_error), null).show();
                            }
                        }
                    });

                }
            }).show();

        }

        protected void contactSupport()
        {
            // setData clears the type set on the line before, so the mailto URI alone decides
            // which apps match ACTION_SENDTO.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setType("message/rfc822");
            emailIntent.setData(Uri.parse("mailto:info@company.example"));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.contact_us));

            try
            {
                // When no app can handle the chooser intent, the ActivityNotFoundException is
                // turned into a long toast instead of a crash.
                launch(Intent.createChooser(emailIntent, activity.getString(R
                        .string.send_brilanex_with)));

            }
            catch (ActivityNotFoundException ex)
            {
                Toast.makeText(activity, activity.getString(R.string
                        .no_email_clients_installed), Toast
                        .LENGTH_LONG).show();
            }
        }

        private void launch(Intent intent)
        {
            activity.startActivity(intent);
            // overridePendingTransition must follow startActivity directly to apply the slide
            // animation to that launch.
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    /**
     * A scratch reference reused for rows that need no later access. Only personalCodeItem is
     * needed after construction, by refresh.
     */
    View currentItem;

    public SettingsMenu(BaseActivity activity)
    {
        MenuClickListener clickListener = new MenuClickListener(activity);

        currentItem = activity.findViewById(R.id.versionTextView);
        // Any exception, including a view that is not a TextView, hides the version row instead of
        // failing the constructor.
        try
        {
            String version = "version "+ GlobalData.getInstance().getSdkVersionName();
            ((TextView)currentItem).setText(version);
        }
        catch (Exception e)
        {
            currentItem.setVisibility(View.INVISIBLE);
        }

        currentItem = activity.findViewById(R.id.contact);
        bindItem(currentItem, R.drawable.ic_support_contact, 0, R.string.contact_us);
        currentItem.setOnClickListener(clickListener);

        troubleshootItem = activity.findViewById(R.id.troubleshoot);
        bindItem(troubleshootItem, R.drawable.ic_troubleshoot, 0, R.string.troubleshoot);
        troubleshootItem.setOnClickListener(clickListener);

        personalCodeItem = activity.findViewById(R.id.brilanex_me);
        // With no personal code, the row shows a gray icon and the claim text. With one, it shows
        // a green icon and the logo image, and passing message 0 hides the text.
        if (settings.getPersonalCode().isEmpty())
        {
            bindItem(personalCodeItem, R.drawable.ic_u_gray, 0, R.string.claim_personal_code);
        }
        else
        {
            bindItem(personalCodeItem, R.drawable.ic_u_green, R.drawable.u_logo_text_black, 0);
        }
        personalCodeItem.setOnClickListener(clickListener);

        recentlyScannedItem = activity.findViewById(R.id.recently_scanned);
        bindItem(recentlyScannedItem, R.drawable.ic_recently_scanned, 0, R.string.recently_scanned);
        recentlyScannedItem.setOnClickListener(clickListener);

        currentItem = activity.findViewById(R.id.show_notification_icon);
        // When notification icons are not supported, the row is removed with no click listener.
        // Otherwise its checkbox starts from the stored setting.
        if (GlobalData.getInstance().isNotificationIconSupported())
        {
            bindItem(currentItem, R.drawable.ic_show_notification, 0, R.string.show_notification_icon);
            currentItem.setOnClickListener(clickListener);
            View check = currentItem.findViewById(R.id.checkbox);
            ((CheckBox)check).setChecked(settings.isShowNotificationIcon());
        }
        else
        {
            currentItem.setVisibility(View.GONE);
        }

        currentItem = activity.findViewById(R.id.customTags);
        bindItem(currentItem, R.drawable.ic_tag, 0, R.string.customTags);
        currentItem.setOnClickListener(clickListener);

        currentItem = activity.findViewById(R.id.userInfo);
        bindItem(currentItem, R.drawable.ic_business_card, 0, R.string.userInfo);
        currentItem.setOnClickListener(clickListener);

        currentItem = activity.findViewById(R.id.help);
        bindItem(currentItem, R.drawable.ic_help, 0, R.string.help);
        currentItem.setOnClickListener(clickListener);
    }

    public void refresh()
    {
        // The constructor never sets this row's visibility, so isPersonalCodeEnabled only takes
        // effect once refresh is called.
        if (settings.getPersonalCode().isEmpty())
        {
            bindItem(personalCodeItem, R.drawable.ic_u_gray, 0, R.string.claim_personal_code);
        }
        else
        {
            bindItem(personalCodeItem, R.drawable.ic_u_green, R.drawable.u_logo_text_black, 0);
        }
        personalCodeItem.setVisibility(settings.isPersonalCodeEnabled() ? View.VISIBLE : View.GONE);
    }

    private View troubleshootItem;
    private View personalCodeItem;
    private View recentlyScannedItem;

    /**
     * A value of 0 means "none". For icon, 0 leaves the current drawable in place. For image and
     * message, 0 hides that view.
     */
    private void bindItem(View view, int icon, int image, int message)
    {
        ImageView iconView = (ImageView)view.findViewById(R.id.icon);
        if (icon > 0)
        {
            iconView.setImageResource(icon);
        }

        ImageView imageView = (ImageView)view.findViewById(R.id.image);
        if (image > 0)
        {
            imageView.setImageResource(image);
            imageView.setVisibility(View.VISIBLE);
        }
        else
        {
            imageView.setVisibility(View.GONE);
        }

        TextView textView = (TextView)view.findViewById(R.id.text);
        if (message > 0)
        {
            textView.setText(message);
            textView.setVisibility(View.VISIBLE);
        }
        else
        {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Only one listener is kept; a new one replaces the old one, and null stops notifications.
     */
    public void setListener(Listener _listener)
    {
        this.listener = _listener;
    }

    private Listener listener;

    /**
     * onItemClick is sent for the six action rows, and onTroubleshootEnabled is sent only after
     * the storage permissions are granted.
     */
    public interface Listener
    {
        void onItemClick(View target, int itemId);
        void onTroubleshootEnabled();
    }
}
