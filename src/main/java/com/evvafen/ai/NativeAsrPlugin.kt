/*
 * Bridges Android's SpeechRecognizer to a Flutter method channel. "startListening" creates a
 * recognizer on first use, makes this object its listener and starts free-form recognition,
 * optionally in a given locale, and "stopListening" stops it. Both calls reply null at once. The
 * outcome comes later through the listener: onResults sends the top transcription to Dart as
 * "onResult", and onError sends the error code as "onError".
 */
package com.evvafen.ai

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * 原生语音识别插件
 */
class NativeAsrPlugin(
    private val context: Context,
    private val channel: MethodChannel
) : MethodChannel.MethodCallHandler, RecognitionListener {

    private var speechRecognizer: SpeechRecognizer? = null

    init {
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "startListening" -> {
                // Created only on the first start and reused afterwards; the listener is set again
                // on each start.
                val recognizer = speechRecognizer ?: SpeechRecognizer.createSpeechRecognizer(context)
                recognizer.setRecognitionListener(this)
                speechRecognizer = recognizer
                val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                // Without a "locale" argument the intent carries no language, so the recognizer
                // uses its default.
                call.argument<String>("locale")?.let { intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, it) }
                recognizer.startListening(intent)
                result.success(null)
            }
            "stopListening" -> {
                // Before any start the recognizer is null, and the call still replies success.
                speechRecognizer?.stopListening()
                result.success(null)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    override fun onResults(results: Bundle?) {
        // Dart receives null when the bundle or its list is missing or the list is empty.
        channel.invokeMethod("onResult", results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull())
    }

    override fun onError(error: Int) {
        channel.invokeMethod("onError", error)
    }

    override fun onReadyForSpeech(params: Bundle?) {}
    override fun onBeginningOfSpeech() {}
    override fun onRmsChanged(rmsdB: Float) {}
    override fun onBufferReceived(buffer: ByteArray?) {}
    override fun onEndOfSpeech() {}
    override fun onPartialResults(partialResults: Bundle?) {}
    override fun onEvent(eventType: Int, params: Bundle?) {}
}
