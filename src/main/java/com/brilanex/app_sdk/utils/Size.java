/*
 * Holds a mutable width and height compared by value, plus a comparator that orders sizes by pixel
 * area.
 */
package com.brilanex.app_sdk.utils;

import java.util.Comparator;

/**
 * A width and height pair, equal by value.
 */
public class Size {
    public int mWidth;
    public int mHeight;

    public Size(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Size && ((Size) o).mWidth == mWidth && ((Size) o).mHeight == mHeight;
    }

    @Override
    public int hashCode() {
        return mWidth * 31 + mHeight;
    }

    public static class CompareSizesByArea implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            // Multiplies in long so sizes such as 50000 x 50000 don't overflow int, and signum
            // folds the difference to -1, 0 or 1.
            return Long.signum((long) lhs.mWidth * lhs.mHeight - (long) rhs.mWidth * rhs.mHeight);
        }
    }
}
