/*
 * Builds every sound at run time: synth mixes ToneSpec lists into 16-bit mono PCM, and newTrack
 * wraps that PCM in a static AudioTrack. Effects go through sfx, which caches PCM per key and
 * rotates through a fixed pool of voices. Music is one looping track that loop builds from a Song.
 * startMusic and ensureMusic control it, along with a tension rate switch and a fade driven by a
 * Runnable posted to the main looper. Setting setters persist to prefs at once, and the music
 * setters also act on the live track.
 */
package com.game.woodscrew

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.sin

/**
 * Effects and music, synthesized in code from ToneSpec lists (the app ships no audio files) and
 * played through AudioTrack; plus haptics and the sound settings, kept in the "woodscrew" prefs.
 * ToneSpec.wave: 0 sine, 1 square, 2 triangle, 3 noise held at hz steps.
 */
class SoundManager(private val context: Context) {

    private val prefs = context.getSharedPreferences("woodscrew", Context.MODE_PRIVATE)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The lazy safe cast leaves vibrator null if the service is missing, so haptic then does
     * nothing.
     */
    private val vibrator by lazy { context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator }

    /**
     * Each setter updates the field before persisting. apply writes the prefs in the background.
     */
    var isSfxEnabled = prefs.getBoolean("sfx_on", true)
        set(v) { field = v; prefs.edit().putBoolean("sfx_on", v).apply() }
    var sfxVolume = prefs.getFloat("sfx_vol", 1f)
        set(v) { field = v; prefs.edit().putFloat("sfx_vol", v).apply() }
    var vibrationEnabled = prefs.getBoolean("vibration_on", true)
        set(v) { field = v; prefs.edit().putBoolean("vibration_on", v).apply() }
    var isMusicEnabled = prefs.getBoolean("music_on", true)
        set(v) {
            field = v; prefs.edit().putBoolean("music_on", v).apply()
            // Turning music on only plays if a track was started and no loss fade has finished.
            // Turning it off pauses, keeping the position.
            if (v) ensureMusic() else music?.pause()
        }
    /**
     * The new volume is multiplied by fade, so a change during a loss fade stays at the faded
     * level.
     */
    var musicVolume = prefs.getFloat("music_vol", 0.6f)
        set(v) { field = v; prefs.edit().putFloat("music_vol", v).apply(); music?.setVolume(v * fade) }

    /** Current music track, -1 until the first startMusic. */
    var track = -1
        private set
    /**
     * Is false when no music track exists.
     */
    val isMusicPlaying: Boolean get() = music?.playState == AudioTrack.PLAYSTATE_PLAYING

    private var music: AudioTrack? = null
    private var tense = false
    private var fade = 1f                  // music gain while fading out after a loss
    private val pcm = HashMap<String, ByteArray>()
    private val voices = arrayOfNulls<AudioTrack>(6)   // effects playing at once, oldest cut
    /**
     * Slot in voices for the next effect; it wraps back to 0.
     */
    private var nextVoice = 0

    // one fade step every 80 ms; silent after ~1.2 s, then paused until the next startMusic
    private val fadeStep: Runnable = Runnable {
        // Once fade reaches 0 it stays there, and ensureMusic refuses to play until startMusic
        // resets fade to 1.
        fade -= 0.07f
        if (fade > 0f) { music?.setVolume(musicVolume * fade); handler.postDelayed(fadeStep, 80) }
        else { fade = 0f; music?.pause() }
    }

    // ---- music ----

    /** 0 menu, 1 classic game, 2-3 box levels, 4 boss, 5 box select and shop. */
    fun startMusic(track: Int) {
        // Cancels any loss fade and restores full gain before the track is chosen.
        handler.removeCallbacks(fadeStep); fade = 1f
        // The same track keeps its AudioTrack and playback position. A different track releases
        // the old one, and ensureMusic builds the new loop.
        if (track != this.track) { music?.release(); music = null; this.track = track }
        ensureMusic()
    }

    /**
     * levelIdx 0 to 4 gives track 2, 5 to 9 gives 3, 10 to 14 gives 2 again; bosses always get 4.
     */
    fun songForBoxLevel(levelIdx: Int, boss: Boolean): Int = if (boss) 4 else 2 + (levelIdx / 5) % 2

