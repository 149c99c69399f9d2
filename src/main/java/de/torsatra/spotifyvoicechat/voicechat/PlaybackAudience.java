/*
 * Decides who hears client playback. label names the choice in status messages. localMonitoring
 * decides whether a local monitor plays the track. outgoingVoiceChat decides whether voice chat
 * gets the real frames or silence.
 */
package de.torsatra.spotifyvoicechat.voicechat;

public enum PlaybackAudience {
    SELF_ONLY("Self only", true, false),
    EVERYONE("Everyone", true, true),
    OTHERS_ONLY("Others only", false, true);

    private final String label;
    private final boolean localMonitoring;
    private final boolean outgoingVoiceChat;

    PlaybackAudience(String label, boolean localMonitoring, boolean outgoingVoiceChat) {
        this.label = label;
        this.localMonitoring = localMonitoring;
        this.outgoingVoiceChat = outgoingVoiceChat;
    }

    public String label() {
        return this.label;
    }

    public boolean localMonitoring() {
        return this.localMonitoring;
    }

    public boolean outgoingVoiceChat() {
        return this.outgoingVoiceChat;
    }

    /**
     * Cycles in declaration order and wraps around: SELF_ONLY, then EVERYONE, then OTHERS_ONLY,
     * then back to SELF_ONLY, since (2 + 1) % 3 = 0.
     */
    public PlaybackAudience next() {
        PlaybackAudience[] values = values();
        return values[(this.ordinal() + 1) % values.length];
    }
}
