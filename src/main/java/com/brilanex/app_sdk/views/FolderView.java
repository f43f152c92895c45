/*
 * Shows a path label over a list of one folder's entries and lets the user browse it in place.
 * loadEntries rebuilds two index-aligned lists, display names and full paths, with folders first.
 * The adapter wraps the names list itself, so a click position also indexes the paths list.
 * Clicking a readable folder reloads the list there, while a file or an unreadable folder goes to
 * the listener, if one is set.
 */
package com.brilanex.app_sdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.loggers.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings("unused")
public class FolderView extends LinearLayout implements AdapterView.OnItemClickListener {

    public interface FolderItemListener {
        void onFileSelected(File file);
        void onUnreadableDir(File folder);
    }

    Context context;
    /**
     * The top of browsing. Every other folder gets entries for this root and for its parent at the
     * head of the list.
     */
    private String rootPath = "/";

    private TextView pathView;
    ArrayAdapter<String> adapter;
    private String suffix = null;
    private List<String> names = new ArrayList<String>(10);
    private List<String> paths = new ArrayList<String>(10);
    FolderItemListener listener;
    private String currentPath;
    private ListView listView;

    public FolderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rootView = inflater.inflate(R.layout.folderview, this);
        pathView = (TextView) rootView.findViewById(R.id.path);
        listView = (ListView) rootView.findViewById(R.id.list);

        // The adapter keeps a reference to names, so loadEntries must clear and refill that list
        // rather than replace it.
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, names);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        Log.info("FolderView", "Constructed");
        // The view lists / as soon as it is built, and openDir or setDir replaces that listing.
        loadEntries(rootPath, listView);
    }

    public void setFolderItemListener(FolderItemListener folderItemListener) {
        listener = folderItemListener;
    }

    public void setDir(String rootPath) {
        openDir(rootPath, suffix);
    }

    public void setFilesSuffix(String suffix) {
        this.suffix = suffix;
        // Reloads the folder now shown so the new filter applies at once.
        openDir(currentPath, suffix);
    }

    public void openDir(String rootPath, String suffix) {
        this.suffix = suffix;
        loadEntries(rootPath, listView);
    }

    private void loadEntries(String rootPath, ListView listView) {

        currentPath = rootPath;
        pathView.setText("Location: " + rootPath);

        ArrayList<String> fileNames = new ArrayList<String>();
        ArrayList<String> filePaths = new ArrayList<String>();
        ArrayList<String> dirNames = new ArrayList<String>();
        ArrayList<String> dirPaths = new ArrayList<String>();

        File f = new File(rootPath);
        File[] files = f.listFiles();
        if ( files != null ) {
            // Sorted by path once, so each name stays at its own path's position.
            Arrays.sort(files);
            for ( int i = 0; i < files.length; i++ ) {
                File file = files[i];
                if ( file.isDirectory() ) {
                    if ( file.canRead() ) {
                        dirPaths.add(file.getPath());
                        dirNames.add(file.getName() + "/");
                    }
                }
                else if ( suffix == null || suffix.length() == 0
                        || file.getName().endsWith(suffix) ) {
                    filePaths.add(file.getPath());
                    fileNames.add(file.getName());
                }
            }
        }

        // This is a plain string comparison. For /sdcard, the list starts with / (path /) and ../
        // (path /, from getParent()), followed by the folder's own entries.
        if ( !rootPath.equals(this.rootPath) ) {
            dirNames.add(0, this.rootPath);
            dirPaths.add(0, this.rootPath);

            dirNames.add(1, "../");
            dirPaths.add(1, f.getParent());
        }

        names.clear();
        names.addAll(dirNames);
        names.addAll(fileNames);
        paths.clear();
        paths.addAll(dirPaths);
        paths.addAll(filePaths);

        adapter.notifyDataSetChanged();
    }

    public void handleEntryClick(ListView listView, View view, int position, long id) {
        // A folder can still turn out unreadable here, for example the added root or parent entry,
        // since the listing never checked those two for readability.
        File selected = new File(paths.get(position));
        if ( selected.isDirectory() ) {
            if ( selected.canRead() )
                loadEntries(paths.get(position), listView);
            else {
                if ( listener != null )
                    listener.onUnreadableDir(selected);
            }
        }
        else if ( listener != null )
            listener.onFileSelected(selected);
    }

    @Override
    public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
        handleEntryClick((ListView) listView, view, position, id);
    }
}
