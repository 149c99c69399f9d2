// Stand-in for Simple Voice Chat's Opus encoder; the stand-in audio player keeps PCM and encodes nothing.
package de.maxhenkel.voicechat.api.opus;

public interface OpusEncoder {
}
