// Stand-in for Simple Voice Chat's audio channel.
package de.maxhenkel.voicechat.api.audiochannel;

public interface AudioChannel {
}
