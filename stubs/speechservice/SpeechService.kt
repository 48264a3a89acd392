// Stand-in for the remote speech service (tts-protocol.md): a WebSocket server on loopback, both
// kinds; it speaks the text with espeak-ng and streams the PCM back at the session's rate.
package speechservice

import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString.Companion.toByteString
import org.json.JSONObject
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64

class SpeechService {
    /** Starts on a free loopback port; returns the address both endpoints lie under. */
    fun start(): String {
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                MockResponse().withWebSocketUpgrade(Session(request.path!!.contains("/realtime")))
        }
        server.start(InetAddress.getLoopbackAddress(), 0)
        return "ws://${server.hostName}:${server.port}/api-ws/v1/"
    }
}

private class Session(private val qwen: Boolean) : WebSocketListener() {
    private var rate = 0
    private var taskId = ""
    private val text = StringBuilder()

    override fun onMessage(webSocket: WebSocket, text: String) {
        val message = JSONObject(text)
        val header = message.optJSONObject("header")
        val payload = message.optJSONObject("payload")
        when (if (qwen) message.getString("type") else header!!.getString("action")) {
            "session.update" -> {
                rate = message.getJSONObject("session").getInt("sample_rate")
                webSocket.send("""{"type":"session.updated"}""")
            }
            "run-task" -> {
                taskId = header!!.getString("task_id")
                rate = payload!!.getJSONObject("parameters").getInt("sample_rate")
                webSocket.send(event("task-started"))
            }
            "input_text_buffer.append" -> this.text.append(message.getString("text"))
            "continue-task" -> this.text.append(payload!!.getJSONObject("input").getString("text"))
            "input_text_buffer.commit" -> {
                for (chunk in synthesize()) {
                    webSocket.send("""{"type":"response.audio.delta","delta":"${Base64.getEncoder().encodeToString(chunk)}"}""")
                }
                webSocket.send("""{"type":"response.done"}""")
            }
            "finish-task" -> {
                for (chunk in synthesize()) {
                    webSocket.send(event("result-generated"))
                    webSocket.send(chunk.toByteString())
                }
                webSocket.send(event("task-finished"))
            }
            "session.finish" -> {
                webSocket.send("""{"type":"session.finished"}""")
                webSocket.close(1000, null)
            }
        }
    }

    private fun event(name: String) = """{"header":{"task_id":"$taskId","event":"$name"},"payload":{}}"""

    /** The text so far, spoken by espeak-ng and resampled to the session's rate, in 100 ms chunks. */
    private fun synthesize(): List<ByteArray> {
        // The requested voice and model are ignored in this stub, and espeak-ng's own voice is
        // used, whereas the service speaks in the voice asked for.
        val wav = ByteBuffer.wrap(ProcessBuilder("espeak-ng", "--stdout", "$text").start().inputStream.readBytes())
            .order(ByteOrder.LITTLE_ENDIAN)
        text.clear()
        val wavRate = wav.getInt(24).toLong()
        val pcm = ByteBuffer.allocate(((wav.limit() - 44) / 2 * rate / wavRate).toInt() * 2).order(ByteOrder.LITTLE_ENDIAN)
        while (pcm.hasRemaining()) pcm.putShort(wav.getShort(44 + 2 * (pcm.position() / 2 * wavRate / rate).toInt()))
        return (0 until pcm.limit() step rate / 5).map { pcm.array().copyOfRange(it, minOf(it + rate / 5, pcm.limit())) }
    }
}
