/*
 * Shows decoded markers in a fixed set of slot views and reports how many were parsed. The
 * constructor collects the slots and the count label once. loadMarkersFromText turns text rows
 * into MarkerInfo objects and hands them to showMarkers, which paints one marker per slot and
 * hides the leftover slots. It then writes the parsed count, which can be larger than the number
 * of slots.
 */
package com.brilanex.app_sdk.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilanex.analyzer.MarkerInfo;
import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.loggers.Log;

import java.util.ArrayList;

public class MarkerListView {
    private ViewGroup container;
    private TextView detectionsCount;
    private ArrayList<ViewGroup> itemViews;

    public MarkerListView(ViewGroup viewMarkersContainer) {
        container = viewMarkersContainer;

        itemViews = new ArrayList<>(9);

        // Only two levels are searched. Each ViewGroup grandchild of the container becomes a slot,
        // in layout order. Direct children that are not ViewGroups are skipped.
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) container.getChildAt(i);

                for (int j = 0; j < vg.getChildCount(); j++) {
                    if (vg.getChildAt(j) instanceof ViewGroup) {
                        ViewGroup vgi = (ViewGroup) vg.getChildAt(j);
                        itemViews.add(vgi);
                    }
                }
            }
        }

        detectionsCount = (TextView) container.findViewById(R.id.num_of_detections_textview);
    }

    public void setContainerVisibility(int visibility) {
        container.setVisibility(visibility);
    }

    public void showMarkers(ArrayList<MarkerInfo> markers) {
        int i = 0;
        // The loop stops at whichever list is shorter, so markers beyond the last slot are dropped
        // without being shown.
        for ( ; i < markers.size() && i < itemViews.size(); i++) {
            ViewGroup itemView = itemViews.get(i);
            MarkerInfo foundMarker = markers.get(i);

            foundMarker.paintViews(itemView);
            itemView.setVisibility(View.VISIBLE);
        }

        // Unused slots become INVISIBLE rather than GONE, so they keep their layout space.
        for( ; i<itemViews.size() ; i++) {
            itemViews.get(i).setVisibility(View.INVISIBLE);
        }
    }

    public void loadMarkersFromText(String text) {
        String[] rows = text.split("\n");
        ArrayList<MarkerInfo> detectedMarkers = new ArrayList<>(rows.length);

        String idToken="ID-",idTokenEnd=",";

        for(int i=0;i<rows.length;i++) {

            try {

                int idx1 = rows[i].indexOf(idToken);
                int idx2 = rows[i].lastIndexOf(idTokenEnd);

                // A row is kept only if it contains "ID-", has a comma after its first character,
                // and ends with the character '0'.
                if ((idx1 < 0) || (idx2<=0) || (rows[i].lastIndexOf("0") != rows[i].length()-1))
                    continue;

                // For "ID-1,2,3,0" the text runs from index 3 up to the last comma at index 8,
                // giving "1,2,3" and codes {1, 2, 3}. The trailing ",0" is dropped. A last comma
                // that comes before "ID-" or a non-numeric code throws, and the catch below logs
                // and skips that row.
                String idText = rows[i].substring(idx1+idToken.length(),idx2);
                String[] codesAsString = idText.split(idTokenEnd);

                int[] codes = new int[codesAsString.length];

                for (int j=0;j<codesAsString.length;j++) {
                    codes[j] = Integer.parseInt(codesAsString[j]);
                }

                MarkerInfo recentMarker = MarkerInfo.create(codes, MarkerInfo.InputArrayType
                        .Short3x3Marker);

                detectedMarkers.add(recentMarker);
                Log.debug("ViewMultipleMarkers", "");

            } catch(Exception e) {
                Log.error("ViewMultipleMarkers", "Failed to parse row: " + rows[i], e);
            }
        }

        showMarkers(detectedMarkers);
        // The count is every parsed row, even when showMarkers could not fit them all.
        detectionsCount.setText("Detections: " + detectedMarkers.size());
    }
}
