/*
 * Hooks the mod into Simple Voice Chat. Once the voice chat server starts, its server API is saved
 * for ServerPlaybackManager to read. Each client sound merge event pulls one frame from
 * ClientAudioBridge and merges it when there is one.
 */
package de.torsatra.spotifyvoicechat.voicechat;

import de.torsatra.spotifyvoicechat.SpotifyVoiceChatMod;
import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MergeClientSoundEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;

public class SpotifyVoiceChatPlugin implements VoicechatPlugin {
    /**
     * Volatile because the started event writes it and the server playback path reads it through
     * getServerApi. It is null until that event fires.
     */
    private static volatile VoicechatServerApi serverApi;

    public static VoicechatServerApi getServerApi() {
        return serverApi;
    }

    @Override
    public String getPluginId() {
        return "spotifyvoicechat";
    }

    @Override
    public void initialize(VoicechatApi api) {
        SpotifyVoiceChatMod.LOGGER.info("Simple Voice Chat plugin initialized");
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        registration.registerEvent(VoicechatServerStartedEvent.class, event -> serverApi = event.getVoicechat());
        // A null frame means nothing is playing or the track just ended, so nothing is merged.
        registration.registerEvent(MergeClientSoundEvent.class, event -> {
            short[] frame = ClientAudioBridge.getInstance().pollFrameForMerge();
            if (frame != null) {
                event.mergeAudio(frame);
            }
        });
    }
}
