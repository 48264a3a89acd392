/*
 * Plays Dart's part for MainActivity's channels in a Robolectric test. It builds the activity and
 * takes its engine's messenger. call sends a MethodCall under the "com.evvafen.ai/" prefix. await
 * pumps the main looper until a line shows up, and recognizerHears fires the latest shadow
 * recognizer's callbacks.
 */
package com.evvafen.ai

import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.time.Duration

/** The Dart side of MainActivity's channels: prints each reply and callback and keeps it in [heard]. */
class DartSide {
    private val messenger = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .flutterEngine.dartExecutor.binaryMessenger
    val heard = mutableListOf<String>()

    init {
        // Dropping the prefix makes callbacks read like "native_asr onResult turn on the lights",
        // while replies read like "startListening -> null" with no channel.
        messenger.toDart = { channel, method, arguments -> hear("${channel.substringAfter('/')} $method $arguments") }
    }

    private fun hear(line: String) {
        heard += line
        println("DART <- $line")
    }

    fun call(channel: String, method: String, arguments: Map<String, Any?>? = null) =
        messenger.send("com.evvafen.ai/$channel", MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) = hear("$method -> $result")
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = hear("$method -> error $errorCode")
            override fun notImplemented() = hear("$method -> notImplemented")
        })

    /** Runs the main looper until a line starting with [line] is heard. */
    fun await(line: String, tries: Int = 1500): Boolean {
        // Each try runs 10 ms of main-looper time and sleeps 10 ms of real time, so the player and
        // socket threads make progress and their posts run. The default 1500 tries last about 15
        // s.
        repeat(tries) {
            if (heard.any { it.startsWith(line) }) return true
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        return false
    }

    /** The recognizer hears [text]; empty is its no-match error. */
    fun recognizerHears(text: String) {
        // Needs a prior startListening, which created the recognizer.
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        if (text.isEmpty()) recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        else recognizer.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) })
    }
}
