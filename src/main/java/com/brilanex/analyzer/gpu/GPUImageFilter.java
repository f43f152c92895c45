/*
 * Draws one external texture through a shader program over a four-corner triangle strip. The
 * constructor only stores the shader sources. init, which needs a current GL context, links the
 * program, looks up its locations and then calls onInitialized. onDraw binds the program, both
 * 2-float vertex buffers and the texture on unit 0, calls onDrawArraysPre, draws and unbinds.
 * destroy deletes the program and clears the initialized flag, so later draws do nothing until
 * init runs again.
 */
package com.brilanex.analyzer.gpu;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.brilanex.analyzer.utils.OpenGlUtils;

import java.nio.FloatBuffer;

/**
 * Draws the texture GPUImageRenderer binds (the camera's external OES texture) over the cube
 * unchanged. Subclasses give another fragment shader and set their uniforms in onDrawArraysPre.
 */
public class GPUImageFilter {
    /**
     * Positions pass through unchanged, so the cube coordinates must already be in clip space;
     * only the xy of each texture coordinate is used.
     */
    public static final String NO_FILTER_VERTEX_SHADER = ""
            + "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "}";
    public static final String NO_FILTER_FRAGMENT_SHADER = ""
            + "#extension GL_OES_EGL_image_external : require\n"
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform samplerExternalOES inputImageTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}";

    private final String vertexShader;
    private final String fragmentShader;
    private int program;
    private int attribPosition;
    private int attribTextureCoordinate;
    private int uniformTexture;
    /**
     * Set only after onInitialized returns, so a subclass's uniform locations are in place before
     * the first draw.
     */
    private boolean initialized;

    public GPUImageFilter() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    public GPUImageFilter(final String vertexShader, final String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    public void init() {
        program = OpenGlUtils.loadProgram(vertexShader, fragmentShader);
        attribPosition = GLES20.glGetAttribLocation(program, "position");
        attribTextureCoordinate = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        uniformTexture = GLES20.glGetUniformLocation(program, "inputImageTexture");
        // Runs after the program is stored, so subclasses can call getProgram here.
        onInitialized();
        initialized = true;
    }

    protected void onInitialized() {
    }

    public int getProgram() {
        return program;
    }

    public void onOutputSizeChanged(final int width, final int height) {
    }

    public void destroy() {
        initialized = false;
        GLES20.glDeleteProgram(program);
    }

    public void onDraw(final int textureId, final FloatBuffer cubeBuffer, final FloatBuffer textureBuffer) {
        // NO_TEXTURE is -1, so nothing is drawn until a real texture id arrives.
        if (!initialized || textureId == OpenGlUtils.NO_TEXTURE) {
            return;
        }
        GLES20.glUseProgram(program);
        // glVertexAttribPointer reads from the buffer's current position, so each buffer is
        // rewound first. With 2 floats per vertex and 4 vertices, each buffer needs 8 floats, as
        // the TextureRotation tables provide.
        cubeBuffer.position(0);
        GLES20.glVertexAttribPointer(attribPosition, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(attribPosition);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(attribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(attribTextureCoordinate);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        // Sampler unit 0 matches the unit made active just above.
        GLES20.glUniform1i(uniformTexture, 0);
        // The program is already in use here, so the subclass's glUniform calls apply to it.
        onDrawArraysPre();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(attribPosition);
        GLES20.glDisableVertexAttribArray(attribTextureCoordinate);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    }

    protected void onDrawArraysPre() {
    }
}