    /** Plays the current track if music is on and one was started. */
    fun ensureMusic() {
        if (!isMusicEnabled || track < 0 || fade <= 0f) return
        // A freshly built loop plays at normal RATE, so tense is reset to match it.
        val m = music ?: loop(track).also { music = it; tense = false }
        m.setVolume(musicVolume * fade)
        // A paused track resumes from where it stopped.
        if (m.playState != AudioTrack.PLAYSTATE_PLAYING) m.play()
    }

    fun pauseMusic() { music?.pause() }

    fun resumeMusic() = ensureMusic()

    /** Faster, higher loop while the reserve is nearly full. */
    fun setMusicTension(on: Boolean) {
        // Repeated calls with the same state are ignored.
        if (on == tense) return
        tense = on
        // Integer math gives 22050 * 112 / 100 = 24696 Hz: 12% faster and about two semitones
        // higher.
        music?.setPlaybackRate(if (on) RATE * 112 / 100 else RATE)
    }

    /**
     * Any pending step is removed first, so two fades never run at once at double speed.
     */
    fun fadeOutMusicForLoss() { handler.removeCallbacks(fadeStep); handler.post(fadeStep) }

    fun release() {
        handler.removeCallbacks(fadeStep)
        // track is kept, so a later ensureMusic rebuilds the loop from scratch.
        music?.release(); music = null
        for (i in voices.indices) { voices[i]?.release(); voices[i] = null }
    }

    // beat ms, root Hz, wave, 16 melody steps in semitones over the root (-1 rest)
    private class Song(val beat: Int, val root: Float, val wave: Int, val steps: IntArray)

    private val songs = arrayOf(
        Song(320, 261.6f, 2, intArrayOf(0, 4, 7, 12, 11, 7, 4, 7, 9, 5, 9, 12, 7, 4, 2, -1)),
        Song(280, 293.7f, 0, intArrayOf(0, 4, 7, 4, 5, 9, 12, 9, 7, 11, 14, 11, 12, 7, 4, -1)),
        Song(240, 220f, 2, intArrayOf(0, 3, 7, 10, 12, 10, 7, 3, 5, 7, 10, 7, 3, 0, -1, 7)),
        Song(220, 246.9f, 1, intArrayOf(0, 7, 5, 7, 3, 5, 0, -1, 0, 7, 10, 12, 10, 7, 5, 3)),
        Song(200, 146.8f, 1, intArrayOf(0, 0, 6, 0, 7, 0, 6, 3, 0, 0, 6, 0, 10, 7, 6, 3)),
        Song(300, 329.6f, 0, intArrayOf(0, 4, 7, 9, 7, 4, 2, 4, 0, 9, 7, 4, 2, 4, 0, -1)),
    )

    private fun loop(track: Int): AudioTrack {
        /**
         * An out-of-range track is clamped, so 9 plays song 5.
         */
        val s = songs[track.coerceIn(0, songs.size - 1)]
        val tones = ArrayList<ToneSpec>()
        for ((i, st) in s.steps.withIndex()) {
            // Steps are one beat apart. Song 0 loops every 16 × 320 = 5120 ms.
            val at = i * s.beat
            // A melody note lasts 90% of the beat, leaving a gap between notes. Step 12 doubles
            // the root frequency.
            if (st >= 0) tones += ToneSpec(s.root * semi(st), at, s.beat * 9 / 10, 0.2f, s.wave)
            // Every fourth step adds a four-beat bass note an octave down, using ToneSpec's
            // default wave. A rest step falls back to the root, and % 12 keeps the bass within one
            // octave.
            if (i % 4 == 0) tones += ToneSpec(s.root / 2 * semi(st.coerceAtLeast(0) % 12), at, s.beat * 4, 0.25f)
            // Every odd step adds a 25 ms noise burst.
            if (i % 2 == 1) tones += ToneSpec(6000f, at, 25, 0.05f, 3)
        }
        /**
         * The length is fixed at 16 beats, so the loop length is exact. The bass from step 12 ends
         * exactly at beat 16.
         */
        val bytes = synth(tones, s.steps.size * s.beat)
        /**
         * The loop end is given in frames. Each 16-bit mono frame is 2 bytes, hence bytes.size /
         * 2, and -1 repeats forever.
         */
        return newTrack(bytes).apply { setLoopPoints(0, bytes.size / 2, -1) }
    }

