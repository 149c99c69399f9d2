/*
 * Turns pasted text into a ResolvedTrack. YouTube links pass through unchanged with the last
 * argument false. A Spotify track link is rebuilt from its ID and sent to the oEmbed endpoint, and
 * the returned title becomes both the second and third arguments, with the last argument true.
 * Text that fits neither form throws IllegalArgumentException. Network, interrupt, HTTP-status and
 * missing-title failures throw IllegalStateException with a message that is shown to the player.
 */
package de.torsatra.spotifyvoicechat.audio;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a pasted link into a track: a Spotify track link is looked up without sign-in through
 * Spotify's oEmbed endpoint, whose title becomes the search text; a YouTube link is fetched as it is.
 */
public final class SpotifyTrackResolver {
    /**
     * Points the look-up at another Spotify web address, for example a stand-in on this machine.
     */
    public static final String BASE_URL_PROPERTY = "spotifyvoicechat.spotifyBaseUrl";

    /**
     * Group 1 holds the track ID. The optional query, such as a share link's "?si=...", is allowed
     * in the match but dropped later. Because resolve uses matches(), the whole trimmed string
     * must fit, so album links or extra words are refused.
     */
    private static final Pattern SPOTIFY_TRACK = Pattern.compile("https?://open\\.spotify\\.com/track/([A-Za-z0-9]+)(\\?\\S*)?");
    private static final Pattern YOUTUBE_LINK = Pattern.compile("https?://((www\\.|m\\.)?youtube\\.com/watch\\?\\S*v=|youtu\\.be/)[\\w-]+\\S*");

    /**
     * One client serves every look-up. Redirect.NORMAL follows redirects except from HTTPS to
     * HTTP.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    public ResolvedTrack resolve(String input) {
        // Null becomes an empty string, which matches neither pattern and so ends in the
        // IllegalArgumentException. The untrimmed input is still passed on as the first argument.
        String link = input == null ? "" : input.trim();
        if (YOUTUBE_LINK.matcher(link).matches()) {
            return new ResolvedTrack(input, link, link, false);
        }

        Matcher spotifyTrack = SPOTIFY_TRACK.matcher(link);
        if (!spotifyTrack.matches()) {
            throw new IllegalArgumentException("Paste a Spotify track link or a YouTube link");
        }
        String title = this.lookUpTitle("https://open.spotify.com/track/" + spotifyTrack.group(1));
        return new ResolvedTrack(input, title, title, true);
    }

    private String lookUpTitle(String trackUrl) {
        // The system property redirects the look-up to another base address. Otherwise the public
        // Spotify site is used.
        String baseUrl = System.getProperty(BASE_URL_PROPERTY, "https://open.spotify.com");
        // The track URL is URL-encoded because it travels as the value of the url query parameter.
        HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + "/oembed?url=" + URLEncoder.encode(trackUrl, StandardCharsets.UTF_8)))
                .timeout(Duration.ofSeconds(15))
                .build();
        HttpResponse<String> response;
        try {
            response = this.httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (IOException exception) {
            throw new IllegalStateException("Could not reach Spotify to look up the track");
        } catch (InterruptedException exception) {
            // Restores the interrupt flag before turning the interrupt into an unchecked failure.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Spotify look-up was interrupted");
        }

        // Any status other than 200 fails and carries the code. For example, an unknown track
        // gives "(HTTP 404)".
        if (response.statusCode() != 200) {
            throw new IllegalStateException("Could not look up the Spotify track (HTTP " + response.statusCode() + ")");
        }
        // A missing "title" key gives null. A body that is not a JSON object makes Gson's
        // getAsJsonObject throw before this check.
        JsonElement title = JsonParser.parseString(response.body()).getAsJsonObject().get("title");
        if (title == null || title.getAsString().isBlank()) {
            throw new IllegalStateException("Spotify gave no title for this track");
        }
        return title.getAsString();
    }
}
