/*
 * Edits a color matrix in an on-screen editor and keeps a list of saved matrices held by the
 * shared settings container. Tapping a list row copies that matrix into the editor. A long press
 * asks before deleting the row. The add button parses the editor into a new matrix that becomes
 * active and is appended, and import builds a 4x4 matrix from a CSV file named after it. The list
 * adapter reads the container directly, so each change to the container is followed by
 * notifyDataSetChanged, and onPause stores the editor contents as the active matrix.
 */
package com.brilanex.app_sdk.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.data.ColorMatrixContainer;
import com.brilanex.app_sdk.data.ColorMatrixContainer.ColorMatrix;
import com.brilanex.app_sdk.data.GlobalData;
import com.brilanex.app_sdk.data.ResultCallback;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.app_sdk.views.DialogFactory;
import com.brilanex.app_sdk.views.FolderView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class ColorMatrixSettingsActivity extends BaseActivity {

    /**
     * Taken from the settings singleton when the activity object is built; the adapter, every
     * listener and onPause read and change this one instance, so a list position is always the
     * same index in the container.
     */
    private ColorMatrixContainer   colorMatrices = SettingsHelper.getInstance().getColorMatrixContainer();
    /**
     * Editor group that updateView fills from a matrix and fromView reads back; list rows are
     * filled by the same updateView on their own inflated layouts.
     */
    private ViewGroup              activeMatrixView;

    private ListView               listView;
    private MatrixAdapter          adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color_matrix);
        activeMatrixView = (ViewGroup) findViewById(R.id.activeColorMatrix);
        // Seeds the editor with the container's active matrix, so the screen opens on what was
        // last applied.
        colorMatrices.getActiveColorMatrix().updateView(activeMatrixView);

        adapter = new MatrixAdapter();
        listView = (ListView) findViewById(R.id.grid_view);
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Hides the keyboard when a touch starts on the list; returning false leaves the
                // event to the list, so scrolling and item clicks still work.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideKeyboard();
                }
                return false;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap only loads the entry into the editor and does not make it active; that
                // happens through the add button or when onPause saves the editor.
                colorMatrices.get(position).updateView(activeMatrixView);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                ColorMatrix colorMatrix = colorMatrices.get(position);
                String message = "Delete matrix " + colorMatrix.getName() + "?";
                DialogFactory.getInstance().createConfirmDialog(
                        getActivity(),
                        message,
                        new ResultCallback<Boolean>(){
                            @Override
                            public void onResult(Boolean choice, Throwable error) {
                                // Only a confirmed choice removes the entry, and the adapter is
                                // told so that the row disappears.
                                if(choice){
                                    colorMatrices.remove(position);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                ).show();
                // Returning true consumes the long press, so no item click fires after it.
                return true;
            }
        });
        listView.setAdapter(adapter);

        findViewById(R.id.add_to_preconfigured).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorMatrix activeMatrix = new ColorMatrix();
                // If the editor does not parse, nothing is added and the container is left as it
                // was.
                if (!activeMatrix.fromView(activeMatrixView)) {
                    Toast.makeText(getContext(), "Matrix cells must be numbers", Toast.LENGTH_LONG).show();
                    return;
                }

                // The same object is made active and appended, so the new list entry and the
                // active matrix are one instance.
                colorMatrices.setActiveColorMatrix(activeMatrix);
                colorMatrices.add(activeMatrix);
                adapter.notifyDataSetChanged();
            }
        });


        findViewById(R.id.import_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFactory.getInstance().createFileChooser(
                        getActivity(),
                        ".csv",
                        new FolderView.FolderItemListener() {
                            @Override
                            public void onFileSelected(File item) {
                                try {
                                    BufferedReader reader = new BufferedReader(new FileReader(item));
                                    String line;
                                    // Rows start as identity, so a file with fewer than four
                                    // usable lines keeps identity rows below them; e.g. two usable
                                    // lines fill rows 0 and 1, and rows 2 and 3 stay identity.
                                    float [][] rows = new float[][]{{1,0,0,0},{0,1,0,0},{0,0,1,0},{0,0,0,1}};

                                    // only lines with at least 3 fields fill a matrix row
                                    int i = 0;
                                    try {
                                        // Reading stops once four rows are filled, so any further
                                        // lines in the file are ignored.
                                        while ((line = reader.readLine()) != null && i<4) {
                                            String [] fields = line.split(",");
                                            if(fields.length<3){
                                                continue;
                                            }
                                            float [] row = rows[i];
                                            // Fields past the fourth are ignored, and a
                                            // three-field line keeps that row's fourth value; e.g.
                                            // "0,0,0" in row 3 gives {0,0,0,1}.
                                            for (int j=0; j<fields.length && j<row.length; j++ ){
                                                // A field that is not a number throws
                                                // NumberFormatException, which the outer catch turns
                                                // into a toast, so no partial matrix is added; the
                                                // finally still closes the reader.
                                                row[j] = Float.parseFloat(fields[j].trim());
                                            }
                                            i++;
                                        }
                                    } finally {
                                        reader.close();
                                    }

                                    // Cuts the last four characters, the ".csv" ending, to name
                                    // the matrix; e.g. "warm.csv" becomes "warm".
                                    String name = item.getName().substring(0, item.getName().length()-4);
                                    ColorMatrix matrix = new ColorMatrix(name, rows);
                                    colorMatrices.setActiveColorMatrix(matrix);
                                    colorMatrices.add(matrix);
                                    // Unlike the add button, import also shows the new matrix in
                                    // the editor.
                                    matrix.updateView(activeMatrixView);
                                    adapter.notifyDataSetChanged();
                                }
                                catch (Exception e) {
                                    Toast.makeText(getContext(), "Error reading file", Toast.LENGTH_LONG).show();
                                    Log.error(TAG, "Error reading file", e);
                                }
                            }

                            @Override
                            public void onUnreadableDir(File dir) {
                                String msg = "[" + dir.getName() + "] folder can't be read!";
                                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                            }
                        }
                ).show();
            }
        });

    }

    @Override
    protected void onPause() {
        // Save the editor content as the active matrix whenever the screen is left, so unsaved
        // edits still apply; an editor holding a cell that is not a number saves nothing.
        ColorMatrix activeMatrix = new ColorMatrix();
        if (activeMatrix.fromView(activeMatrixView))
            colorMatrices.setActiveColorMatrix(activeMatrix);
        super.onPause();
    }

    /**
     * Holds no copy of the data: the count and every item come straight from the container on each
     * call.
     */
    public class MatrixAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return colorMatrices.size();
        }

        @Override
        public Object getItem(int position) {
            return colorMatrices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup view;
            // Recycled rows are only re-filled by updateView, so everything a row shows must be
            // set there.
            if(convertView == null){
                ItemHolder tag = new ItemHolder();
                view = tag.view;
                view.setTag(tag);
            }
            else {
                view = (ViewGroup)convertView;
            }

            colorMatrices.get(position).updateView(view);
            return view;
        }

        public class ItemHolder {
            /**
             * Each holder inflates its own color_matrix layout from the global context, with no
             * parent attached.
             */
            public ViewGroup view = (ViewGroup) LayoutInflater.from(GlobalData.getInstance().getContext()).inflate(R.layout.color_matrix, null);
            public ItemHolder(){
                // Blocking descendant focus and making the row's views neither clickable nor
                // focusable lets the list row itself take taps and long presses instead of the
                // cells inside it.
                view.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                view.setPadding(0,20,0,20);
                setClickableAndFocusable(view, false);
            }
        }
    }

}