    // ---- effects ----

    fun playBtnSoft() = sfx("btnSoft") { listOf(ToneSpec(880f, 0, 45, 0.35f)) }
    fun playBtnHard() = sfx("btnHard") { listOf(ToneSpec(660f, 0, 50, 0.45f, 2), ToneSpec(990f, 35, 70, 0.4f)) }
    fun playBtnBack() = sfx("btnBack") { listOf(ToneSpec(660f, 0, 60, 0.4f), ToneSpec(440f, 50, 80, 0.4f)) }
    fun playSelect() = sfx("select") { listOf(ToneSpec(784f, 0, 50, 0.4f, 2), ToneSpec(1047f, 40, 50, 0.4f, 2), ToneSpec(1319f, 80, 90, 0.35f)) }
    fun playInvalid() = sfx("invalid") { listOf(ToneSpec(196f, 0, 90, 0.3f, 1), ToneSpec(185f, 90, 110, 0.3f, 1)) }
    fun playCoin() = sfx("coin") { listOf(ToneSpec(988f, 0, 70, 0.4f, 1), ToneSpec(1319f, 60, 220, 0.4f)) }
    fun playWin() = sfx("win") { listOf(523f, 659f, 784f, 1047f).mapIndexed { i, hz -> ToneSpec(hz, i * 110, 500 - i * 60, 0.35f, 2) } }
    fun playLose() = sfx("lose") { listOf(392f, 370f, 349f, 262f).mapIndexed { i, hz -> ToneSpec(hz, i * 220, if (i == 3) 600 else 230, 0.4f, 2) } }
    fun playTray() = sfx("tray") { listOf(ToneSpec(620f, 0, 50, 0.4f, 2), ToneSpec(930f, 40, 80, 0.35f)) }
    fun playPlace() = sfx("place") { listOf(ToneSpec(1800f, 0, 20, 0.3f, 3), ToneSpec(330f, 0, 90, 0.5f)) }
    fun playCreak() = sfx("creak") { List(6) { ToneSpec(if (it % 2 == 0) 110f else 123f, it * 50, 60, 0.2f, 1) } }
    fun playWhoosh() = sfx("whoosh") { sweep(400f, 2400f, 0, 180, 0.25f, 3) + sweep(2400f, 600f, 180, 200, 0.2f, 3) }
    fun playThud() = sfx("thud") { listOf(ToneSpec(300f, 0, 40, 0.4f, 3), ToneSpec(70f, 0, 200, 0.7f)) }
    /**
     * Each k gets its own cache key and pitch: k = 2 plays 2300 Hz.
     */
    fun playTick(k: Int) = sfx("tick$k") { listOf(ToneSpec(1800f + 250f * k, 0, 25, 0.4f, 1)) }
    fun playDrill() = sfx("drill") { sweep(180f, 320f, 0, 300, 0.22f, 1) + ToneSpec(900f, 0, 300, 0.12f, 3) }
    fun playHammer() = sfx("hammer") { listOf(ToneSpec(500f, 0, 40, 0.6f, 3), ToneSpec(90f, 0, 200, 0.6f), ToneSpec(1200f, 0, 80, 0.25f)) }
    fun playIce() = sfx("ice") { listOf(ToneSpec(5000f, 0, 30, 0.3f, 3), ToneSpec(2637f, 0, 60, 0.3f), ToneSpec(3136f, 40, 60, 0.3f), ToneSpec(2349f, 80, 90, 0.3f)) }
    fun playKey() = sfx("key") { listOf(ToneSpec(2093f, 0, 50, 0.3f), ToneSpec(2637f, 50, 50, 0.3f), ToneSpec(2093f, 100, 60, 0.3f)) }
    fun playUnlock() = sfx("unlock") { listOf(ToneSpec(2500f, 0, 20, 0.4f, 3), ToneSpec(392f, 20, 50, 0.35f, 1), ToneSpec(587f, 70, 140, 0.4f)) }
    fun playBoom() = sfx("boom") { listOf(ToneSpec(120f, 0, 700, 0.8f, 3), ToneSpec(55f, 0, 600, 0.6f)) }
    /**
     * Each star index raises the whole figure by a major third, for example i = 1 multiplies by
     * semi(4).
     */
    fun playStarRise(i: Int) = sfx("star$i") { sweep(523f * semi(4 * i), 1047f * semi(4 * i), 0, 240, 0.35f, 2) + ToneSpec(2093f * semi(4 * i), 240, 120, 0.2f) }
    fun playAlert() = sfx("alert") { List(4) { ToneSpec(if (it % 2 == 0) 880f else 660f, it * 90, 90, 0.3f, 1) } }
    fun playBoxClose() = sfx("boxClose") { listOf(ToneSpec(700f, 0, 50, 0.4f, 3), ToneSpec(160f, 0, 130, 0.55f)) }
    fun playSparkle() = sfx("sparkle") { listOf(2093f, 2794f, 3520f, 4186f).mapIndexed { i, hz -> ToneSpec(hz, i * 45, 80, 0.2f) } }
    fun playPlankFall() = sfx("plankFall") { sweep(400f, 120f, 0, 400, 0.4f, 2) }
    fun playResDrop() = sfx("resDrop") { listOf(ToneSpec(262f, 0, 90, 0.45f), ToneSpec(196f, 50, 100, 0.4f, 2)) }
    fun playSnap(step: Int) = sfx("snap$step") { listOf(ToneSpec(3000f, 0, 15, 0.4f, 3), ToneSpec(523f * semi(4 * step), 0, 70, 0.45f, 2)) }
    fun playBossHit() = sfx("bossHit") { listOf(ToneSpec(200f, 0, 250, 0.5f, 3), ToneSpec(98f, 0, 300, 0.3f, 1), ToneSpec(49f, 0, 900, 0.8f)) }
    fun playHeartbeat(bad: Boolean) = sfx("heart$bad") {
        val hz = if (bad) 70f else 60f; val a = if (bad) 0.8f else 0.55f
        listOf(ToneSpec(hz, 0, 90, a), ToneSpec(hz, 160, 90, a * 0.8f))
    }
    fun playRelief() = sfx("relief") { listOf(ToneSpec(523f, 0, 250, 0.3f), ToneSpec(784f, 150, 300, 0.3f)) }
    /**
     * n is clamped to 2..6, and the key uses the clamped value, so n = 9 reuses the cached combo6.
     */
    fun playCombo(n: Int) = sfx("combo${n.coerceIn(2, 6)}") {
        val pent = intArrayOf(0, 2, 4, 7, 9, 12)
        List(n.coerceIn(2, 6)) { ToneSpec(659f * semi(pent[it]), it * 60, 90, 0.35f, 2) }
    }
    fun playBoxSlide() = sfx("boxSlide") { sweep(800f, 400f, 0, 250, 0.25f, 3) + ToneSpec(220f, 200, 100, 0.3f, 2) }
    fun playSlotAdd() = sfx("slotAdd") { listOf(ToneSpec(440f, 0, 80, 0.3f), ToneSpec(554f, 60, 80, 0.3f), ToneSpec(659f, 120, 180, 0.35f)) }
    fun playUndo() = sfx("undo") { sweep(880f, 440f, 0, 180, 0.35f, 0) }

