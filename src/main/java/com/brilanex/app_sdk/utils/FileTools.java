package com.brilanex.app_sdk.utils;

import android.content.Context;

import com.brilanex.app_sdk.loggers.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers that report failure by their result instead of throwing.
 */
public class FileTools {

    public static boolean copyFile(File source, File target) {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            Log.error("FileTools", "copyFile " + source + " -> " + target + " failed", e);
            return false;
        }
    }

    public static boolean moveFile(File source, File target) {
        return source.renameTo(target) || (copyFile(source, target) && source.delete());
    }

    public static boolean saveTextFile(File file, String text) {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
            return true;
        } catch (IOException e) {
            Log.error("FileTools", "saveTextFile " + file + " failed", e);
            return false;
        }
    }

    /**
     * "a.b.xml" gives "a.b"; a name without a dot is returned as it is.
     */
    public static String stripExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? fileName : fileName.substring(0, dot);
    }

    /**
     * "a.b.csv" gives "csv"; "" when there is no dot.
     */
    public static String getExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1);
    }

    /**
     * The whole asset as UTF-8 text, or null when it cannot be read.
     */
    public static String readFromAssets(Context context, String assetName) {
        try (InputStream in = context.getAssets().open(assetName)) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            copy(in, out);
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.error("FileTools", "readFromAssets " + assetName + " failed", e);
            return null;
        }
    }

    /**
     * Copies the rest of the stream; neither stream is closed.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }
}
