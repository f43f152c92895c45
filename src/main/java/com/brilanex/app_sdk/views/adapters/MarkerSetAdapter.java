/*
 * Grid adapter that shows one image tile per MarkerSet and reports taps through a ResultCallback.
 * getView sizes each new tile from the total width and column count, and reuses recycled
 * ImageViews at the size they were created with. It then picks the scale mode from the image URL
 * and hands loading to the shared ImageLoader. getCount reads the list passed in, so changes to
 * that list appear on the next layout pass.
 */
package com.brilanex.app_sdk.views.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brilanex.app_sdk.data.ResultCallback;
import com.brilanex.app_sdk.data.cms_objects.MarkerSet;

import java.util.ArrayList;

public class MarkerSetAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<MarkerSet> markerSets;
    private ResultCallback<MarkerSet> callback;
    private int width;
    private int columnCount;

    public MarkerSetAdapter(Context context, int width, int columnCount, ArrayList<MarkerSet> markerSets, ResultCallback<MarkerSet> callback) {
        this.context = context;
        this.width = width;
        this.markerSets = markerSets;
        this.columnCount = columnCount;
        this.callback = callback;
    }

    @Override
    public int getCount() {
        return markerSets.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView == null) {
            // Rounds to the nearest pixel: width 1000 over 3 columns gives 333.33 + 0.5, truncated
            // to 333, and the height is then 333 * 1.5 = 499.5, truncated to 499.
            int columnWidth = (int)(width / ((double)columnCount) + 0.5);
            int columnHeight = (int)(columnWidth * 1.5);
            imageView = new ImageView(context);
            imageView.setLayoutParams(new AbsListView.LayoutParams(columnWidth, columnHeight));
        } else {
            imageView = (ImageView) convertView;
        }

        final MarkerSet markerSet = markerSets.get(position);
        // The tile image comes from the action set with order 0 of the first marker, so each
        // MarkerSet needs at least one marker.
        String url = markerSet.AppPlugMarkers[0].getActionSetByOrder(0).ActionSetImage;
        if (url != null && url.toLowerCase().contains("sodyome")) {
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else {
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        ImageLoader.getInstance().displayImage(url, imageView);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onResult(markerSet, null);
            }
        });

        return imageView;
    }
}
