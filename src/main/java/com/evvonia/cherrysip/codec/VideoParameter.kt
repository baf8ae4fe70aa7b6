/*
 * Mutable holder of sent and received video statistics: Float loss rates, Int bit and frame rates,
 * all zero by default.
 */
package com.evvonia.cherrysip.codec

data class VideoParameter(
    /// 视频发送丢包率
    var sendLostPackets: Float = 0F,
    /// 视频码率
    var sendBitRate: Int = 0,
    // 视频发送帧率
    var sendFrameRate: Int = 0,
    /// 视频接收丢包率
    var recLostPackets: Float = 0F,
    // 视频接收码率
    var recBitRate: Int = 0,
    // 视频接收帧率
    var recFrameRate: Int = 0
)
