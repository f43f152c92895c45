/*
 * Recolours the camera frame with a 4x4 matrix. GPUImageFilter.init links the program and then
 * calls onInitialized, which looks up the two uniforms. On each frame, onDraw calls
 * onDrawArraysPre to upload the matrix and intensity just before drawing.
 */
package com.brilanex.analyzer.gpu;

import android.opengl.GLES20;

/**
 * Multiplies each pixel's RGBA by a 4x4 colour matrix (16 floats, column-major as GL reads
 * them), mixed with the original by intensity (0 = original, 1 = fully transformed).
 */
public class ColorMatrixFilter extends GPUImageFilter {
    /**
     * textureColor * colorMatrix treats the colour as a row vector, so output channel j is the dot
     * product of the RGBA with column j, that is floats 4j..4j+3 of the array. An identity matrix
     * gives back the original colour.
     */
    public static final String COLOR_MATRIX_FRAGMENT_SHADER = ""
            + "#extension GL_OES_EGL_image_external : require\n"
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform samplerExternalOES inputImageTexture;\n"
            + "uniform lowp mat4 colorMatrix;\n"
            + "uniform lowp float intensity;\n"
            + "void main() {\n"
            + "    lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    lowp vec4 outputColor = textureColor * colorMatrix;\n"
            + "    gl_FragColor = (intensity * outputColor) + ((1.0 - intensity) * textureColor);\n"
            + "}";

    private final float intensity;
    /**
     * The caller's array is kept by reference and uploaded on every draw, so later changes to it
     * show on the next frame.
     */
    private final float[] colorMatrix;
    private int colorMatrixLocation;
    private int intensityLocation;

    public ColorMatrixFilter(final float intensity, final float[] colorMatrix) {
        super(NO_FILTER_VERTEX_SHADER, COLOR_MATRIX_FRAGMENT_SHADER);
        this.intensity = intensity;
        this.colorMatrix = colorMatrix;
    }

    @Override
    protected void onInitialized() {
        colorMatrixLocation = GLES20.glGetUniformLocation(getProgram(), "colorMatrix");
        intensityLocation = GLES20.glGetUniformLocation(getProgram(), "intensity");
    }

    @Override
    protected void onDrawArraysPre() {
        // The count is 1 and transpose is false, as GLES 2.0 requires for glUniformMatrix4fv.
        GLES20.glUniformMatrix4fv(colorMatrixLocation, 1, false, colorMatrix, 0);
        GLES20.glUniform1f(intensityLocation, intensity);
    }
}
