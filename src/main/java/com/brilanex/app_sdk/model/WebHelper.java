/*
 * Process-wide HTTP helper created by initialize() with the application context: the constructor
 * binds a Handler to the calling thread and installs a response cache, fetchUrl() checks
 * connectivity and reads a response as text into a FetchResult, and downloadFile() streams a URL
 * into a file through a shared 32 KB buffer. TimeLogger, when timing is on, measures a request and
 * can post a Toast through the same Handler.
 */
package com.brilanex.app_sdk.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.sdk.Brilanex;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ResponseCache;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;

public class WebHelper {

    protected Context context;
    private int retryCount = 0;
    protected static WebHelper instance = null;
    private Gson gson;
    private static Handler mainHandler;
    private byte[] buffer;
    private int maxRetries = 10;
    private int timeoutMs = 1000 * 45; // 45 sec
    private boolean timingEnabled = false;
    private boolean toastEnabled = false;

    protected byte[] getBuffer() {
        // Allocated on first use and reused; downloadFile() is synchronized, so two of its calls
        // on one instance do not fill it at once.
        if (buffer == null) {
            buffer = new byte[1024 * 32];
        }
        return buffer;
    }

    protected class TimeLogger {
        private long startTime, endTime;
        private String label;

        public TimeLogger(String label) {
            setLabel(label);
        }

        public void setLabel(String label) {
            this.label = label;
            // Setting a label restarts the clock, so one logger can time several steps in turn.
            this.startTime = Calendar.getInstance().getTimeInMillis();
        }

        public void stop() {
            this.endTime = Calendar.getInstance().getTimeInMillis();
            logAndToast();
        }

        @Override
        public String toString() {
            // Integer division truncates: 1,999 ms reports 1sec, anything under a second 0sec.
            long secs = (endTime - startTime) / 1000;
            return label + ": " + secs + "sec";
        }

