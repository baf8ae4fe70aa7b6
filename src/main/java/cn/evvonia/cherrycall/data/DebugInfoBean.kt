/*
 * Groups call statistics with decoder and encoder info in one mutable holder.
 */
package cn.evvonia.cherrycall.data

import com.evvonia.cherrysip.codec.CallStats
import com.evvonia.cherrysip.others.DecoderInfo
import com.evvonia.cherrysip.others.EncoderInfo

/**
 * Defaults pass zeros to each constructor, and every property is var, so it can be replaced later.
 */
data class DebugInfoBean(
    var callStats: CallStats = CallStats(),
    var decoderInfo: DecoderInfo = DecoderInfo(0, 0, 0),
    var encoderInfo: EncoderInfo = EncoderInfo(0, 0, 0, 0)
)