    /** Vibrates ms[0], pauses ms[1], vibrates ms[2] … */
    fun haptic(vararg ms: Long) {
        // The leading 0 is the initial delay and -1 means no repeat, so haptic(30) vibrates once
        // for 30 ms.
        if (!vibrationEnabled) return
        val pattern = longArrayOf(0L, *ms)
        // API 26 and above uses VibrationEffect; older levels use the waveform overload of
        // vibrate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) vibrator?.vibrate(VibrationEffect.createWaveform(pattern, -1))
        else vibrator?.vibrate(pattern, -1)
    }

    // ---- synthesis ----

    private fun sfx(key: String, tones: () -> List<ToneSpec>) {
        // When effects are off, even synthesis and caching are skipped.
        if (!isSfxEnabled) return
        // PCM stays cached per key for the life of this instance.
        val bytes = pcm.getOrPut(key) { synth(tones(), 0) }
        // With 6 slots, the seventh effect releases the track started six calls earlier, even if
        // it is still sounding.
        voices[nextVoice]?.release()
        // Volume is set when the effect starts; later sfxVolume changes do not reach effects
        // already playing.
        voices[nextVoice] = newTrack(bytes).apply { setVolume(sfxVolume); play() }
        nextVoice = (nextVoice + 1) % voices.size
    }

