package de.torsatra.spotifyvoicechat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.torsatra.spotifyvoicechat.audio.ResolvedTrack;
import de.torsatra.spotifyvoicechat.audio.SpotifyTrackResolver;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SpotifyTrackResolverTest {
    private final SpotifyTrackResolver resolver = new SpotifyTrackResolver();

    @BeforeAll
    static void startHosts() {
        TestHosts.start();
    }

    @Test
    void aSpotifyLinkResolvesToItsTitleAndAYouTubeLinkPassesThrough() {
        // The share query is allowed by the pattern. The input is kept exactly as typed in the
        // first argument.
        String shared = TestHosts.SPOTIFY_LINK + "?si=3f9a";
        assertEquals(new ResolvedTrack(shared, "Harbor Lights", "Harbor Lights", true), this.resolver.resolve(shared));
        String youtube = TestHosts.YOUTUBE_LINK;
        assertEquals(new ResolvedTrack(youtube, youtube, youtube, false), this.resolver.resolve(youtube));
    }

    @Test
    void unsupportedLinksAndUnknownTracksFailWithTheirMessage() {
        assertEquals("Paste a Spotify track link or a YouTube link", assertThrows(IllegalArgumentException.class,
                () -> this.resolver.resolve("https://open.spotify.com/album/1qWcE7uVhN3mKsD9aXtB4f")).getMessage());
        assertEquals("Could not look up the Spotify track (HTTP 404)", assertThrows(IllegalStateException.class,
                () -> this.resolver.resolve("https://open.spotify.com/track/0000000000000000000000")).getMessage());
    }
}
