/*
 * Streams speech from a remote WebSocket service into an AudioTrack. Dart's "speak" is answered
 * true once all of the speech has played, or false when stop cuts it short. speak calls stop
 * first, which bumps sessionId and resets every flag and counter. It then opens a socket whose
 * SynthesisWebSocketListener gets this plugin and the session number, and starts a player thread
 * for that session. With ttsType "qwen" the messages are typed JSON carrying base64 audio deltas;
 * otherwise a task protocol with action and event headers is used. Audio reaches the player
 * through setAudioData and audioQueue, and isFinishSend tells the player that the service is done.
 */
package com.evvafen.ai

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import org.json.JSONObject
import java.io.IOException
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

/**
 * 原生 TTS 插件
 */
class NativeTtsPlugin(
    private val context: Context,
    val channel: MethodChannel
) : MethodChannel.MethodCallHandler {

    companion object {
        private const val TAG = "NativeTtsPlugin"
        /**
         * Used both as the AudioTrack rate and as the rate asked of the service, so the PCM plays
         * at its own speed. As the buffer size it gives 24000 bytes, half a second of 16-bit mono
         * at 48000 bytes per second.
         */
        private const val SAMPLE_RATE = 24000

        fun logWithTime(message: String) = Log.d(TAG, "[${System.currentTimeMillis()}] $message")
    }

    val mainHandler = Handler(Looper.getMainLooper())
    private val client = OkHttpClient()
    @Volatile
    private var webSocket: WebSocket? = null
    private val audioQueue = LinkedBlockingQueue<ByteArray>()
    private val audioTrack = AudioTrack(
        AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, SAMPLE_RATE, AudioTrack.MODE_STREAM
    )

    // Each speak is a new session; the sockets of older ones are ignored.
    val sessionId = AtomicLong()
    var ttsType = ""
    var taskId = ""
    private var text = ""
    private var model = ""
    private var voice = ""
    /**
     * Holds the open speak call's result. Whoever answers it also nulls it, so it is answered
     * once: true from play or false from stop.
     */
    var pendingResult: MethodChannel.Result? = null

    val wsConnected = AtomicBoolean()
    val wsTaskStarted = AtomicBoolean()
    val isSpeaking = AtomicBoolean()
    // Set once the service has sent all of its audio.
    val isFinishSend = AtomicBoolean()
    val finishRequested = AtomicBoolean()
    val finishSent = AtomicBoolean()
    val finishRequestedAt = AtomicLong()
    val synthesisCompleteAt = AtomicLong()
    val totalReceivedBytes = AtomicLong()
    // Bytes received and not yet written to the AudioTrack.
    val queuedBytes = AtomicLong()

    init {
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "speak" -> speak(call, result)
            "stop" -> {
                stop()
                result.success(null)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    private fun speak(call: MethodCall, result: MethodChannel.Result) {
        val text = call.argument<String>("text")
        // Rejected before stop runs, so a speech already playing carries on.
        if (text.isNullOrEmpty()) return result.error("INVALID_ARGUMENT", "text is empty", null)
        stop()
        // Read after stop's increment, so the new session owns the new number. For example 3
        // becomes 4, and the old player loop keeps comparing against 3.
        val session = sessionId.get()
        this.text = text
        ttsType = call.argument("ttsType") ?: ""
        model = call.argument("model") ?: ""
        voice = call.argument("voice") ?: ""
        taskId = UUID.randomUUID().toString()
        pendingResult = result
        isSpeaking.set(true)
        finishRequested.set(true)
        finishRequestedAt.set(System.currentTimeMillis())
        // For qwen the model goes in the query: "…/realtime" with model "qwen-tts-realtime"
        // becomes "…/realtime?model=qwen-tts-realtime". The task protocol sends the model in
        // run-task instead.
        val url = call.argument<String>("url") + if (ttsType == "qwen") "?model=$model" else ""
        val request = Request.Builder().url(url).header("Authorization", "bearer ${call.argument<String>("apiKey")}").build()
        webSocket = client.newWebSocket(request, SynthesisWebSocketListener(System.currentTimeMillis(), session, this))
        play(session)
    }

    private fun stop() {
        // Bumped first, so a player loop of the old session ends at its next check.
        sessionId.incrementAndGet()
        webSocket?.cancel()
        audioQueue.clear()
        audioTrack.pause()
        audioTrack.flush()
        listOf(wsConnected, wsTaskStarted, isSpeaking, isFinishSend, finishRequested, finishSent).forEach { it.set(false) }
        listOf(finishRequestedAt, synthesisCompleteAt, totalReceivedBytes, queuedBytes).forEach { it.set(0) }
        // An interrupted speak is answered false here, before the caller's own reply. Dart
        // therefore hears "speak -> false" ahead of "stop -> null".
        pendingResult?.success(false)
        pendingResult = null
    }

    // Plays the PCM as it arrives; answers true once the service has finished and all has played.
    private fun play(session: Long) = thread {
        audioTrack.play()
        // Polling with a 20 ms timeout lets the loop notice a new session or a cleared isSpeaking
        // within about 20 ms.
        while (session == sessionId.get() && isSpeaking.get()) {
            val data = audioQueue.poll(20, TimeUnit.MILLISECONDS)
            if (data != null) {
                // In stream mode this write blocks until the track takes the data, which paces the
                // loop to playback.
                audioTrack.write(data, 0, data.size)
                queuedBytes.addAndGet(-data.size.toLong())
            } else if (isFinishSend.get() && queuedBytes.get() <= 0) {
                isSpeaking.set(false)
                logWithTime("播放完成: ${totalReceivedBytes.get()} bytes")
                mainHandler.post {
                    // Checked again on the main thread because a stop may run between the post and
                    // this block.
                    if (session == sessionId.get()) {
                        pendingResult?.success(true)
                        pendingResult = null
                    }
                }
            }
        }
    }

    fun sendRunTask() = sendTask(
        "run-task", """{"task_group":"audio","task":"tts","function":"SpeechSynthesizer","model":${JSONObject.quote(model)},""" +
            """"parameters":{"text_type":"PlainText","voice":${JSONObject.quote(voice)},"format":"pcm","sample_rate":$SAMPLE_RATE},"input":{}}"""
    )

    fun sendQwenSessionUpdate() = send(
        """{"type":"session.update","session":{"voice":${JSONObject.quote(voice)},"mode":"server_commit","response_format":"pcm","sample_rate":$SAMPLE_RATE}}"""
    )

    fun handleTextMessage(text: String) {
        // Qwen messages are told apart by "type" and task messages by the header's "event". Any
        // other value is ignored, and a missing field makes getString throw JSONException.
        val message = JSONObject(text)
        // OkHttp hands what is thrown here to the listener's onFailure.
        if (ttsType == "qwen") {
            when (message.getString("type")) {
                "session.updated" -> sendText()
                "response.audio.delta" -> setAudioData(Base64.decode(message.getString("delta"), Base64.DEFAULT))
                "session.finished" -> finishSynthesis()
                "error" -> throw IOException(message.getJSONObject("error").optString("message"))
            }
        } else {
            val header = message.getJSONObject("header")
            when (header.getString("event")) {
                "task-started" -> sendText()
                "task-finished" -> finishSynthesis()
                "task-failed" -> throw IOException(header.optString("error_message"))
            }
        }
    }

    fun setAudioData(data: ByteArray) {
        // The counts rise before the offer, so queuedBytes is never zero while a chunk waits. For
        // example, a 4800-byte chunk (100 ms at 24 kHz) lifts it to 4800, and the player's write
        // brings it back to 0.
        totalReceivedBytes.addAndGet(data.size.toLong())
        queuedBytes.addAndGet(data.size.toLong())
        audioQueue.offer(data)
    }

    private fun sendText() {
        // Runs once the service acknowledges setup. The whole text goes in one message, followed
        // at once by the commit and finish, so each session carries a single request.
        wsTaskStarted.set(true)
        if (ttsType == "qwen") {
            send(JSONObject().put("type", "input_text_buffer.append").put("text", text).toString())
            send("""{"type":"input_text_buffer.commit"}""")
            send("""{"type":"session.finish"}""")
        } else {
            sendTask("continue-task", """{"input":{"text":${JSONObject.quote(text)}}}""")
            sendTask("finish-task", """{"input":{}}""")
        }
        finishSent.set(true)
    }

    private fun finishSynthesis() {
        synthesisCompleteAt.set(System.currentTimeMillis())
        isFinishSend.set(true)
        // Closing leaves the queue alone, so chunks already received still play before play
        // answers true.
        webSocket?.close(1000, null)
    }

    private fun sendTask(action: String, payload: String) =
        send("""{"header":{"action":"$action","task_id":"$taskId","streaming":"duplex"},"payload":$payload}""")

    private fun send(message: String) = webSocket?.send(message)
}
