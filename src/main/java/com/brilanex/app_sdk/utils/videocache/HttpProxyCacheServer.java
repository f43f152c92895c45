/*
 * Caches remote media in the video-cache folder of the app cache and names each file by the MD5
 * hex of its URL. getProxyUrl returns a file URI once the media is stored, and otherwise a
 * loopback address with the URL encoded in its path. A daemon thread accepts connections on that
 * port and runs serve on a new thread for each connection. serve downloads into a .download file,
 * renames it into place and streams the file back. Downloads run under the server's lock, so a
 * second request for the same URL waits and then checks for the renamed file before fetching.
 */
package com.brilanex.app_sdk.utils.videocache;

import android.net.Uri;

import com.brilanex.app_sdk.data.GlobalData;
import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.app_sdk.model.WebHelper;
import com.brilanex.app_sdk.utils.FileTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;

/**
 * A local caching proxy for media URLs. getProxyUrl gives the cached file's URI when the media is
 * already cached, otherwise an address on this proxy that downloads it into the cache once and
 * serves it from there.
 */
public class HttpProxyCacheServer {
    private static final String TAG = "HttpProxyCacheServer";
    private static HttpProxyCacheServer instance;
    private final File cacheDir;
    private final ServerSocket serverSocket;

    /**
     * Synchronized so concurrent first calls share one server. A startup failure is rethrown
     * unchecked, and the next call tries again because instance stays null.
     */
    public static synchronized HttpProxyCacheServer getInstance() {
        if (instance == null) {
            try {
                instance = new HttpProxyCacheServer(new File(GlobalData.getInstance().getContext().getCacheDir(), "video-cache"));
            } catch (Exception e) {
                throw new IllegalStateException("Media cache proxy failed to start", e);
            }
        }
        return instance;
    }

    private HttpProxyCacheServer(File cacheDir) throws Exception {
        this.cacheDir = cacheDir;
        cacheDir.mkdirs();
        serverSocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        Thread acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        final Socket socket = serverSocket.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        }).start();
                    } catch (Exception e) {
                        Log.error(TAG, "accept failed", e);
                    }
                }
            }
        }, TAG);
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public String getProxyUrl(String url) {
        File cached = getCacheFile(url);
        if (cached.exists()) {
            return Uri.fromFile(cached).toString();
        }
        try {
            // The whole URL becomes one percent-encoded path segment, which serve decodes back; if
            // encoding throws, the original URL is returned.
            return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/" + URLEncoder.encode(url, "UTF-8");
        } catch (Exception e) {
            return url;
        }
    }

    public boolean existInCache(String url) {
        return getCacheFile(url).exists();
    }

    private File getCacheFile(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            // Signum 1 reads the digest as unsigned and %032x keeps leading zeros, giving exactly
            // 32 hex digits.
            return new File(cacheDir, String.format("%032x", new BigInteger(1, digest)));
        } catch (Exception e) {
            return new File(cacheDir, String.valueOf(url.hashCode()));
        }
    }

    /**
     * Answers "GET /<encoded url>" from the cache, downloading into it first when needed.
     */
    private void serve(Socket socket) {
        try (Socket s = socket; OutputStream out = s.getOutputStream()) {
            String requestLine = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
            // Takes the second token of a line like GET /<encoded url> HTTP/1.1, drops the leading
            // slash and decodes it; the rest of the request is not read.
            String url = URLDecoder.decode(requestLine.split(" ")[1].substring(1), "UTF-8");
            File cached = getCacheFile(url);
            synchronized (this) {
                // The cache file appears only by rename after a successful download, so exists()
                // checks elsewhere don't see a partly written file.
                File partial = new File(cacheDir, cached.getName() + ".download");
                if (!cached.exists() && WebHelper.getInstance().downloadFile(url, partial, false)) {
                    partial.renameTo(cached);
                }
            }
            if (!cached.exists()) {
                out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
                return;
            }
            out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + cached.length() + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
            try (InputStream in = new FileInputStream(cached)) {
                FileTools.copy(in, out);
            }
        } catch (Exception e) {
            Log.error(TAG, "serve failed", e);
        }
    }
}
