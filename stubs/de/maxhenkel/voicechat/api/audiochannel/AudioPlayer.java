// Stand-in for Simple Voice Chat's audio player.
package de.maxhenkel.voicechat.api.audiochannel;

public interface AudioPlayer {
    void startPlaying();

    void stopPlaying();

    void setOnStopped(Runnable onStopped);
}
