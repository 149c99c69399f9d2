/*
 * Holds the two channel keys, built from the "spotifyvoicechat" namespace, that the control and
 * status payload records use as their IDs.
 */
package de.torsatra.spotifyvoicechat.network;

import net.minecraft.class_2960;

public final class ModPayloads {
    public static final class_2960 MUSIC_CONTROL = class_2960.method_60655("spotifyvoicechat", "music_control");
    public static final class_2960 PLAYBACK_STATUS = class_2960.method_60655("spotifyvoicechat", "playback_status");

    private ModPayloads() {
    }

    public static void bootstrap() {
    }
}
