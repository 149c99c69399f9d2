/*
 * Holds the single latest playback status that the player screen shows. A new status from the
 * audio bridge or a locally built one replaces it wholesale. It starts as "Idle" with no title and
 * zero progress.
 */
package de.torsatra.spotifyvoicechat.client;

import de.torsatra.spotifyvoicechat.network.s2c.PlaybackStatusPayload;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class PlaybackStatusStore {
    private static final PlaybackStatusStore INSTANCE = new PlaybackStatusStore();

    private PlaybackStatusPayload current = new PlaybackStatusPayload("", "Idle", 0.0F, false, false, false);

    private PlaybackStatusStore() {
    }

    public static PlaybackStatusStore getInstance() {
        return INSTANCE;
    }

    public PlaybackStatusPayload current() {
        return current;
    }

    /**
     * The whole record is swapped at once, so a reader always sees one consistent set of fields.
     */
    public void update(PlaybackStatusPayload payload) {
        this.current = payload;
    }

    public void setLocalStatus(String songTitle, String message, float progress, boolean playing, boolean paused, boolean error) {
        this.current = new PlaybackStatusPayload(songTitle, message, progress, playing, paused, error);
    }
}
