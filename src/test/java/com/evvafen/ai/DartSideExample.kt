/*
 * Drives the channels from system properties through DartSide, in order: files to play, text to
 * speak, then what the recognizer hears. Each step is skipped when its property is absent, and
 * ShadowLog echoes Android logs to stdout.
 */
package com.evvafen.ai

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import speechservice.SpeechService
import java.io.File

/** The README's start: plays the Dart side from -Dplay, -Dspeak (-DttsType, -Durl) and -Dheard. */
@RunWith(RobolectricTestRunner::class)
class DartSideExample {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val dart = DartSide()
        System.getProperty("play")?.let { files ->
            files.split(',').forEach { dart.call("audio_player", "playAudio", mapOf("audioData" to File(it).readBytes())) }
            dart.await("audio_player onPlayback")
        }
        System.getProperty("speak")?.let {
            val type = System.getProperty("ttsType", "cosyvoice")
            // Without -Durl a local SpeechService is started, and the path picks the protocol:
            // "realtime" for qwen and "inference" otherwise.
            val url = System.getProperty("url") ?: (SpeechService().start() + if (type == "qwen") "realtime" else "inference")
            val model = if (type == "qwen") "qwen-tts-realtime" else "cosyvoice-v1"
            dart.call("native_tts", "speak", mapOf("text" to it, "apiKey" to "key", "ttsType" to type, "model" to model, "voice" to "Cherry", "url" to url))
            dart.await("speak ->")
        }
        System.getProperty("heard")?.let {
            dart.call("native_asr", "startListening", mapOf("locale" to "en-US"))
            // An empty -Dheard gives the no-match error instead of a result.
            dart.recognizerHears(it)
            dart.call("native_asr", "stopListening")
        }
    }
}