        public String logAndToast() {
            final String text = toString();
            Log.info("WebHelper", "TimeLogger " + text);
            // Posted through the Handler so the Toast is shown on the thread that created
            // WebHelper, not the request thread.
            if (toastEnabled)
                WebHelper.this.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                    }
                });
            return text;
        }
    }

    public synchronized void post(Runnable runnable) {
        // mainHandler is static and replaced by each new WebHelper, so posts go to the thread of
        // the latest instance.
        mainHandler.post(runnable);
    }

    public Gson getGson() {
        if (gson == null) {
            try {
                gson = new GsonBuilder()
                        .create();
            } catch (Exception e) {
                gson = new Gson();
            }
        }
        return gson;
    }

    protected WebHelper(Context context) {
        this.context = context;
        // Handler() binds to the calling thread's Looper, so initialize() must run on a thread
        // that has one, normally the main thread.
        mainHandler = new Handler();
        initCache();
    }

    public void initCache() {
        // HTTP Cache
        if ((ResponseCache.getDefault() == null)) {
            long cacheSize = 5 * 1024 * 1024;
            File httpCacheDir = new File(context.getCacheDir(), "http");
            try {
                // Looked up by reflection so the code loads on platforms without
                // HttpResponseCache; installing it with a 5 MiB (5,242,880-byte) limit in the
                // app's http cache folder makes it the default.
                Class.forName("android.net.http.HttpResponseCache")
                        .getMethod("install", File.class, Long.TYPE)
                        .invoke(null, httpCacheDir, cacheSize);
            } catch (Exception httpResponseCacheNotAvailable) {
                // Any failure, such as the class being absent, falls back to the in-memory cache,
                // which has no size limit.
                ResponseCache.setDefault(new InMemoryResponseCache());
            }
        }
    }

    public static WebHelper getInstance() {
        return instance;
    }

    public static WebHelper initialize(Context context) {
        // Each call replaces the singleton; getInstance() returns null until the first call.
        WebHelper.instance = new WebHelper(context.getApplicationContext());
        return instance;
    }

    public static class DebugModeException extends Exception {
        private static final long serialVersionUID = 2841735008657022909L;

        public DebugModeException() {
            super("Server is in debug mode");
        }

    }

    public static class FetchResult {


        public int errorCode = -1;

        public String errorMessage = "";

        public String content = "";


        public String toString() {
            return "ErrorCode=" + errorCode + " ErrorMessage=" + errorMessage + " Content=" + content;
        }

        public boolean hasErrorMessage() {
            if (this.errorMessage == null || this.errorMessage.length() <= 0)
                return false;
            return true;
        }
    }


    public void fetchUrl(FetchResult result, URL url) throws IOException {
        if (!isNetworkAvailable()) {
            // Offline is reported before any connection is opened, so the result is left
            // untouched.
            throw new IOException("Network is not available");
        }

        // This sets a JVM-wide system property, so below FROYO keep-alive is off for
        // every connection in the process.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }

        TimeLogger log = null;
        if(timingEnabled)
            log = new TimeLogger("Get  " + url);

        String content = null;
        final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        // Bypasses the installed response cache, so each fetch goes to the network.
        urlConnection.setUseCaches(false);
        try {
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            content = readStream(in);
            if (result != null) {
                result.errorCode = urlConnection.getResponseCode();
            }

        } catch (Exception e) {
            // Any failure in the read, such as an HTTP error status, is reported to the app first;
            // then the error body is read into errorMessage along with the status code.
            Brilanex.getInstance().raiseError(R.string.network_communication_error, false);

            Log.error("WebHelper", "stringFromUrlGet Failed, trying to get error stream", e);
            try {
                InputStream in = urlConnection.getErrorStream();
                if (result != null) {
                    result.errorMessage = readStream(in);

                    result.errorCode = urlConnection.getResponseCode();
                }
            } catch (Exception ex) {
                Log.error("WebHelper", "stringFromUrlGet->urlConnection.getErrorStream Failed", e);
                // If the error stream cannot be read either, errorMessage holds that exception's
                // message instead.
                if (result != null)
                    result.errorMessage = ex.getMessage();
            }
        } finally {
            urlConnection.disconnect();
            if(log != null)
                log.stop();
            // Runs in every case, so if reading the body failed, content is null rather than the
            // empty default.
            if (result != null)
                result.content = content;
        }
    }

    public void fetchUrl(FetchResult result, String url) throws IOException {
        if (url == null || url.length() < 8)
            return;


        fetchUrl(result, new URL(url));
    }


    public synchronized boolean downloadFile(String urlAddress, File targetFile, boolean tryUseCache) {
        boolean success = false;
        if (urlAddress == null || targetFile == null)
            return false;
        InputStream in = null;
        OutputStream out = null;
        try {
            URL url = new URL(urlAddress);
            URLConnection con = url.openConnection();
            con.setUseCaches(tryUseCache);
            con.connect();
            // download the file
            in = con.getInputStream();

            byte[] buffer = getBuffer();
            int len = 0;

            out = new FileOutputStream(targetFile);
            // read() returns -1 at end of stream; success is set only after the whole body is
            // copied.
            while ((len = in.read(buffer, 0, buffer.length)) >= 0) {
                out.write(buffer, 0, len);

            }

            success = true;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // Every Throwable is printed and swallowed, so callers learn of failure only from the
            // false return.
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Closing happens after the catch blocks, so both streams are closed whether or not the
        // copy succeeded.
        if (in != null)
            try {
                in.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }

        if (out != null)
            try {
                out.flush();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        return success;
    }


    public String readStream(InputStream in) throws IOException {

        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder out = new StringBuilder();
        String line;
        // readLine() drops line terminators, so the lines are joined with no separator between
        // them.
        while ((line = reader.readLine()) != null) {
            out.append(line);
        }
        return out.toString();
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null and thus false; otherwise it must be both available and
        // connected. The call needs the ACCESS_NETWORK_STATE permission.
        if (connectivityManager.getActiveNetworkInfo() != null
                && connectivityManager.getActiveNetworkInfo().isAvailable()
                && connectivityManager.getActiveNetworkInfo().isConnected()) {
            return true;
        } else {
            return false;
        }
    }
}
