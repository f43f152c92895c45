package com.brilanex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.command.CommandFactoryFactory;
import org.apache.ftpserver.command.impl.USER;
import org.apache.ftpserver.impl.DefaultFtpRequest;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the SDK's servers (the real hosts are .example placeholders): one HTTP server on
 * 127.0.0.1 answers for every host, reached as http://127.0.0.1:PORT/<host>/<path> (the SDK's
 * "server_override" setting), and an anonymous FTP server on PORT + 1 stands for the device lab.
 * It answers from the data files in stubs/server/data and records the events and uploads it
 * receives.
 * <ul>
 * <li>content.example/&lt;token&gt;/appMarkers.json, .../marker&lt;id&gt;/markerContent.json: app
 * markers and one marker's content for the tokens in data/tokens.txt (the example app's, and the
 * default test-app token that the settings screen uses); an unknown token gets {"error":"Invalid Application Token"},
 * an unknown marker 404; .../images/&lt;name&gt;: the ads' images.</li>
 * <li>&lt;cms|static|cms-qa|cdn-qa|cms-dev&gt;.example/rest/api/v1/content/marker/&lt;id&gt;: the
 * marker's web ad page (data/webads/&lt;id&gt;.json), 404 when unknown.</li>
 * <li>static.example or cdn-qa.example /viewer/index.html: a plain viewer page that lists the ad
 * page's actions as http://action.brilanex/&lt;base64 action&gt; links.</li>
 * <li>events[-qa].example/v1/events-collection: POSTed events are recorded.</li>
 * <li>content.devicelab.example/DeviceConfig/&lt;file&gt;: device settings files (also on FTP).</li>
 * </ul>
 */
public class StandInServer {
    private final HttpServer http;
    private final FtpServer ftp;
    private final File ftpHome;
    public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public StandInServer() throws Exception {
        int port = freePortPair();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        ftpHome = Files.createTempDirectory("stand-in-ftp").toFile();
        for (String name : new String[]{"configVersions.json", "Default.xml", "Robolectric.xml", "Samsung_SM-G930F.xml"}) {
            Files.write(new File(ftpHome, name).toPath(), resource("DeviceConfig/" + name));
        }
        ftp = startFtp(port + 1);
        http.start();
    }

    /** The value of the SDK's "server_override" setting that points it here. */
    public String address() {
        return "127.0.0.1:" + http.getAddress().getPort();
    }

    /** Files uploaded by FTP, with their folder: "folder/name". */
    public List<String> uploads() {
        List<String> found = new ArrayList<>();
        for (File dir : ftpHome.listFiles(File::isDirectory)) {
            for (File file : dir.listFiles()) found.add(dir.getName() + "/" + file.getName());
        }
        return found;
    }

    public void stop() {
        http.stop(0);
        ftp.stop();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        String[] parts = path.substring(1).split("/");
        String host = parts[0];
        byte[] body = null;
        String type = "application/json";
        if (host.startsWith("events") && path.endsWith("/v1/events-collection")) {
            events.add(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            body = "{}".getBytes(StandardCharsets.UTF_8);
        } else if (host.equals("content.example") && parts.length >= 3) {
            if (!Arrays.asList(new String(resource("tokens.txt"), StandardCharsets.UTF_8).split("\\s+")).contains(parts[1])) {
                body = "{\"error\":\"Invalid Application Token\"}".getBytes(StandardCharsets.UTF_8);
            } else if (parts[2].equals("appMarkers.json")) {
                body = resource("content/appMarkers.json");
            } else if (parts[2].equals("images") && parts.length == 4) {
                body = resource("content/images/" + parts[3]);
                type = "image/png";
            } else if (parts[2].startsWith("marker")) {
                body = resource("content/markers/" + parts[2].substring("marker".length()) + ".json");
            }
        } else if (path.contains("/rest/api/v1/content/marker/")) {
            body = resource("webads/" + parts[parts.length - 1] + ".json");
        } else if (path.endsWith("/viewer/index.html")) {
            body = VIEWER_PAGE.getBytes(StandardCharsets.UTF_8);
            type = "text/html";
        } else if (host.equals("content.devicelab.example") && parts.length == 3 && parts[1].equals("DeviceConfig")) {
            body = resource("DeviceConfig/" + parts[2]);
        }
        if (body != null && type.equals("application/json")) {
            // the data's own links (images, media) point at this server, as a server's links point at itself
            body = new String(body, StandardCharsets.UTF_8).replaceAll("https://([a-z0-9.-]+\\.example)/", "http://" + address() + "/$1/")
                    .getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /** null when the data file does not exist */
    private static byte[] resource(String name) throws IOException {
        if (name.contains("..")) return null;
        try (InputStream in = StandInServer.class.getResourceAsStream("/stand-in/" + name)) {
            return in == null ? null : readAll(in);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private FtpServer startFtp(int port) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        // The device lab takes an empty user name as anonymous; Apache FtpServer would close the session.
        CommandFactoryFactory commands = new CommandFactoryFactory();
        commands.addCommand("USER", (session, context, request) -> new USER().execute(session, context,
                request.getArgument() == null || request.getArgument().isEmpty() ? new DefaultFtpRequest("USER anonymous") : request));
        factory.setCommandFactory(commands.createCommandFactory());
        BaseUser anonymous = new BaseUser();
        anonymous.setName("anonymous");
        anonymous.setHomeDirectory(ftpHome.getAbsolutePath());
        anonymous.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        factory.getUserManager().save(anonymous);
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }

    private static int freePortPair() throws IOException {
        for (int i = 0; i < 50; i++) {
            try (ServerSocket first = new ServerSocket(0); ServerSocket second = new ServerSocket(first.getLocalPort() + 1)) {
                return first.getLocalPort();
            } catch (IOException taken) {
                // try another pair
            }
        }
        throw new IOException("no free port pair");
    }

    private static final String VIEWER_PAGE = "<!DOCTYPE html><html><body><ul id=\"actions\"></ul><script>\n"
            + "var id = location.hash.replace(/^#\\//, '').split('?')[0];\n"
            + "var base = location.pathname.replace(/\\/[^\\/]*\\/viewer\\/index.html$/, '');\n"
            + "fetch(base + '/cms.example/rest/api/v1/content/marker/' + id).then(function (r) { return r.json(); })\n"
            + "  .then(function (page) { page.pages[0].actions.forEach(function (a) {\n"
            + "    var li = document.createElement('li'), link = document.createElement('a');\n"
            + "    link.href = 'http://action.brilanex/' + btoa(JSON.stringify(a)); link.textContent = a.actionType;\n"
            + "    li.appendChild(link); document.getElementById('actions').appendChild(li); }); });\n"
            + "</script></body></html>";
}
