/*
 * Relays OkHttp WebSocket events for one TTS synthesis session into shared NativeTtsPlugin state.
 * It drops any event whose captured session number no longer matches plugin.sessionId. On open it
 * marks the socket connected and starts the request. Text frames go to handleTextMessage and
 * binary frames to setAudioData. On failure it either resets the flags and reports an error, or
 * lets already received audio finish playing.
 */
package com.evvafen.ai

import android.util.Log
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/**
 * WebSocket事件监听器
 * 只处理属于当前会话(mySession)的事件
 */
class SynthesisWebSocketListener(
    private val connectStartTime: Long,
    private val mySession: Long,
    private val plugin: NativeTtsPlugin
) : WebSocketListener() {

    override fun onOpen(webSocket: WebSocket, response: Response) {
        val connectTime = System.currentTimeMillis() - connectStartTime
        // A listener from an earlier session stays attached to its own socket, so every callback
        // compares session numbers. A stale open only logs and leaves the current session's flags
        // alone.
        if (mySession != plugin.sessionId.get()) {
            NativeTtsPlugin.logWithTime("WebSocket onOpen 被忽略: mySession=$mySession, currentSession=${plugin.sessionId.get()}, 连接耗时=${connectTime}ms")
            return
        }
        plugin.wsConnected.set(true)
        NativeTtsPlugin.logWithTime("WebSocket 连接成功，连接耗时=${connectTime}ms，TTS类型=${plugin.ttsType}，taskId=${plugin.taskId}")
        // Only the exact string "qwen" sends the session update; any other ttsType sends the
        // run-task request.
        if (plugin.ttsType == "qwen") {
            plugin.sendQwenSessionUpdate()
        } else {
            plugin.sendRunTask()
        }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        if (mySession != plugin.sessionId.get()) return
        plugin.handleTextMessage(text)
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        if (mySession != plugin.sessionId.get()) return
        val audioData = bytes.toByteArray()
        // newTotal is used only for the log: 3200 bytes already counted plus a 640-byte frame logs
        // 3840. The counter is not changed here.
        val newTotal = plugin.totalReceivedBytes.get() + audioData.size
        NativeTtsPlugin.logWithTime("收到音频数据: ${audioData.size} bytes, 累计: $newTotal bytes")
        plugin.setAudioData(audioData)
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        if (mySession != plugin.sessionId.get()) return
        Log.e("NativeTtsPlugin", "WebSocket 错误: ${t.message}")
        plugin.wsConnected.set(false)
        plugin.wsTaskStarted.set(false)
        // 如果队列中还有音频数据，继续播放，不要立即清空
        if (plugin.totalReceivedBytes.get() <= 0 && plugin.queuedBytes.get() <= 0) {
            plugin.isSpeaking.set(false)
            plugin.isFinishSend.set(false)
            plugin.finishRequested.set(false)
            plugin.finishSent.set(false)
            plugin.finishRequestedAt.set(0)
            // The channel call and the pending result are handled on the main handler. The result
            // gets false and is then cleared, so it is answered only once.
            plugin.mainHandler.post {
                plugin.channel.invokeMethod("onError", t.message ?: "WebSocket 连接失败")
                plugin.pendingResult?.success(false)
                plugin.pendingResult = null
            }
        } else {
            // 有音频数据在队列中，标记为完成，等待队列播放完毕
            NativeTtsPlugin.logWithTime("WebSocket 断开，但队列中有音频(${plugin.queuedBytes.get()} bytes)，继续播放...")
            // Marking sending as finished treats the dropped socket as the end of synthesis, so
            // the queued audio can play out.
            plugin.isFinishSend.set(true)
            plugin.synthesisCompleteAt.set(System.currentTimeMillis())
        }
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        if (mySession != plugin.sessionId.get()) return
        Log.d("NativeTtsPlugin", "WebSocket 已关闭: $code, $reason")
        // A close clears only the connection flag; the task, speaking and finish flags keep their
        // values.
        plugin.wsConnected.set(false)
    }
}
