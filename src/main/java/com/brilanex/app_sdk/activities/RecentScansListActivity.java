/*
 * Lists recent scans in a grid and opens the pager screen for the tapped entry. The grid adapter
 * is built only after the first layout gives the grid a width, so everything that refreshes it
 * checks that it exists first. When scans exist and the CMS is not offline, the marker list is
 * fetched, and the grid is refreshed if the stored scans changed in the meantime. On every resume
 * the settings decide whether the settings button and the export button are shown. The export
 * joins each scan's raw JSON into one array, saves it under Downloads and opens a share dialog for
 * it.
 */
package com.brilanex.app_sdk.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.GridView;

import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.data.DataManager;
import com.brilanex.app_sdk.data.GlobalData;
import com.brilanex.app_sdk.data.RecentScansContainer;
import com.brilanex.app_sdk.data.ResultCallback;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.app_sdk.data.cms_objects.Marker;
import com.brilanex.app_sdk.utils.FileTools;
import com.brilanex.app_sdk.views.DialogFactory;
import com.brilanex.app_sdk.views.adapters.RecentScansAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class RecentScansListActivity extends BaseActivity {

    GridView mGridView;
    View mNoRecentScansTextView;
    View mSettingsBtn;
    View mExportRecentScansData;
    RecentScansAdapter recentScansAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iad_selector);
        // Captured before the marker request so the callback can tell whether the stored scans
        // changed while it was pending.
        final long savedTimestamp = RecentScansContainer.getInstance().getSavedTimestamp();
        mGridView = (GridView) findViewById(R.id.grid_view);
        mNoRecentScansTextView = findViewById(R.id.no_recent_scans_textview);

        mSettingsBtn = findViewById(R.id.settings_btn);

        mExportRecentScansData = findViewById(R.id.exportRecentScansData);



        // With no scans the grid is never set up and no marker list is requested.
        if (RecentScansContainer.getInstance().isEmpty()) {
            mNoRecentScansTextView.setVisibility(View.VISIBLE);
            mGridView.setVisibility(View.GONE);
        } else {
            mNoRecentScansTextView.setVisibility(View.GONE);
            mGridView.setVisibility(View.VISIBLE);
            initGridView();
            // Offline CMS types skip the network refresh.
            if (!SettingsHelper.getInstance().getCmsType().isOffline())
                  DataManager.getInstance().getMarkersList(new ResultCallback<ArrayList<Marker>>() {
                      @Override
                      public void onResult(ArrayList<Marker> result, Throwable error) {
                          // Results arriving after the activity is finishing or dead are ignored.
                          if (!isFinishing() && !isDead()) {
                              // A different timestamp means stored scans were updated while the
                              // request was pending. Before the grid's first layout there is no
                              // adapter yet; it reads the updated scans when it is made.
                              if (RecentScansContainer.getInstance().getSavedTimestamp() != savedTimestamp && recentScansAdapter != null) {
                                  recentScansAdapter.notifyDataSetChanged();
                              }
                              return;
                          }
                      }
                  });

        }


    }

    /**
     * Runs from onResume, so the button visibility follows settings changed while the activity was
     * away, for example in the settings screen opened here with request code 20.
     */
    private void updateBrilanexView() {
        if (!SettingsHelper.getInstance().isShowSettingsButton()){
            mSettingsBtn.setVisibility(View.GONE);
        } else {
            mSettingsBtn.setVisibility(View.VISIBLE);
            mSettingsBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), SettingsActivity.class);
                    startActivityForResult(intent, 20);
                }
            });
        }

        if (!SettingsHelper.getInstance().isShowRecentScansHiddenButtons()){
            mExportRecentScansData.setVisibility(View.GONE);
        } else {
            mExportRecentScansData.setVisibility(View.VISIBLE);
            mExportRecentScansData.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Each entry's RawData is copied verbatim, and the inserts below rely on the
                    // builder ending in that entry's closing brace. Two entries, one with an
                    // update, give [{"a":1,"UpdatedItem":{"b":2}},{"c":3}].
                    StringBuilder json = new StringBuilder();

                    json.append("[");

                    RecentScansContainer recentScansContainer = RecentScansContainer.getInstance();
                    for (int i = 0; i < recentScansContainer.size(); i++) {
                        RecentScansContainer.RecentScansAppPlugMarker marker = recentScansContainer.get(i);
                        json.append(marker.RawData);
                        if (marker.UpdatedMarker != null){
                            // Inserts just before the entry's closing brace. Both inserts use
                            // length-1, so {"a":1} becomes {"a":1,"UpdatedItem":} and then
                            // {"a":1,"UpdatedItem":{"b":2}}.
                            json.insert(json.length()-1,",\"UpdatedItem\":");
                            json.insert(json.length()-1,marker.UpdatedMarker.RawData);
                        }
                        // Every entry is followed by a comma; the last one is turned into the
                        // closing bracket below.
                        json.append(",");
                    }
                    // Replace the trailing comma; with no entries keep the opening bracket
                    if (json.length() > 1) {
                        json.replace(json.length()-1,json.length(),"]");
                    } else {
                        json.append("]");
                    }

                    Date today = Calendar.getInstance().getTime();
                    String reportDate = GlobalData.FILE_NAME_DATE_FORMAT.format(today);
                    // The file goes to the Downloads folder on external storage, named with the
                    // current date in GlobalData's file-name format.
                    File newFile = new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DOWNLOADS, "recent_data_" + reportDate + ".json");
                    FileTools.saveTextFile(newFile, json.toString());


                    ArrayList<File> fileList = new ArrayList<File>(1);
                    fileList.add(newFile);
                    // Shares the single saved file through the dialog factory with a fixed
                    // recipient.
                    DialogFactory.getInstance().shareFiles(getActivity(), 0, "Send data to", null, new String[]{"support@vendor.example"}, fileList);


                }
            });
        }


    }

    /**
     * The adapter needs the grid's pixel width, which is only known after layout, so its creation
     * waits for a global layout pass.
     */
    public void initGridView() {
        ViewTreeObserver viewTreeObserver = mGridView.getViewTreeObserver();
        if(viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int width = mGridView.getWidth();
                    // Until the grid has a positive width the listener stays registered; after
                    // that it is removed so the adapter is built only once.
                    if (width <= 0) {
                        return;
                    }
                    mGridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // The adapter gets the measured width and column count; its callback opens the
                    // pager for the entry at the container's last-viewed index.
                    recentScansAdapter = new RecentScansAdapter(getContext(), width, mGridView.getNumColumns(), new ResultCallback<Void>() {
                        @Override
                        public void onResult(Void nothing, Throwable error) {
                            if (isDead())
                                return;
                            RecentScansContainer recentScansContainer = RecentScansContainer.getInstance();
                            RecentScansContainer.RecentScansAppPlugMarker clickedMarker = recentScansContainer.get(recentScansContainer.getLastViewed());
                            // Before the pager opens it, the stored entry is swapped for its
                            // updated marker, except for BrilanexMe markers.
                            if (!clickedMarker.isBrilanexMeMarker() && clickedMarker.UpdatedMarker != null) {
                                recentScansContainer.replace(new RecentScansContainer.RecentScansAppPlugMarker(clickedMarker.UpdatedMarker));
                            }
                            // RecentScansActivity opens at that same last-viewed index.
                            Intent intent = new Intent(getActivity(), RecentScansActivity.class);
                            getActivity().startActivity(intent);
                        }
                    });
                    mGridView.setAdapter(recentScansAdapter);

                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter is null until the first layout, so there is nothing to refresh before then.
        if (recentScansAdapter != null)
            recentScansAdapter.notifyDataSetChanged();

        updateBrilanexView();

    }
}
