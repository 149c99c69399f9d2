package de.torsatra.spotifyvoicechat.audio;

/**
 * Carries a resolved track's source input, lookup query, display title and spotifyBased flag from
 * the resolver to the downloader.
 */
public record ResolvedTrack(
        String sourceInput,
        String lookupQuery,
        String displayTitle,
        boolean spotifyBased
) {
}
