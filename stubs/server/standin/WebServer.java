package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the reader library's web server, on a loopback port of this machine. It serves
 * the phone device list (from a JSON file), keeps the first-connection and auto-configuration
 * reports it receives, answers region names for the admin password it was started with (401
 * otherwise), and offers firmware updates and their files. Point the app at it with
 * UgiServer.getSingleton().setServerUrlBase(server.getUrl()).
 */
public class WebServer {
    private final HttpServer server;
    private final String adminPassword;
    private final Path deviceListFile;
    private final List<String> regions = new ArrayList<String>();
    private final List<String> testingRegions = new ArrayList<String>();
    private final List<Map<String, Object>> updates = new ArrayList<Map<String, Object>>();
    private final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
    private String requiredFirmwareVersion;
    private final List<String> firstConnectionReports = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> autoConfigReports = Collections.synchronizedList(new ArrayList<String>());

    public WebServer(String adminPassword, Path deviceListFile) throws IOException {
        this.adminPassword = adminPassword;
        this.deviceListFile = deviceListFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/firmware/devices", ex -> reply(ex, 200, Files.readAllBytes(deviceListFile)));
        server.createContext("/firmware/deviceFirstConnection", ex -> keepReport(ex, firstConnectionReports));
        server.createContext("/firmware/deviceAutoConfig", ex -> keepReport(ex, autoConfigReports));
        server.createContext("/firmware/regions", this::regions);
        server.createContext("/firmware/updates", this::updates);
        server.createContext("/firmware/files/", this::file);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The region names answered for the admin password; testing regions only when asked for. */
    public void setRegions(List<String> names, List<String> testingNames) {
        regions.clear();
        regions.addAll(names);
        testingRegions.clear();
        testingRegions.addAll(testingNames);
    }

    /** Offers a firmware update: its file (served under its name) and what the list says of it. */
    public void addFirmwareUpdate(String name, String version, int protocol, String notes, List<Integer> readerSerialNumbers, byte[] content) {
        final Map<String, Object> update = new LinkedHashMap<String, Object>();
        update.put("name", name);
        update.put("version", version);
        update.put("protocol", protocol);
        update.put("notes", notes);
        update.put("readerSerialNumbers", readerSerialNumbers);
        updates.add(update);
        files.put(name, content);
    }

    /** The firmware version the update list requires (see the app's UgiFirmwareUpdateInfo), or null. */
    public void setRequiredFirmwareVersion(String version) {
        requiredFirmwareVersion = version;
    }

    public List<String> getFirstConnectionReports() {
        return new ArrayList<String>(firstConnectionReports);
    }

    public List<String> getAutoConfigReports() {
        return new ArrayList<String>(autoConfigReports);
    }

    private void keepReport(HttpExchange ex, List<String> reports) throws IOException {
        reports.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        reply(ex, 200, "\"ok\"".getBytes(StandardCharsets.UTF_8));
    }

    private void regions(HttpExchange ex) throws IOException {
        final JsonObject request = new Gson().fromJson(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
        if (request == null || !request.has("password") || !adminPassword.equals(request.get("password").getAsString())) {
            reply(ex, 401, json(Collections.singletonMap("error", "wrong password")));
            return;
        }
        final List<String> names = new ArrayList<String>(regions);
        if (request.has("includeTestingRegions") && request.get("includeTestingRegions").getAsBoolean()) {
            names.addAll(testingRegions);
        }
        reply(ex, 200, json(Collections.singletonMap("regions", names)));
    }

    private void updates(HttpExchange ex) throws IOException {
        final Map<String, Object> list = new LinkedHashMap<String, Object>();
        list.put("updates", updates);
        list.put("requiredFirmwareVersion", requiredFirmwareVersion);
        reply(ex, 200, json(list));
    }

    private void file(HttpExchange ex) throws IOException {
        final byte[] content = files.get(ex.getRequestURI().getPath().substring("/firmware/files/".length()));
        if (content == null) {
            reply(ex, 404, json(Collections.singletonMap("error", "no such file")));
        }
        else {
            reply(ex, 200, content);
        }
    }

    private static byte[] json(Object o) {
        return new Gson().toJson(o).getBytes(StandardCharsets.UTF_8);
    }

    /** Always with an exact Content-Length, which the app's downloads check. */
    private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
