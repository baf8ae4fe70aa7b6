/*
 * Finds the first HDMI input device, builds an AudioRecord on it with the unprocessed source, and
 * starts it. A separate thread then reads blocking chunks into one reused direct ByteBuffer and
 * hands each chunk to the listener. The AtomicBoolean is shared by the caller's thread and the
 * capture thread: startCapture sets it, while stopCapture or a dead-object read clears it.
 * stopCapture then joins the thread and releases the recorder. Call setListener first, because
 * every callback goes through a nullable listener and is silently skipped when none is set.
 */
package com.evvonia.cherrysip.media

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean

class HdmiAudioCapturer(private val context: Context) {

    // 音频数据与状态回调接口
    interface AudioDataListener {
        /**
         * Runs on the capture thread with the same direct buffer every time. Position is 0 and
         * limit is size, and the contents are overwritten by the next read, so the data must be
         * used or copied before returning.
         */
        fun onPcmDataAvailable(data: ByteBuffer, size: Int)
        fun onError(message: String)
        /** 录音已成功启动并进入采集循环 */
        fun onAudioRecordStarted()
    }
    companion object {
        private const val TAG = "HDMI_REC"

        // PCM 16-bit 是音频的标准格式
        private const val AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT
    }

    private var audioRecord: AudioRecord? = null
    /**
     * Atomic because the capture thread reads it on every loop pass and may also clear it on a
     * dead object, while other threads set and clear it.
     */
    private var isRecording = AtomicBoolean(false)
    private var captureThread: Thread? = null
    private var dataListener: AudioDataListener? = null
    /**
     * Placeholders only: startCapture replaces both before they are used.
     */
    private var sampleRate = 48000
    private var channelConfig = AudioFormat.CHANNEL_IN_STEREO


    fun setListener(listener: AudioDataListener) {
        dataListener = listener
    }

    /**
     * 校验并启动录音
     * @param srate 采样率
     * @param ch 声道数（1 或 2）
     */
    fun startCapture(srate: Int, ch: Int) {
        if (isRecording.get()) return

        this.sampleRate = srate
        // Any count other than 1 or 2 throws to the caller before any device lookup, instead of
        // going through onError.
        this.channelConfig = when (ch) {
            1 -> AudioFormat.CHANNEL_IN_MONO
            2 -> AudioFormat.CHANNEL_IN_STEREO
            else -> throw IllegalArgumentException("Invalid channel count: $ch")
        }


        // 1. 获取设备 (AudioDeviceInfo)
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val devices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)

        // 筛选 HDMI 设备
        var targetDevice: AudioDeviceInfo? = null
        // If several HDMI inputs exist, the first one in the order getDevices returns them is
        // used.
        for (dev in devices) {
            // Type 9 (HDMI) 或 Type 10 (HDMI ARC)
            if (dev.type == AudioDeviceInfo.TYPE_HDMI || dev.type == AudioDeviceInfo.TYPE_HDMI_ARC) {
                targetDevice = dev
                break
            }
        }

        if (targetDevice == null) {
            Log.e(TAG, "未找到 HDMI 输入设备 (Type: 9)")
            dataListener?.onError("未找到 HDMI 输入设备 (Type: 9)")
            return
        }
        Log.i(TAG, "选中设备: " + targetDevice.productName+ " (ID: "+targetDevice.id+") sampleRate:"+sampleRate+" channel:"+channelConfig)

        // 2. 计算 BufferSize
        // 这是一个估算值，确保能装下硬件的一次 DMA 传输
        val minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, AUDIO_FORMAT)

        // getMinBufferSize returns a negative error code when the rate or channel mask is
        // unsupported.
        if (minBufferSize <= 0) {
            dataListener?.onError("无效的 BufferSize，可能是采样率不支持")
            return
        }

        // 3. 初始化 AudioRecord
        try {
            // 这里的 sampleRate/Channel 配置必须尽量符合 HDMI 的标准输出
            // 如果设置不对，AudioRecord 可能会初始化成功，但 read 时报错
            audioRecord = AudioRecord(
                MediaRecorder.AudioSource.UNPROCESSED,
                sampleRate,
                channelConfig,
                AUDIO_FORMAT,
                minBufferSize * 2 // 给两倍的缓冲区更安全
            )
        } catch (e: Exception) {
            dataListener?.onError("AudioRecord 初始化失败: ${e.message}")
            return
        }

        // 4. 关键步骤：设置首选设备
        // 虽然音频源会自动寻找输入
        // 但显式设置首选设备可以确保它抓取的是 HDMI 而不是 内置麦克风
        if (!audioRecord!!.setPreferredDevice(targetDevice)) {
            Log.w(TAG, "setPreferredDevice 失败，音频可能走默认通道")
        }

        // 5. 启动录音
        try {
            audioRecord?.startRecording()
            // Set before the thread starts, otherwise its while condition would be false and it
            // would exit at once.
            isRecording.set(true)
            // 6. 启动读取线程
            captureThread = Thread { readAudioLoop(minBufferSize) }
            captureThread?.start()
            dataListener?.onAudioRecordStarted()
        } catch (e: Exception) {
            isRecording.set(false)
            audioRecord?.release()
            audioRecord = null
            dataListener?.onError("启动录音失败: ${e.message}")
        }
    }

    /**
     * 循环读取数据的核心逻辑
     */
    private fun readAudioLoop(bufferSize: Int) {
        Log.i(TAG, "开始读取音频流线程...")

        // 创建一个读取缓冲区，复用它以减少 GC
        val buffer = ByteBuffer.allocateDirect(bufferSize)

        while (isRecording.get()) {
            val record = audioRecord ?: break
            buffer.clear() // 重置指针

            // 阻塞读取：这里会等待直到读满 bufferSize 或者是流结束
            val readResult = record.read(buffer, bufferSize,AudioRecord.READ_BLOCKING)

            // A zero result is ignored and the loop reads again.
            if (readResult > 0) {
                // 成功读取到数据
                buffer.limit(readResult) // 标记这一帧有效数据的长度
                // Limit first, then position, so the listener sees exactly readResult bytes from
                // the start.
                buffer.position(0)       // 【关键】复位 pos 为 0，准备读取
                dataListener?.onPcmDataAvailable(buffer,readResult);
            } else if (readResult < 0) {
                Log.e(TAG, "读取错误 code: $readResult")
                // Only a dead object ends the loop; other negative codes are logged and reading
                // continues. The recorder stays allocated until stopCapture.
                if (readResult == AudioRecord.ERROR_DEAD_OBJECT) {
                    // 设备断开
                    isRecording.set(false)
                    dataListener?.onError("AudioRecord 对象已失效")
                }
            }
        }
    }

    fun stopCapture() {
        // The recorder, not the flag: a dead device already cleared the flag, yet still holds it.
        if (audioRecord == null) return

        Log.i(TAG, "停止录音...")

        // 1. 打断循环
        isRecording.set(false)

        // 2. 等待线程结束
        try {
            // After one second, stop and release go ahead even if the thread is still inside read.
            captureThread?.join(1000) // 最多等 1s
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

        // 3. 释放资源
        try {
            audioRecord?.stop()
            audioRecord?.release()
        } catch (e: Exception) {
            // ignore
        }
        audioRecord = null
    }
}
