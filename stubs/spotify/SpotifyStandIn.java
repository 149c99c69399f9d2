// Stand-in for Spotify's web: answers the oEmbed look-up of a track link on loopback from a small
// catalogue (404 for any other track), and points the resolver at itself.
package spotify;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import de.torsatra.spotifyvoicechat.audio.SpotifyTrackResolver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Serves oEmbed look-ups on a loopback port the system picks, answering the three catalogued track
 * ids with a title and any other id with 404, then points the resolver's base-URL property at that
 * server.
 */
public final class SpotifyStandIn {
    public static final Map<String, String> CATALOGUE = Map.of(
            "5Zr8Bfq9nTvYw0JkR2xLpC", "Harbor Lights",
            "1qWcE7uVhN3mKsD9aXtB4f", "Paper Satellites",
            "7LyTg2oPbQ6rHzM8cVnE0w", "Slow Orbit");

    private SpotifyStandIn() {
    }

    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/oembed", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String trackId = query == null ? "" : query.replaceFirst("^.*/track/", "").replaceFirst("[^A-Za-z0-9].*$", "");
            String title = CATALOGUE.get(trackId);
            JsonObject answer = new JsonObject();
            answer.addProperty(title == null ? "error" : "title", title == null ? "not found" : title);
            byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(title == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty(SpotifyTrackResolver.BASE_URL_PROPERTY, "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort());
        return server;
    }
}
