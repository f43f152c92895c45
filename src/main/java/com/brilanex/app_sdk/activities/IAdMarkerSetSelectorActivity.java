/*
 * Shows a grid of marker sets fetched through DataManager and returns the one the user picks. The
 * fetch waits for the first layout pass that gives the grid a positive width, because the adapter
 * needs that width and the column count. A pick puts the set into the launching intent under its
 * class name and finishes with RESULT_OK.
 */
package com.brilanex.app_sdk.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.GridView;

import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.data.DataManager;
import com.brilanex.app_sdk.data.ResultCallback;
import com.brilanex.app_sdk.data.cms_objects.MarkerSet;
import com.brilanex.app_sdk.views.adapters.MarkerSetAdapter;

import java.util.ArrayList;

public class IAdMarkerSetSelectorActivity extends BaseActivity {

    GridView gridView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iad_selector);
        hideSettingsButtons();
        gridView = (GridView) findViewById(R.id.grid_view);
        ViewTreeObserver viewTreeObserver = gridView.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            // Passes with zero width keep the listener attached; it removes itself at the first
            // positive width, so the fetch starts only once.
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                @SuppressWarnings("deprecation")
                public void onGlobalLayout() {
                    final int width = gridView.getWidth();
                    if(width<=0)
                        return;
                    gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    getProgressDialog().show();
                    DataManager.getInstance().getiAdImageMarkers(new ResultCallback<ArrayList<MarkerSet>>() {
                        @Override
                        public void onResult(ArrayList<MarkerSet> result, Throwable error) {
                            // The fetch can finish after the screen has closed, so it returns
                            // before touching the dialog or the grid.
                            if (isFinishing() || isDestroyed())
                                return;
                            getProgressDialog().hide();
                            // A failed fetch is told to the user, and the grid stays empty.
                            if (error != null) {
                                getToast().setText(R.string.network_communication_error);
                                getToast().show();
                                return;
                            }
                            // The width captured at layout and the grid's column count are passed
                            // so the adapter can size each cell.
                            MarkerSetAdapter adapter = new MarkerSetAdapter(getContext(), width, gridView.getNumColumns(), result, new ResultCallback<MarkerSet>() {
                                @Override
                                public void onResult(MarkerSet set, Throwable error) {
                                    Intent intent = getIntent();
                                    // The key is the runtime class name of the set, so the caller
                                    // reads the extra under that name; the launching intent itself
                                    // is reused as the result.
                                    intent.putExtra(set.getClass().getName(), set);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }
                            });
                            gridView.setAdapter(adapter);
                        }
                    });
                }
            });
        }
    }

    /**
     * The settings and export buttons are hidden on this screen.
     */
    private void hideSettingsButtons(){
        findViewById(R.id.settings_btn).setVisibility(View.GONE);
        findViewById(R.id.exportRecentScansData).setVisibility(View.GONE);
    }

}
