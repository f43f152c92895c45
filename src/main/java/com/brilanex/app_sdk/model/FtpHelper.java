/*
 * Wraps one Apache Commons Net FTPClient for a single server: the constructor fixes host, port,
 * credentials and timeout, and upload, download and changeDirectory each call connect(), which
 * opens the session lazily. The server's working directory, set by changeDirectory, is the shared
 * state that the names given to upload and download resolve against. Failures leave as the
 * original exception, thrown unchecked, while disconnect only logs.
 */
package com.brilanex.app_sdk.model;

import com.brilanex.app_sdk.loggers.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

import org.apache.commons.net.ftp.FTPClient;

public class FtpHelper {

    private String host;
    private int port;
    private FTPClient client;
    private String username;
    private String password;

    /**
     * Milliseconds; read only by the constructor, so later changes have no effect.
     */
    private int timeout = 1000 * 45; // 45 sec


    public FtpHelper(String host, String username, String password) {
        this(host, -1, username, password);


    }

    public FtpHelper(String host, int port, String username, String password) {
        this.host = host;
        this.port = port;
        this.username = username;
        // A null password becomes empty; a null username makes connect() skip login, and a port of
        // -1 makes it use the client's default FTP port.
        this.password = (password == null ? "" : password);


        client = new FTPClient();

        client.setDefaultTimeout(timeout);

    }

    public void connect() {
        try {

            if (!client.isConnected()) {
                if (port < 0)
                    client.connect(InetAddress.getByName(host));
                else
                    client.connect(InetAddress.getByName(host), port);
                client.enterLocalPassiveMode();
                client.setBufferSize(1024 * 1024);
                if (username != null)
                    client.login(username, password);
                // Binary mode is set after login so files are copied byte for byte, without
                // line-ending conversion.
                client.setFileType(FTPClient.BINARY_FILE_TYPE);

                String status = client.getStatus();
                Log.debug("FtpHelper", "FTP status:" + status);
            }
        } catch (IOException e) {
            throw rethrowUnchecked(e);

        }

    }

    public void upload(File file) {
        try {
            connect();
            // The file is stored under its bare name in the server's current working directory.
            InputStream inputStream = new FileInputStream(file);
            try {
                client.storeFile(file.getName(), inputStream);
            } finally {
                inputStream.close();
            }
        } catch (IOException e) {
            throw rethrowUnchecked(e);
        }
    }

    public void download(String remoteFile, File file) {

        Throwable error = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            if (file == null) {
                // With no local target, the remote path is reused as a path relative to this
                // process's working directory.
                file = new File(remoteFile);
            }
            connect();
            in = client.retrieveFileStream(remoteFile);
            byte[] buff = new byte[8192];

            out = new FileOutputStream(file);
            int len;
            while ((len = in.read(buff, 0, buff.length)) >= 0) {

                out.write(buff, 0, len);

            }
        } catch (Throwable e) {
            // The failure is kept and rethrown only after the cleanup below, so the streams are
            // closed before the exception leaves.
            error = e;
            Log.error("FtpHelper", "Error saveFileLocally", e);
        }
        if (in != null)
            try {
                in.close();
                // Reads the transfer's final reply, so the next command gets its own.
                client.completePendingCommand();
            } catch (Exception e2) {
                e2.printStackTrace();
            }

        if (out != null)
            try {
                out.flush();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        if (error != null)
            throw rethrowUnchecked(error);

    }

    public boolean changeDirectory(String path, boolean force) {
        connect();
        boolean ok = true;
        if (path.isEmpty())
            return true;
        try {
            if (ok)
                ok = client.changeWorkingDirectory(path);
            // With force set, a missing directory is created and then entered; false means either
            // step failed.
            if (!ok && force) {
                ok = client.makeDirectory(path);
                if (ok)
                    ok = client.changeWorkingDirectory(path);
            }
        } catch (IOException e) {
            throw rethrowUnchecked(e);
        }
        return ok;
    }

    public void disconnect() {
        try {
            // Errors are logged, not thrown; once disconnected, isConnected() is false, so a later
            // connect() opens a fresh session.
            client.disconnect();
        } catch (IOException e) {
            Log.error("FtpHelper", "Error: failed to disconnect FTPClient", e);
        }

    }

    // Rethrows the given throwable as it is, without wrapping checked exceptions.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast is erased, so nothing is checked at run time; callers infer T as
        // RuntimeException and write throw before the call so the compiler treats it as ending the
        // method.
        throw (T) thrown;
    }
}
