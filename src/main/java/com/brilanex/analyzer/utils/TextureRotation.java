/*
 * getRotation picks one of four fixed corner tables by rotation, with NORMAL as the default, and
 * mirrors a copy of it. It never returns the shared tables themselves.
 */
package com.brilanex.analyzer.utils;

import com.brilanex.analyzer.gpu.Rotation;

/**
 * Texture coordinates (x, y pairs of 0 and 1) for the four corners of GPUImageRenderer's cube:
 * bottom-left, bottom-right, top-left, top-right.
 */
public class TextureRotation {
    public static final float[] TEXTURE_NO_ROTATION = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};
    private static final float[] TEXTURE_ROTATED_90 = {1f, 1f, 1f, 0f, 0f, 1f, 0f, 0f};
    private static final float[] TEXTURE_ROTATED_180 = {1f, 0f, 0f, 0f, 1f, 1f, 0f, 1f};
    private static final float[] TEXTURE_ROTATED_270 = {0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f};

    public static float[] getRotation(final Rotation rotation, final boolean flipHorizontal, final boolean flipVertical) {
        float[] rotated;
        switch (rotation) {
            case ROTATION_90:
                rotated = TEXTURE_ROTATED_90;
                break;
            case ROTATION_180:
                rotated = TEXTURE_ROTATED_180;
                break;
            case ROTATION_270:
                rotated = TEXTURE_ROTATED_270;
                break;
            default:
                rotated = TEXTURE_NO_ROTATION;
                break;
        }
        // Mirroring works on a clone so the static tables never change. For example, NO_ROTATION
        // with flipHorizontal turns x values 0,1,0,1 into 1,0,1,0, giving {1,1,0,1,1,0,0,0}.
        float[] result = rotated.clone();
        for (int i = 0; i < result.length; i += 2) {
            if (flipHorizontal) result[i] = 1f - result[i];
            if (flipVertical) result[i + 1] = 1f - result[i + 1];
        }
        return result;
    }
}
