/*
 * Shows recent scans as swipeable pages, one per entry in the shared RecentScansContainer, and
 * asks for runtime permissions on the pages' behalf. The pager opens at the container's
 * last-viewed index and writes every newly selected page back to it, so the list screen and this
 * screen share that position. Each page fragment builds its view through InteractiveAdPlugin,
 * passing itself as the host that supplies the root view, image view, progress dialog, toast and
 * permission requests. Permission requests from a page go to the activity, which keeps each
 * callback until the matching result arrives.
 */
package com.brilanex.app_sdk.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.data.RecentScansContainer;
import com.brilanex.app_sdk.data.ResultCallback;
import com.brilanex.app_sdk.data.cms_objects.AppPlugMarker;
import com.brilanex.app_sdk.data.plugins.InteractiveAdPlugin;
import com.brilanex.app_sdk.views.DialogFactory;

import java.util.HashMap;

public class RecentScansActivity extends BaseActivity {
    /**
     * Callbacks waiting for a permission result, keyed by permission name; asking again for the
     * same permission before the result arrives replaces the earlier callback.
     */
    private HashMap<String, ResultCallback<Boolean>> pendingPermissionCallbacks = new HashMap<>();
    private final String TAG = getClass().getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is set before setContentView so the inflated views are styled with it.
        setTheme(R.style.BrilanexAppTheme);

        setContentView(R.layout.activity_recent_scans);
        final ViewPager pager = (ViewPager) findViewById(R.id.pager);
        FragmentPagerAdapter fragmentPagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

            @Override
            public int getCount() {
                // The count is read from the shared container each time the adapter asks, so it
                // follows the container's current size.
                return RecentScansContainer.getInstance().size();
            }

            @Override
            public Fragment getItem(int position) {
                return PageFragment.newInstance(position);
            }
        };
        pager.setAdapter(fragmentPagerAdapter);
        // Restores the last viewed page without animation.
        pager.setCurrentItem(RecentScansContainer.getInstance().getLastViewed(), false);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Starts at -1 so the first scroll callback always counts as a new position.
            private int lastPosition = -1;
            @Override
            public void onPageSelected(int position) {
                // Saving the selection lets the list screen and later visits open the same entry.
                RecentScansContainer.getInstance().setLastViewed(position);
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Scroll callbacks repeat many times for one position during a drag; the lookup
                // runs only when the position changes.
                if (lastPosition != position) {
                    lastPosition = position;
                    RecentScansContainer.getInstance().get(position).getActionSetByOrder(0);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void requestPermission(String permission, ResultCallback<Boolean> resultCallback) {
        // An already granted permission answers at once with true and stores nothing; a null
        // callback is allowed.
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            if (resultCallback != null) resultCallback.onResult(true, null);
        } else {
            pendingPermissionCallbacks.put(permission, resultCallback);
            // Every request uses request code 0, so results are matched by permission name rather
            // than by code.
            ActivityCompat.requestPermissions(this, new String[]{permission}, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each callback is removed as it fires, so it runs at most once. If the arrays come back
        // empty, nothing is removed and the stored callback stays pending.
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            ResultCallback<Boolean> callback = pendingPermissionCallbacks.remove(permission);
            if (callback != null) callback.onResult(grantResults[i] == PackageManager.PERMISSION_GRANTED, null);
        }
    }


    /**
     * One pager page, showing the recent scan at its index; it serves as the host the interactive
     * ad plugin draws into.
     */
    public static class PageFragment extends BaseFragment implements PreviewHost {
        private int index;
        private ViewGroup rootView;
        private ImageView imageView;
        private Dialog progressDialog;
        private Toast toast;

        /**
         * The index travels in the arguments bundle so it is still there when the framework
         * recreates the fragment.
         */
        public static PageFragment newInstance(int index) {
            PageFragment fragment = new PageFragment();
            Bundle args = new Bundle(1);
            args.putInt("index", index);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            index = getArguments().getInt("index");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            rootView = (ViewGroup) inflater.inflate(R.layout.activity_plugins, null);
            imageView = (ImageView) rootView.findViewById(R.id.image_view);
            AppPlugMarker appPlugMarker = RecentScansContainer.getInstance().get(index);
            // The plugin is started with the ID of the entry's first action set and renders into
            // this fragment's views.
            new InteractiveAdPlugin(appPlugMarker).handleInteractiveAd(this, appPlugMarker.getActionSetByOrder(0).ActionSetID);
            return rootView;
        }

        @Override
        public ViewGroup getRootView() {
            return rootView;
        }


        @Override
        public Dialog getProgressDialog() {
            // Created on first use and reused for the fragment's lifetime.
            if (progressDialog == null) {
                progressDialog = DialogFactory.getInstance().createProgressDialog(getActivity());
            }
            return progressDialog;
        }

        @SuppressLint("ShowToast")
        @Override
        public Toast getToast() {
            if (toast == null) {
                // Created once with empty text and centred; the SuppressLint applies because
                // show() is not called here.
                toast = Toast.makeText(getContext(), "", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
            }
            return toast;
        }

        @Override
        public boolean isDead() {
            Activity activity = getActivity();
            // isDestroyed() exists only from API 17, so older devices rely on the null and
            // finishing checks.
            return activity == null || activity.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) && getActivity().isDestroyed();
        }

        @Override
        public void onDestroy() {
            // A dialog still showing is dismissed before the fragment goes away.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            super.onDestroy();
        }

        @Override
        public ImageView getImageView() {
            return imageView;
        }

        /**
         * Forwards to the hosting activity; the cast requires the fragment to be attached to a
         * RecentScansActivity.
         */
        @Override
        public void requestPermission(final String permission, @Nullable final ResultCallback<Boolean> resultCallback) {
            ((RecentScansActivity) this.getActivity()).requestPermission(permission, resultCallback);
        }
    }
}
