/*
 * Checks three things: SoundManager's switches and volumes outlive the instance, a channel that is
 * off produces no audio writes, music or vibration, and music pause, resume and the settings
 * switch keep the chosen track. AudioTrack writes are counted through Robolectric's
 * ShadowAudioTrack listener, and vibration is read from the shadow vibrator.
 */
package com.game.woodscrew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class SoundManagerTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void settingsAreKeptAcrossRestart() {
        SoundManager s = new SoundManager(ctx);
        s.setSfxEnabled(false);
        s.setMusicEnabled(false);
        s.setVibrationEnabled(false);
        s.setSfxVolume(0.25f);
        s.setMusicVolume(0.4f);

        // A second SoundManager on the same context must read back every value the first one set.
        SoundManager again = new SoundManager(ctx);
        assertFalse(again.isSfxEnabled());
        assertFalse(again.isMusicEnabled());
        assertFalse(again.getVibrationEnabled());
        assertEquals(0.25f, again.getSfxVolume(), 0f);
        assertEquals(0.4f, again.getMusicVolume(), 0f);
    }

    @Test
    public void disabledChannelsPlayNothing() {
        // The count is a one-element array so that the listener lambda can change it.
        int[] writes = {0};
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> writes[0]++);
        Vibrator vib = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        SoundManager s = new SoundManager(ctx);
        s.setSfxEnabled(false);
        s.setMusicEnabled(false);
        s.setVibrationEnabled(false);

        s.playCoin();
        s.playSnap(1);
        s.startMusic(0);
        s.haptic(30L, 50L, 30L);
        // There are no writes at all, so neither the effects nor the music reached an AudioTrack.
        assertEquals(0, writes[0]);
        assertFalse(s.isMusicPlaying());
        assertFalse(shadowOf(vib).isVibrating());

        // the same calls with the channels on do sound and vibrate
        s.setSfxEnabled(true);
        s.playCoin();
        // Once effects are on, one coin sound makes exactly one write.
        assertEquals(1, writes[0]);
        s.setVibrationEnabled(true);
        s.haptic(30L, 50L, 30L);
        assertTrue(shadowOf(vib).isVibrating());
    }

    @Test
    public void startedTrackPausesAndResumes() {
        SoundManager s = new SoundManager(ctx);
        s.resumeMusic(); // splash: nothing started yet
        // -1 means that no track has been started.
        assertEquals(-1, s.getTrack());
        assertFalse(s.isMusicPlaying());

        s.startMusic(5);
        assertTrue(s.isMusicPlaying());
        s.pauseMusic();
        assertFalse(s.isMusicPlaying());
        s.resumeMusic();
        assertTrue(s.isMusicPlaying());

        // music off in the settings stops the track; on again resumes it
        s.setMusicEnabled(false);
        assertFalse(s.isMusicPlaying());
        s.setMusicEnabled(true);
        assertTrue(s.isMusicPlaying());
        // With music on again, the track is still 5.
        assertEquals(5, s.getTrack());
    }
}
