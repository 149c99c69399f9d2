// Stand-in for Simple Voice Chat's server API.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.audiochannel.AudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.AudioPlayer;
import de.maxhenkel.voicechat.api.audiochannel.EntityAudioChannel;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;

import java.util.UUID;
import java.util.function.Supplier;

/**
 * Only four of the real server API's methods are declared here.
 */
public interface VoicechatServerApi extends VoicechatApi {
    EntityAudioChannel createEntityAudioChannel(UUID channelId, Entity entity);

    Entity fromEntity(Object entity);

    OpusEncoder createEncoder();

    AudioPlayer createAudioPlayer(AudioChannel channel, OpusEncoder encoder, Supplier<short[]> audioSupplier);
}