    /**
     * semi(12) is 2 and semi(7) is about 1.498.
     */
    private fun semi(n: Int) = 2f.pow(n / 12f)

    // a stepped glide from one pitch to another in 8 short tones
    private fun sweep(from: Float, to: Float, at: Int, dur: Int, amp: Float, wave: Int) =
        List(8) { ToneSpec(from + (to - from) * it / 7f, at + dur * it / 8, dur / 8 + 5, amp, wave) }

    /** Mixes tones into 16-bit mono PCM; lenMs 0 means up to the last tone's end. */
    private fun synth(tones: List<ToneSpec>, lenMs: Int): ByteArray {
        // Buffer length in frames: 5120 ms gives 112896 frames. When lenMs is 0, tones must be
        // non-empty, since maxOf throws on an empty list.
        val n = (if (lenMs > 0) lenMs else tones.maxOf { it.startMs + it.durMs }) * RATE / 1000
        val mix = FloatArray(n)
        // Fixed seed: noise sounds the same every time it is synthesized.
        val rnd = java.util.Random(7)
        val edge = RATE / 200    // 5 ms attack and release
        for (t in tones) {
            // The start is converted to frames with integer math: 110 ms gives frame 2425.
            val s0 = t.startMs * RATE / 1000
            // A tone is cut at the buffer end. A tone starting past the end gets a negative len
            // and adds nothing.
            val len = minOf(t.durMs * RATE / 1000, n - s0)
            var held = 0f; var cycle = -1L
            for (i in 0 until len) {
                // ph counts cycles elapsed; x is the position within the current cycle.
                val ph = t.hz * i / RATE
                val x = ph - floor(ph)
                val w = when (t.wave) {
                    1 -> if (x < 0.5f) 1f else -1f
                    2 -> 4f * kotlin.math.abs(x - 0.5f) - 1f
                    // Noise takes a new random level at each whole cycle, so 6000 Hz changes level
                    // about every 3.7 frames.
                    3 -> { if (ph.toLong() != cycle) { cycle = ph.toLong(); held = rnd.nextFloat() * 2f - 1f }; held }
                    else -> sin(2f * PI.toFloat() * x)
                }
                // decays to 30% over the tone, with short ramps at both ends
                val env = minOf(1f, i / edge.toFloat(), (len - i) / edge.toFloat()) * (1f - 0.7f * i / len)
                // Tones add together, so overlaps can exceed 1 until they are clamped below.
                mix[s0 + i] += w * t.amp * env
            }
        }
        val out = ByteArray(n * 2)
        for (i in 0 until n) {
            // After clamping, 0.5 becomes 16383.
            val v = (mix[i].coerceIn(-1f, 1f) * 32767f).toInt()
            // Samples are written little-endian, low byte first. For example, 300 becomes bytes 44
            // and 1.
            out[2 * i] = v.toByte(); out[2 * i + 1] = (v shr 8).toByte()
        }
        return out
    }

    private fun newTrack(bytes: ByteArray): AudioTrack {
        // In MODE_STATIC the buffer is sized to the data. Each call creates a new native track,
        // which the caller must release.
        val t = AudioTrack(
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build(),
            AudioFormat.Builder().setSampleRate(RATE).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build(),
            bytes.size, AudioTrack.MODE_STATIC, AudioManager.AUDIO_SESSION_ID_GENERATE)
        // The whole buffer is written before any play call.
        t.write(bytes, 0, bytes.size)
        return t
    }

    private companion object {
        /**
         * This one rate is shared by synthesis, the track format and the tension playback rate.
         */
        const val RATE = 22050
    }
}
