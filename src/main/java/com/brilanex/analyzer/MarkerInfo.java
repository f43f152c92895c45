/*
 * Decodes a 3x3 marker of palette indices from an analysis result array. The input is either four
 * 8-int segments with a status at index 32, or nine cells given directly. setOrientation permutes
 * the cells for device rotation, and getColors, getMarkerString, getCodeId and paintViews all read
 * the current cells, so their output depends on the orientation applied last. create builds an
 * instance and applies the sensor orientation at once.
 */
package com.brilanex.analyzer;

import android.view.View;
import android.view.ViewGroup;

import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.app_sdk.utils.SensorOrientationChecker;

import java.util.ArrayList;
import java.util.Arrays;

public class MarkerInfo {

    /**
     * Cell values index this table, so only 0 to 6 are valid; any other value makes getColors
     * throw.
     */
    private static final int[] palette = {
        0x00000000,   //Transparent
        0xffff0000,   //Red
        0xff00ff00,   //Green
        0xffffff00,   //Yellow
        0xff0000ff,   //Blue
        0xffff00ff,   //Magenta
        0xff00ffff    //Cyan
    };


    private static final int[] identityOrder = {0, 1, 2, 3, 4, 5, 6, 7, 8};
    /**
     * Each table is a row-major 3x3 permutation where entry i names the old cell moved to position
     * i, so rotate90 puts the bottom-left cell 6 at the top-left.
     */
    private static final int[] rotate90Order = {6, 3, 0, 7, 4, 1, 8, 5, 2};
    private static final int[] rotate180Order = {8, 7, 6, 5, 4, 3, 2, 1, 0};
    private static final int[] rotate270Order = {2, 5, 8, 1, 4, 7, 0, 3, 6};
    private static final int[] mirrorHorizontalOrder = {2, 1, 0, 5, 4, 3, 8, 7, 6};
    private static final int[] mirrorVerticalOrder = {6, 7, 8, 3, 4, 5, 0, 1, 2};

    /**
     * Four overlapping 2x2 blocks are read column by column (lower-left, lower-right, upper-left,
     * upper-right), so the centre cell 4 appears four times in the 16 digits.
     */
    private static final int[] codeIndexOrder = {3, 6, 4, 7, 4, 7, 5, 8, 0, 3, 1, 4, 1, 4, 2, 5};
    /**
     * These positions map back to cells 0 through 8 in order; for example, position 8 holds
     * cells[codeIndexOrder[8]], which is cells[0].
     */
    private static final int[] checkIndexOrder = {8, 10, 14, 9, 11, 15, 1, 5, 7};

    public enum InputArrayType {
        Full4CVPs32bytes,
        Short3x3Marker
    }

    public int status;
    private int[] cells;
    /**
     * Degrees already applied to cells; starts at 0.
     */
    private int orientation;

    public MarkerInfo(int[] data, InputArrayType inputArrayType) {
        switch (inputArrayType) {
            case Full4CVPs32bytes:
                MarkerSegment[] segments = new MarkerSegment[4];
                // The full layout needs at least 33 ints: segments fill indices 0 to 31 and the
                // status follows them.
                status = data[32];
                for (int i = 0; i < 4; i++) {
                    segments[i] = new MarkerSegment(Arrays.copyOfRange(data, i * 8, i * 8 + 8));
                }
                int[] allColorValues = new int[16];
                for (int i = 0; i < 4; i++) {
                    for (int j = 0; j < 4; j++) {
                        // Integer division by 32 turns each raw value into a palette index, so 96
                        // becomes 3.
                        allColorValues[i * 4 + j] = segments[i].intValues[j] / 32;
                    }
                }
                cells = new int[9];
                try {
                    cells[0] = allColorValues[8];
                    cells[1] = allColorValues[10];
                    cells[2] = allColorValues[14];

                    cells[3] = allColorValues[0];
                    cells[4] = allColorValues[2];
                    cells[5] = allColorValues[6];

                    cells[6] = allColorValues[1];
                    cells[7] = allColorValues[3];
                    cells[8] = allColorValues[7];
                } catch (Exception ex) {
                    Log.error("MarkerInfo", "Error converting values to colors");
                }

                break;
            case Short3x3Marker:
                cells = new int[9];
                // Takes the first nine ints; a shorter array is zero-padded, which gives
                // transparent cells, and status stays 0 on this path.
                cells = Arrays.copyOfRange(data, 0, cells.length);
                break;
        }
    }

