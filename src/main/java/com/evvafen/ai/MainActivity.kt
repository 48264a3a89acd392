/*
 * Registers the app's native plugins when Flutter configures its engine, creating one method
 * channel per plugin on the engine's binary messenger. The channel names must match the names the
 * Dart side uses, and AudioPlayerPlugin sets itself as its channel's handler when it is
 * constructed.
 */
package com.evvafen.ai

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity: FlutterActivity() {
    /**
     * Held in fields so each plugin, and any channel handler it registered, stays referenced for
     * the life of the activity.
     */
    private var audioPlayerPlugin: AudioPlayerPlugin? = null
    private var nativeTtsPlugin: NativeTtsPlugin? = null
    private var nativeAsrPlugin: NativeAsrPlugin? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // 注册音频播放器通道
        val audioPlayerChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.evvafen.ai/audio_player"
        )
        audioPlayerPlugin = AudioPlayerPlugin(this, audioPlayerChannel)

        // 注册原生 TTS 通道
        val nativeTtsChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.evvafen.ai/native_tts"
        )
        nativeTtsPlugin = NativeTtsPlugin(this, nativeTtsChannel)

        // 注册原生 ASR 通道
        val nativeAsrChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.evvafen.ai/native_asr"
        )
        nativeAsrPlugin = NativeAsrPlugin(this, nativeAsrChannel)
    }
}
