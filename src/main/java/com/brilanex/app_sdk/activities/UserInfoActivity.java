/*
 * Shows user-info preferences kept in a private file whose name comes from a string resource, and
 * passes the whole stored map to Brilanex.setUserInfo after each write. The eraseAll button clears
 * the stored values and sends null to setUserInfo. It then opens an email chooser that asks
 * support to erase the data for the current app user id, and it closes the screen.
 */
package com.brilanex.app_sdk.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.views.ButtonPreference;
import com.brilanex.sdk.Brilanex;

import java.util.Map;

/**
 * As in SettingsActivity, the fragment is added on the first onCreate; on recreation the
 * fragment manager restores it into the same fixed container id.
 */
public class UserInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setBackgroundColor(Color.WHITE);
        setContentView(layout);
        int id = R.id.fragment_container;

        layout.setId(id);

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(id, new UserInfoFragment(), UserInfoFragment.class.getName()).commit();
        }
    }

    /**
     * The mail body is a greeting, a blank line, the erase request and then the app user id. The
     * screen closes with a slide animation only when the chooser starts; otherwise a toast says no
     * email client exists and the screen stays open. The view argument is unused, and the fragment
     * passes null.
     */
    public void eraseAll(View view) {
        Intent i = new Intent(Intent.ACTION_SENDTO);
        i.setType("message/rfc822");

        i.setData(Uri.parse("mailto:support@company.example"));
        i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.erase_user_info_mail_subject));
        String message = "Hello Acme team"
                +"\n\n"
                +"Please erase my personal info" + "\n"
                +Brilanex.getInstance().getAppUserId();

        i.putExtra(Intent.EXTRA_TEXT, message);
        try {
            startActivity(Intent.createChooser(i, getString(R.string.send_brilanex_with)));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            finish();
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(UserInfoActivity.this, getString(R.string.no_email_clients_installed), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Every write to the user-info file sends the whole map to Brilanex.setUserInfo.
     */
    public static class UserInfoFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

        SharedPreferences preferences;
        public String className = getClass().getName();
        private int preferencesResId;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            PreferenceManager preferenceManager = getPreferenceManager();
            preferenceManager.setSharedPreferencesName(getResources().getString(R.string.user_info_preferences));
            preferenceManager.setSharedPreferencesMode(MODE_PRIVATE);

            preferencesResId = R.xml.user_info;

            // An int extra keyed by "UserInfoActivity" can replace the default user_info XML.
            preferencesResId = getActivity().getIntent().getIntExtra(UserInfoActivity.class.getSimpleName(), preferencesResId);

            addPreferencesFromResource(preferencesResId);

            // The listener is set only when the inflated XML has an "eraseAll" ButtonPreference.
            // It clears the local values and the SDK copy before it hands over to the activity's
            // email request.
            ButtonPreference pref = (ButtonPreference) preferenceManager.findPreference("eraseAll");
            if (pref != null)
                pref.buttonClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getPreferenceManager().getSharedPreferences().edit().clear().apply();
                        Brilanex.setUserInfo(null);
                        ((UserInfoActivity)getActivity()).eraseAll(null);
                    }
                };

        }

        @Override
        public void onResume() {
            super.onResume();
            // The preferences are cached here so that onPause unregisters from the same instance
            // this registers on.
            preferences = getPreferenceManager().getSharedPreferences();
            preferences.registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
            // The changed key is ignored, and the full current map is sent each time.
            Map<String, ?> map = preferences.getAll();
            Brilanex.setUserInfo(map);
        }
    }
}
