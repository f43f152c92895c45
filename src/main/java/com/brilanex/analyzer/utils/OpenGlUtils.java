/*
 * Compiles both shader sources and links them into one program, returning the program handle. The
 * shaders are deleted right after linking; GL keeps attached shaders alive until their program is
 * deleted. All calls need a current GL context.
 */
package com.brilanex.analyzer.utils;

import android.opengl.GLES20;

/**
 * Shader programs for the GPU filters; runs on the GL thread.
 */
public class OpenGlUtils {
    public static final int NO_TEXTURE = -1;

    public static int loadProgram(final String vertexSource, final String fragmentSource) {
        int vertex = loadShader(vertexSource, GLES20.GL_VERTEX_SHADER);
        int fragment = loadShader(fragmentSource, GLES20.GL_FRAGMENT_SHADER);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        return program;
    }

    private static int loadShader(final String source, final int type) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
