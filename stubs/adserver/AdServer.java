// A stand-in of the ad server, which can't be had here; only the tests start it.
// It answers <base>/interstitial, /video, /panel and /playable with the VAST document of that name
// from its folder, with "{server}" replaced by its own address, answers a VAST with no Ad where
// the folder has none, and serves the folder's other files as the ads' media.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class AdServer {
    private static final String BASE = "/v3/load/";

    private final File folder;
    private final HttpServer server;
    // the query of the last ad request, as the loader sent it
    public volatile String last_query;

    public AdServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL for AdLoader.setVastUrl. */
    public String getVastUrl() {
        return address() + BASE;
    }

    public void stop() {
        server.stop(0);
    }

    private String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        if (path.startsWith(BASE)) {
            last_query = exchange.getRequestURI().getRawQuery();
            File document = new File(folder, path.substring(BASE.length()) + ".xml");
            String vast = document.isFile()
                    ? new String(Files.readAllBytes(document.toPath()), StandardCharsets.UTF_8).replace("{server}", address())
                    : "<VAST version=\"3.0\"/>";
            body = vast.getBytes(StandardCharsets.UTF_8);
        } else {
            File media = new File(folder, path.substring(1));
            if (!media.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            body = Files.readAllBytes(media.toPath());
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
