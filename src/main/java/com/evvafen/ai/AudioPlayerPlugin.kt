/*
 * Plays audio clips sent from Flutter as byte arrays, queuing them back to back in one ExoPlayer
 * and reporting completion or errors back over the same method channel. onMethodCall takes
 * playAudio, stopAudio and release, and each of these posts its work to the main-thread handler,
 * so player creation, queueing, stopping and releasing run in the order the calls arrived. The
 * hasStartedPlaying flag decides whether a clip starts a new playlist or is appended to the
 * current one, and the player listener clears it when playback ends or fails. Each clip reaches
 * ExoPlayer through an in-memory data source that reads from that clip's byte array.
 */
package com.evvafen.ai

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicInteger

/**
 * 音频播放插件
 */
class AudioPlayerPlugin(
    private val context: Context,
    private val channel: MethodChannel
) : MethodChannel.MethodCallHandler {

    companion object {
        private const val TAG = "AudioPlayerPlugin"
    }

    private var exoPlayer: ExoPlayer? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private val audioIdCounter = AtomicInteger(0)

    // 标记是否已开始播放（有至少一个音频源）
    @Volatile
    private var isPlaying = false
    /**
     * When false, the next clip replaces the playlist and prepares the player; when true, the clip
     * is appended to the queue that is already playing.
     */
    @Volatile
    private var hasStartedPlaying = false

    init {
        channel.setMethodCallHandler(this)
    }

    /**
     * 惰性初始化播放器
     */
    private fun ensurePlayer() {
        // Only called from tasks posted to mainHandler, so the player is built on the main thread
        // and every later posted task uses it from that same looper.
        if (exoPlayer == null) {
            exoPlayer = ExoPlayer.Builder(context).build().apply {
                addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(playbackState: Int) {
                        when (playbackState) {
                            Player.STATE_IDLE -> {
                                Log.d(TAG, "播放器空闲")
                            }
                            Player.STATE_BUFFERING -> {
                                Log.d(TAG, "缓冲中...")
                            }
                            Player.STATE_READY -> {
                                Log.d(TAG, "准备就绪")
                            }
                            Player.STATE_ENDED -> {
                                Log.d(TAG, "播放完成")
                                // Qualified because inside apply an unqualified isPlaying would
                                // resolve to the ExoPlayer's own read-only property.
                                this@AudioPlayerPlugin.isPlaying = false
                                // Clearing this sends the next clip through setMediaSource and
                                // prepare instead of appending it to the finished playlist.
                                hasStartedPlaying = false
                                mainHandler.post {
                                    channel.invokeMethod("onPlaybackComplete", null)
                                }
                            }
                        }
                    }

                    override fun onPlayerError(error: PlaybackException) {
                        Log.e(TAG, "播放错误: ${error.message}")
                        // The failed player is idle, so the next clip starts a new playlist.
                        this@AudioPlayerPlugin.isPlaying = false
                        hasStartedPlaying = false
                        mainHandler.post {
                            channel.invokeMethod("onPlaybackError", error.message ?: "Unknown error")
                        }
                    }
                })
            }
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "playAudio" -> {
                val audioData = call.argument<ByteArray>("audioData")
                if (audioData != null) {
                    addAndPlay(audioData)
                    // Answers success as soon as the clip is posted to the handler, before the
                    // player has loaded or started it.
                    result.success(null)
                } else {
                    result.error("INVALID_ARGUMENT", "audioData is null", null)
                }
            }
            "stopAudio" -> {
                stopAudio()
                result.success(null)
            }
            "release" -> {
                release()
                result.success(null)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * 添加音频并开始播放
     */
    private fun addAndPlay(audioData: ByteArray) {
        val audioId = audioIdCounter.incrementAndGet()
        Log.d(TAG, "添加音频 #$audioId，大小: ${audioData.size}")

        // Posting keeps each clip in arrival order relative to the stop and release tasks, which
        // are posted to the same handler.
        mainHandler.post {
            ensurePlayer()

            // 使用内存数据源
            val dataSourceFactory = ByteArrayDataSourceFactory(audioData)
            val mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(MediaItem.fromUri(Uri.parse("memory://audio/$audioId")))

            exoPlayer?.let { player ->
                if (!hasStartedPlaying) {
                    // 第一个音频，开始播放
                    hasStartedPlaying = true
                    isPlaying = true
                    // setMediaSource drops any items left from an earlier playlist before prepare
                    // starts loading.
                    player.setMediaSource(mediaSource)
                    player.prepare()
                    player.playWhenReady = true
                    Log.d(TAG, "开始播放第一个音频")
                } else {
                    // 追加到播放列表
                    player.addMediaSource(mediaSource)
                    Log.d(TAG, "添加音频到播放列表，当前媒体数量: ${player.mediaItemCount}")
                }
            }
        }
    }

    /**
     * 停止播放并清空队列
     */
    private fun stopAudio() {
        // The flags reset in the posted task, after any clip posted before the stop, so a
        // playAudio that follows starts fresh.
        mainHandler.post {
            isPlaying = false
            hasStartedPlaying = false
            exoPlayer?.stop()
            exoPlayer?.clearMediaItems()
        }
    }

    /**
     * 释放资源
     */
    private fun release() {
        stopAudio()
        // Posted after stopAudio's task, so stop and clear run before release; nulling the player
        // makes the next playAudio build a new one through ensurePlayer.
        mainHandler.post {
            exoPlayer?.release()
            exoPlayer = null
        }
    }

    /**
     * 内存数据源工厂
     */
    private class ByteArrayDataSourceFactory(private val data: ByteArray) : DataSource.Factory {
        override fun createDataSource(): DataSource {
            return ByteArrayDataSource(data)
        }
    }

    /**
     * 内存数据源实现
     */
    private class ByteArrayDataSource(private val data: ByteArray) : BaseDataSource(false) {

        private var readPosition = 0
        private var bytesRemaining = 0
        private var opened = false

        override fun open(dataSpec: DataSpec): Long {
            // Starts at the requested byte offset: for a 1000-byte clip at position 200, reading
            // begins at index 200 and open reports 800 bytes.
            readPosition = dataSpec.position.toInt()
            bytesRemaining = data.size - readPosition
            opened = true
            transferStarted(dataSpec)
            return bytesRemaining.toLong()
        }

        override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int {
            // Signals end of input once every byte from the start offset has been copied.
            if (bytesRemaining == 0) {
                return C.RESULT_END_OF_INPUT
            }

            // Copies at most what the caller asked for: with 800 bytes left and readLength 4096,
            // one read copies 800 and the next returns end of input.
            val bytesToRead = minOf(readLength, bytesRemaining)
            System.arraycopy(data, readPosition, buffer, offset, bytesToRead)

            readPosition += bytesToRead
            bytesRemaining -= bytesToRead
            bytesTransferred(bytesToRead)

            return bytesToRead
        }

        override fun getUri(): Uri {
            return Uri.parse("memory://audio")
        }

        override fun close() {
            // Makes transferEnded run only after the transferStarted call in open, and only once
            // even if close is called again.
            if (opened) {
                opened = false
                transferEnded()
            }
        }
    }
}
