// Stand-in for Simple Voice Chat's client event that lets plugins merge audio into a microphone frame.
package de.maxhenkel.voicechat.api.events;

public interface MergeClientSoundEvent {
    void mergeAudio(short[] audio);
}
