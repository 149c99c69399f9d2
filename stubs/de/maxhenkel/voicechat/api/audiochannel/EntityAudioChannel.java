// Stand-in for Simple Voice Chat's audio channel that follows an entity.
package de.maxhenkel.voicechat.api.audiochannel;

public interface EntityAudioChannel extends AudioChannel {
}