    public void setOrientation(int orientation) {
        getColors(); // fails early on cells outside the palette
        // Each call permutes the current cells, not the ones from construction. Any angle other
        // than 90, 180 or 270 leaves the cells as they are but is still stored.
        if (this.orientation == orientation) {
            return;
        }
        switch (orientation) {
            case 90:
                remapCells(rotate90Order);
                break;
            case 180:
                remapCells(rotate180Order);
                break;
            case 270:
                remapCells(rotate270Order);
                break;
            default:
                remapCells(identityOrder);
        }
        this.orientation = orientation;
    }

    public void remapCells(int[] orderMap) {
        // Fills a fresh array so no source cell is overwritten before it is read.
        int[] originCellValues = getCells();
        int[] cellValues = new int[9];
        for (int i = 0; i < 9; i++) {
            cellValues[i] = originCellValues[orderMap[i]];
        }
        this.cells = cellValues;
    }

    private int[] getCells() {
        return cells;
    }

    public int[] getColors() {
        int[] cells = getCells();
        int[] colors = new int[9];
        for (int i = 0; i < 9; i++) {
            colors[i] = palette[cells[i]];
        }
        return colors;
    }

    public String getMarkerString() {
        int[] codeValues = new int[16];
        for (int i = 0; i < codeValues.length; i++) {
            codeValues[i] = cells[codeIndexOrder[i]];
        }
        return joinDigits(codeValues);
    }

    /**
     * Yields 33 followed by the nine cells in row-major order, because checkIndexOrder undoes
     * codeIndexOrder. Cells 1,2,3,4,5,6,0,1,2 give 33123456012.
     */
    public String getCodeId() {
        String markerInfo = getMarkerString();
        StringBuilder identifier = new StringBuilder(checkIndexOrder.length + 2);
        identifier.append("33"); //identifier version
        for (int index : checkIndexOrder) {
            identifier.append(markerInfo.charAt(index));
        }
        return identifier.toString();
    }

    public String getCellsString() {
        return joinDigits(getCells());
    }

    /**
     * Flattens the children of each child group in order and needs at least nine views. A child
     * that is not a ViewGroup fails the cast, and views past the ninth stay unpainted.
     */
    public void paintViews(ViewGroup container) {
        int[] colors = getColors();
        ArrayList<View> views = new ArrayList<>(9);
        for (int i = 0; i < container.getChildCount(); i++) {
            ViewGroup group = (ViewGroup)container.getChildAt(i);
            for (int j = 0; j < group.getChildCount(); j++) {
                views.add(group.getChildAt(j));
            }
        }
        for (int i = 0; i < 9; i++) {
            views.get(i).setBackgroundColor(colors[i]);
        }
    }

    /**
     * Null gives an empty string; values above 9 add more than one character each.
     */
    private String joinDigits(int[] digits) {
        String src = "";
        if (digits == null) {
            return src;
        }
        StringBuilder sb = new StringBuilder(digits.length);
        for (int digit : digits) {
            sb.append(digit);
        }
        return sb.toString();
    }

    public static MarkerInfo create(int[] data, InputArrayType inputArrayType) {
        MarkerInfo markerInfo = new MarkerInfo(data, inputArrayType);
        markerInfo.setOrientation(SensorOrientationChecker.getInstance().getOrientation());
        return markerInfo;
    }

    /**
     * Eight ints: four colour values, two numbers stored as doubles, a tag and a checksum. Only
     * the first four are read in this class.
     */
    public static class MarkerSegment {
        int[] intValues;
        double[] doubleValues;
        int tag;
        int checksum;

        public MarkerSegment(int[] values) {
            intValues = new int[]{values[0], values[1], values[2], values[3]};
            doubleValues = new double[]{values[4], values[5]};
            tag = values[6];
            checksum = values[7];
        }
    }
}
