// Stand-in for the update server: an HTTP server on this machine (the JDK's) that serves a
// release folder. The check URL answers the Rom JSON of the one zip the folder holds (its name
// less ".zip" is the build), or no content when it holds none; any other path serves the file of
// that name from the folder.
package stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class UpdateServer implements AutoCloseable {
    private final File folder;
    private final URI checkUrl;
    private final HttpServer server;

    /** Serves folder at the host and port of checkUrl (port 80 when it names none). */
    public UpdateServer(File folder, String checkUrl) throws IOException {
        this.folder = folder;
        this.checkUrl = URI.create(checkUrl);
        int port = this.checkUrl.getPort() < 0 ? 80 : this.checkUrl.getPort();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        if (path.equals(checkUrl.getPath())) {
            File[] zips = folder.listFiles((dir, name) -> name.endsWith(".zip"));
            if (zips == null || zips.length == 0) {
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
                return;
            }
            Map<String, Object> rom = new LinkedHashMap<>();
            rom.put("build", zips[0].getName().replaceAll("\\.zip$", ""));
            rom.put("path", checkUrl.resolve("/" + zips[0].getName()).toString());
            rom.put("md5", DigestUtils.md5Hex(FileUtils.readFileToByteArray(zips[0])));
            rom.put("forceUpdate", false);
            rom.put("wipeData", false);
            body = new Gson().toJson(rom).getBytes(StandardCharsets.UTF_8);
        } else {
            File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            body = FileUtils.readFileToByteArray(file);
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
