/*
 * Checks MainActivity's three channels through DartSide under Robolectric: audio_player with
 * espeak-ng clips, native_tts against a local SpeechService in both protocols, and native_asr
 * through the shadow recognizer. Several tests compare the exact lines heard, so an extra or
 * reordered reply or callback fails them.
 */
package com.evvafen.ai

import android.speech.SpeechRecognizer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import speechservice.SpeechService

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val dart = DartSide()
    /**
     * One espeak-ng WAV of the word "clip", made on first use.
     */
    private val clip by lazy { ProcessBuilder("espeak-ng", "--stdout", "clip").start().inputStream.readBytes() }

    private fun play(audioData: ByteArray?) = dart.call("audio_player", "playAudio", mapOf("audioData" to audioData))

    private fun speak(text: String?, ttsType: String, url: String = SpeechService().start() + "inference") =
        dart.call("native_tts", "speak", mapOf("text" to text, "ttsType" to ttsType, "model" to "m", "voice" to "v", "url" to url))

    @Test
    fun clipsPlayInOneListThenComplete() {
        play(clip)
        play(clip)
        assertTrue(dart.await("audio_player onPlaybackComplete"))
        // Two clips give a single completion, which comes after both replies.
        assertEquals(listOf("playAudio -> null", "playAudio -> null", "audio_player onPlaybackComplete null"), dart.heard)
    }

    @Test
    fun badClipsAreRejectedOrReportedAndTheNextClipStillPlays() {
        play(null)
        assertEquals("playAudio -> error INVALID_ARGUMENT", dart.heard.last())
        play(ByteArray(3000) { it.toByte() })
        // The failure comes as an onPlaybackError callback, and the player still accepts the next
        // clip.
        assertTrue(dart.await("audio_player onPlaybackError"))
        play(clip)
        assertTrue(dart.await("audio_player onPlaybackComplete"))
    }

    @Test
    fun stopAndReleaseClearThenTheNextClipBuildsANewPlayer() {
        play(clip)
        dart.call("audio_player", "stopAudio")
        dart.call("audio_player", "release")
        play(clip)
        assertTrue(dart.await("audio_player onPlaybackComplete"))
        // Stop and release send no callbacks, so the single audio_player line is the later clip's
        // completion.
        assertEquals(1, dart.heard.count { it.startsWith("audio_player") })
    }

    @Test
    fun bothSpeechKindsAnswerTrueOncePlayed() {
        speak("Run task.", "cosyvoice")
        assertTrue(dart.await("speak -> true"))
        // Cleared so that the last assertion sees only the qwen run.
        dart.heard.clear()
        speak("Qwen.", "qwen", SpeechService().start() + "realtime")
        assertTrue(dart.await("speak -> true"))
        assertEquals(listOf("speak -> true"), dart.heard)
    }

    @Test
    fun speechFailuresAnswerFalseAfterOnErrorAndNoTextIsRejected() {
        speak(null, "qwen")
        assertEquals("speak -> error INVALID_ARGUMENT", dart.heard.last())
        // Nothing listens on loopback port 9, so the connection fails. heard[0] is the
        // INVALID_ARGUMENT reply, and heard[1] must be the onError callback, ahead of the false
        // reply.
        speak("Nobody listens.", "cosyvoice", "ws://127.0.0.1:9/")
        assertTrue(dart.await("speak -> false"))
        assertTrue(dart.heard[1].startsWith("native_tts onError"))
    }

    @Test
    fun stopEndsTheSpeechAtOnceAndIgnoresItsSocket() {
        speak("Stop cuts this short.", "cosyvoice")
        dart.call("native_tts", "stop")
        // Waits up to 100 tries, about a second, for any late native_tts callback; the stale
        // session must add none.
        dart.await("native_tts", 100)
        assertEquals(listOf("speak -> false", "stop -> null"), dart.heard)
    }

    @Test
    fun bestRecognitionGoesToDartAndAnErrorAsItsCode() {
        dart.call("native_asr", "startListening", mapOf("locale" to "en-US"))
        dart.recognizerHears("turn on the lights")
        dart.recognizerHears("")
        val error = "native_asr onError ${SpeechRecognizer.ERROR_NO_MATCH}"
        assertEquals(listOf("startListening -> null", "native_asr onResult turn on the lights", error), dart.heard)
    }
}
