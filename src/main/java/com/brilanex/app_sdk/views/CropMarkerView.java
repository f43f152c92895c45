package com.brilanex.app_sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the frame of the area the analyzer reads, over the camera preview.
 */
public class CropMarkerView extends View {
    private final RectF area = new RectF();
    private final Paint paint = new Paint();

    public CropMarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(Color.GREEN);
    }

    /**
     * A crop of width x height surface pixels centred on (x, y) of a surface of surfaceWidth x
     * surfaceHeight, scaled to this view.
     */
    public void setCropArea(double x, double y, int width, int height, int surfaceWidth, int surfaceHeight) {
        float scaleX = surfaceWidth > 0 ? (float) getWidth() / surfaceWidth : 1;
        float scaleY = surfaceHeight > 0 ? (float) getHeight() / surfaceHeight : 1;
        area.set((float) (x - width / 2.0) * scaleX, (float) (y - height / 2.0) * scaleY,
                (float) (x + width / 2.0) * scaleX, (float) (y + height / 2.0) * scaleY);
        refresh();
    }

    /**
     * A target of targetWidth x targetHeight centred on (x, y) of the rotated preview
     * (previewHeight wide, previewWidth high), scaled to a container of containerWidth x
     * containerHeight.
     */
    public void setMarkerArea(int x, int y, int targetWidth, int targetHeight, int containerWidth, int containerHeight,
                              int previewWidth, int previewHeight) {
        float scaleX = previewHeight > 0 ? (float) containerWidth / previewHeight : 1;
        float scaleY = previewWidth > 0 ? (float) containerHeight / previewWidth : 1;
        area.set((x - targetWidth / 2f) * scaleX, (y - targetHeight / 2f) * scaleY,
                (x + targetWidth / 2f) * scaleX, (y + targetHeight / 2f) * scaleY);
        refresh();
    }

    public boolean contains(int x, int y) {
        return area.contains(x, y);
    }

    public void refresh() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(area, paint);
    }
}
