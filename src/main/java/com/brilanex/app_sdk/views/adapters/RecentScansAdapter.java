/*
 * Grid adapter over the shared RecentScansContainer, showing one image tile per recent scan and a
 * badge for scans that carry an UpdatedMarker. Each row is inflated once through ViewHolder, which
 * stores itself as the root's tag so recycled rows skip the view lookups. A tap stores the tapped
 * position in the container as last viewed and then fires a callback with no data, so the receiver
 * reads the scan back from the container.
 */
package com.brilanex.app_sdk.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.data.RecentScansContainer;
import com.brilanex.app_sdk.data.ResultCallback;

public class RecentScansAdapter extends BaseAdapter {

    private Context context;
    private RecentScansContainer recentScans = RecentScansContainer.getInstance();
    private int width;
    private int columnCount;
    private ResultCallback<Void> callback;

    public RecentScansAdapter(Context context, int width, int columnCount, ResultCallback<Void> callback) {
        this.context = context;
        this.width = width;
        this.columnCount = columnCount;
        this.callback = callback;
    }

    @Override
    public int getCount() {
        return recentScans.size();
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
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            // Same rounding as the width: 1080 over 3 columns gives 360, and 360 * 1.78 = 640.8
            // truncates to 640.
            int columnWidth = (int)(width / ((double)columnCount) + 0.5);
            int columnHeight = (int)(columnWidth * 1.78);
            viewHolder = new ViewHolder(context, parent);
            viewHolder.imageView.setLayoutParams(new RelativeLayout.LayoutParams(columnWidth, columnHeight));
            convertView = viewHolder.root;
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final RecentScansContainer.RecentScansAppPlugMarker marker = recentScans.get(position);

        String url = marker.getActionSetByOrder(0).ActionSetImage;
        // Both scale types are set explicitly because a recycled view may still hold the previous
        // row's mode.
        if (url != null && url.toLowerCase().contains("sodyome")) {
            viewHolder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else {
            viewHolder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        ImageLoader.getInstance().displayImage(url, viewHolder.imageView);

        viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setLastViewed must run before the callback, which carries no payload and relies
                // on the container's state.
                recentScans.setLastViewed(position);
                callback.onResult(null, null);
            }
        });

        if (marker.UpdatedMarker != null) {
            viewHolder.updatedIcon.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the badge's space in the layout, and resetting it matters for
            // recycled rows.
            viewHolder.updatedIcon.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    private static class ViewHolder {
        public View root;
        public ImageView imageView;
        public ImageView updatedIcon;

        ViewHolder(Context context, ViewGroup parent) {
            root = LayoutInflater.from(context).inflate(R.layout.row_item_scanned_iad, parent, false);
            imageView = (ImageView) root.findViewById(R.id.image_view);
            updatedIcon = (ImageView) root.findViewById(R.id.updated_icon_image_view);
            // The tag is what the convertView branch of getView reads back.
            root.setTag(this);
        }
    }
}
