/*
 * Builds the in-game music player panel: a link field, Play, Pause/Resume, Stop, ±5 s seek, an
 * output-audience button and a volume slider on a 340×235 panel centred in the window. Every
 * control calls a static method on SpotifyVoiceChatClientMod. Each render reads the latest status
 * from PlaybackStatusStore. It relabels the pause button, enables it only while a track is playing
 * or paused, and draws the title, the message and a progress bar.
 */
package de.torsatra.spotifyvoicechat.client;

import de.torsatra.spotifyvoicechat.network.s2c.PlaybackStatusPayload;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class MusicPlayerScreen extends class_437 {
    private class_342 linkField;
    private VolumeSlider volumeSlider;
    private class_4185 audienceButton;
    private class_4185 pauseResumeButton;

    public MusicPlayerScreen() {
        super(class_2561.method_43470("Voice Chat Music Player"));
    }

    @Override
    protected void method_25426() {
        // This panel size and centring must stay in step with the copy in method_25394, which
        // draws the panel behind these widgets.
        int panelWidth = 340;
        int panelHeight = 235;
        int left = (this.field_22789 - panelWidth) / 2;
        int top = (this.field_22790 - panelHeight) / 2;

        linkField = new class_342(this.field_22793, left + 20, top + 38, panelWidth - 40, 20, class_2561.method_43470("Spotify / YouTube"));
        linkField.method_1880(2048);
        linkField.method_47404(class_2561.method_43470("Paste a Spotify or YouTube link"));
        this.method_37063(linkField);
        this.method_48265(linkField);

        // Play reads the field text and the slider volume at click time. volumeSlider is assigned
        // further down, which works because the lambda runs only on a click.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Play / Switch"), button -> SpotifyVoiceChatClientMod.startPlayback(linkField.method_1882(), (float) volumeSlider.getVolume()))
                .method_46434(left + 20, top + 75, 96, 24)
                .method_46431());

        // The action is chosen from the latest stored status, not from the button's current label.
        pauseResumeButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("Pause"), button -> {
            PlaybackStatusPayload status = PlaybackStatusStore.getInstance().current();
            if (status.paused()) {
                SpotifyVoiceChatClientMod.resumePlayback();
            } else {
                SpotifyVoiceChatClientMod.pausePlayback();
            }
        }).method_46434(left + 122, top + 75, 96, 24).method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Stop"), button -> SpotifyVoiceChatClientMod.stopPlayback())
                .method_46434(left + 224, top + 75, 96, 24)
                .method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("-5s"), button -> SpotifyVoiceChatClientMod.seekSeconds(-5))
                .method_46434(left + 20, top + 105, 145, 24)
                .method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("+5s"), button -> SpotifyVoiceChatClientMod.seekSeconds(5))
                .method_46434(left + 175, top + 105, 145, 24)
                .method_46431());

        audienceButton = this.method_37063(class_4185.method_46430(audienceLabel(), button -> SpotifyVoiceChatClientMod.cyclePlaybackAudience())
                .method_46434(left + 20, top + 140, panelWidth - 40, 20)
                .method_46431());

        // The slider's initial position is 0.5, which maps to volume 1.0.
        volumeSlider = this.method_37063(new VolumeSlider(left + 20, top + 170, panelWidth - 40, 20));
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        int panelWidth = 340;
        int panelHeight = 235;
        int left = (this.field_22789 - panelWidth) / 2;
        int top = (this.field_22790 - panelHeight) / 2;

        // The panel is drawn as a gradient background with a 1-pixel border made of four filled
        // rectangles.
        context.method_25296(left, top, left + panelWidth, top + panelHeight, 0xF01B2230, 0xF010131C);
        context.method_25294(left - 1, top - 1, left + panelWidth + 1, top, 0xFF8AC7FF);
        context.method_25294(left - 1, top + panelHeight, left + panelWidth + 1, top + panelHeight + 1, 0xFF8AC7FF);
        context.method_25294(left - 1, top, left, top + panelHeight, 0xFF8AC7FF);
        context.method_25294(left + panelWidth, top, left + panelWidth + 1, top + panelHeight, 0xFF8AC7FF);

        context.method_27535(this.field_22793, this.field_22785, left + 20, top + 16, 0xFFFFFFFF);
        context.method_27535(this.field_22793,
                class_2561.method_43470("Choose who hears the track: yourself, everyone, or other players."),
                left + 20,
                top + 200,
                0xFF9CB7D7);

        PlaybackStatusPayload status = PlaybackStatusStore.getInstance().current();
        pauseResumeButton.method_25355(class_2561.method_43470(status.paused() ? "Resume" : "Pause"));
        // The pause button is clickable only while a track is playing or paused.
        pauseResumeButton.field_22763 = status.playing() || status.paused();
        audienceButton.method_25355(audienceLabel());

        class_2561 statusText = class_2561.method_43470(status.message())
                .method_27692(status.error() ? class_124.field_1061 : class_124.field_1075);
        context.method_27535(this.field_22793, class_2561.method_43470(status.songTitle().isBlank() ? "No song active" : status.songTitle()), left + 20, top + 215, 0xFFFFFFFF);
        context.method_27535(this.field_22793, statusText, left + 20, top + 227, 0xFFFFFFFF);

        int progressLeft = left + 20;
        int progressTop = top + 60;
        int progressWidth = panelWidth - 40;
        context.method_25294(progressLeft, progressTop, progressLeft + progressWidth, progressTop + 6, 0xFF263548);
        // The fill width is progressWidth × progress; for example, 300 × 0.5 gives 150 px. The
        // fill turns red when the status is an error.
        context.method_25294(progressLeft, progressTop, progressLeft + Math.round(progressWidth * status.progress()), progressTop + 6, status.error() ? 0xFFE45454 : 0xFF66D9A3);

        linkField.method_25394(context, mouseX, mouseY, delta);

        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    private class_2561 audienceLabel() {
        return class_2561.method_43470("Output: " + SpotifyVoiceChatClientMod.getPlaybackAudience().label());
    }

    @Environment(EnvType.CLIENT)
    private static class VolumeSlider extends class_357 {
        private double volume = 1.0;

        /**
         * Calling method_25346 in the constructor brings volume and the label in line with the
         * starting position 0.5, which gives "Volume: 100%".
         */
        protected VolumeSlider(int x, int y, int width, int height) {
            super(x, y, width, height, class_2561.method_43470("Volume: 100%"), 0.5);
            this.method_25346();
        }

        // Slider position 0..1 maps to a volume of 0..2
        @Override
        protected void method_25346() {
            // Example: a position of 0.75 gives 1.5, shown as "Volume: 150%".
            volume = this.field_22753 * 2.0;
            this.method_25355(class_2561.method_43470("Volume: " + Math.round(volume * 100.0) + "%"));
        }

        @Override
        protected void method_25344() {
            // Called when the slider value changes, updating live playback volume.
            SpotifyVoiceChatClientMod.setVolume((float) volume);
        }

        /**
         * Returns the last value computed by method_25346; the Play button reads it.
         */
        public double getVolume() {
            return volume;
        }
    }
}
