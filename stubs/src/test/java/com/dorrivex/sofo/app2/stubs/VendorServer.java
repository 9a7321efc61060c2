/*
 * Stand-in for the vendor's API server (apis.php): HTTP on 127.0.0.1 serving the files of a folder.
 * getStartingUpPic answers the URL of the folder's picture, getBin the newest V<x.y>.bin file in it.
 */
package com.dorrivex.sofo.app2.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class VendorServer {
    private static final Pattern PICTURE = Pattern.compile("(?i).+\\.(png|jpe?g|gif|webp|bmp)");
    private static final Pattern BIN = Pattern.compile("V(\\d+\\.\\d+)\\.bin");

    private final File folder;
    private HttpServer server;
    private String base;

    public VendorServer(File folder) {
        this.folder = folder.getAbsoluteFile();
    }

    /** Starts on a free port; returns the base URL, to be the sofo.server setting. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        return base;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/apis.php/Index/getStartingUpPic"))
                json(exchange, startingUpPic());
            else if (path.equals("/apis.php/Index/getBin"))
                json(exchange, bin());
            else
                file(exchange, new File(folder, path.substring(1)));
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            exchange.close();
        }
    }

    private JSONObject startingUpPic() throws JSONException {
        String[] names = folder.list((dir, name) -> PICTURE.matcher(name).matches());
        if (names == null || names.length == 0)
            return new JSONObject().put("result", "404").put("msg", "no start-up picture");
        Arrays.sort(names);
        JSONObject data = new JSONObject().put("2160*3840", base + "/" + names[0]);
        return new JSONObject().put("result", "200").put("content", new JSONObject().put("data", data));
    }

    private JSONObject bin() throws JSONException {
        String newest = null;
        double newestVersion = 0;
        String[] names = folder.list();
        for (String name : names == null ? new String[0] : names) {
            Matcher m = BIN.matcher(name);
            if (m.matches() && (newest == null || Double.parseDouble(m.group(1)) > newestVersion)) {
                newest = name;
                newestVersion = Double.parseDouble(m.group(1));
            }
        }
        if (newest == null)
            return new JSONObject().put("status", 0).put("errorCode", "404").put("errorMsg", "no firmware file");
        JSONObject data = new JSONObject().put("version", newest.substring(0, newest.length() - 4))
                .put("link", base + "/" + newest);
        return new JSONObject().put("status", 1).put("data", data);
    }

    private void json(HttpExchange exchange, JSONObject answer) throws IOException {
        send(exchange, 200, "application/json; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile() || !folder.equals(file.getParentFile()))
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        else
            send(exchange, 200, URLConnection.guessContentTypeFromName(file.getName()), Files.readAllBytes(file.toPath()));
    }

    private void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
