/*
 * Reads the device's MediaCodecList to log video codec capabilities, to pick codec names by MIME
 * type, and to turn H.264 encoder profile/level pairs into Config.H264ProfileLevelId values.
 * logAllCodecInfo passes each video codec to logCodecDetails, which passes each video type to
 * logCapabilitiesForType. That method hands raw color format, profile and level integers to the
 * mapper functions and prints each label beside its raw value. The finder methods make a
 * hardware-only pass and then an any-codec pass over the list. Every public method builds its own
 * MediaCodecList and keeps no state, so the methods can be called in any order.
 */
package com.evvonia.cherrysip.media

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.util.Log
import com.evvonia.cherrysip.baresip.Config
import java.util.Locale

/**
 * Stateless singleton: the only field is the log tag, and each public entry point queries the
 * platform codec list again instead of caching it, so results follow whatever the platform reports
 * at call time.
 */
object CodecInfoHelper {

    /**
     * Shared by every Log call in this object, so filtering logcat on this tag shows the
     * capability dumps, the finder results and the AVC profile checks together.
     */
    private val TAG = "CodecInfoHelper"

    /**
     * Logs detailed information about all *video* media codecs found on the device.
     */
    fun logAllCodecInfo() {
        // Get info for all codecs (including non-hardware/deprecated ones if any)
        val codecList = MediaCodecList(MediaCodecList.ALL_CODECS)
        // The array keeps the platform's order, and the numbering in the dump follows it; the
        // finder methods below take the first match, so this same order decides which of several
        // equal codecs they choose.
        val codecInfos = codecList.codecInfos

        // Filter for video codecs
        val videoCodecInfos = codecInfos.filter { info ->
            info.supportedTypes.any { type ->
                type.startsWith("video/", ignoreCase = true) // Check if any supported type starts with "video/"
            }
        }

        // The count, the separators and the closing line are logged at info level, while all
        // per-codec details go out at debug level, so a logcat filtered to info and above shows
        // only this frame.
        Log.i(TAG, "发现 ${videoCodecInfos.size} 个 *视频* 编解码器:")
        Log.i(TAG, "======================================")

        // index + 1 numbers the codecs from 1 in the dump, so the first video codec appears as
        // "#1".
        videoCodecInfos.forEachIndexed { index, codecInfo ->
            logCodecDetails(index + 1, codecInfo) // Log details for each codec
            // A separator is printed after every codec, including the last, and is then followed
            // by the closing line at 38.
            Log.i(TAG, "--------------------------------------")
        }

        Log.i(TAG, "======================================")
    }

    /**
     * Logs the details of a single video MediaCodecInfo object.
     */
    private fun logCodecDetails(codecIndex: Int, codecInfo: MediaCodecInfo) {
        // Reads the codec's identity flags once and prints one debug line for each, before listing
        // its MIME types.
        val codecName = codecInfo.name
        val isEncoder = codecInfo.isEncoder
        val typeString = if (isEncoder) "编码器 (Encoder)" else "解码器 (Decoder)"

        Log.d(TAG, "视频编解码器 #$codecIndex:")
        Log.d(TAG, "  名称 (Name): $codecName")
        Log.d(TAG, "  类型 (Type): $typeString")
        // isHardwareAccelerated, isSoftwareOnly, isVendor and isAlias are MediaCodecInfo
        // properties added in API level 29, so this method needs a device at that level or above.
        Log.d(TAG, "  硬件加速 (Hardware Accelerated): ${codecInfo.isHardwareAccelerated}")
        Log.d(TAG, "  软件实现 (Software Only): ${codecInfo.isSoftwareOnly}")
        Log.d(TAG, "  供应商提供 (Vendor): ${codecInfo.isVendor}")
        Log.d(TAG, "  别名 (Alias): ${codecInfo.isAlias}")

        // --- Logging Supported MIME Types and their Capabilities ---
        val supportedTypes = codecInfo.supportedTypes
        // The count includes every type the codec declares, non-video ones too, because
        // logAllCodecInfo kept the codec as soon as any one of its types started with "video/".
        Log.d(TAG, "  支持的 MIME 类型 (${supportedTypes.size}):")

        // Only the video types go on to a capability lookup; the other types are just named, so a
        // mixed codec still shows its full type list.
        supportedTypes.forEach { mimeType ->
            // Double check if it's a video type before logging capabilities
            if (mimeType.startsWith("video/", ignoreCase = true)) {
                Log.d(TAG, "    - $mimeType")
                logCapabilitiesForType(codecInfo, mimeType)
            } else {
                // Non-video types are only listed, without capabilities
                Log.d(TAG, "    - $mimeType (非视频类型，但由此编解码器支持)")
            }
        }
    }

    /**
     * Logs the capabilities for a specific MIME type supported by a video codec.
     */
    private fun logCapabilitiesForType(codecInfo: MediaCodecInfo, mimeType: String) {
        // Ensure this is only called for video types if that's the context
        if (!mimeType.startsWith("video/", ignoreCase = true)) {
            // Returns before getCapabilitiesForType, so no capability lookup is made for a type
            // outside the "video/" prefix, whatever the caller passes.
            Log.w(TAG, "      尝试获取非视频类型 '$mimeType' 的能力，跳过...")
            return
        }

        try {
            // getCapabilitiesForType throws IllegalArgumentException when the codec does not
            // support the type; that case is logged as a warning at 137 and the remaining sections
            // for this type are skipped.
            val capabilities = codecInfo.getCapabilitiesForType(mimeType)

            // --- Video Capabilities ---
            capabilities.videoCapabilities?.let { videoCaps ->
                Log.d(TAG, "      [视频能力]")
                // The let block ends with Log.d, which returns an Int rather than null, so the
                // elvis warning after the block fires only when videoCapabilities itself is null.
                Log.d(TAG, "        支持宽度范围: ${videoCaps.supportedWidths}")
                Log.d(TAG, "        支持高度范围: ${videoCaps.supportedHeights}")
                Log.d(TAG, "        支持帧率范围: ${videoCaps.supportedFrameRates}")
                // Widths, heights, frame rates and bitrate are printed through the Range toString,
                // showing a lower and an upper bound for each.
                Log.d(TAG, "        比特率范围: ${videoCaps.bitrateRange}")
            } ?: Log.w(TAG, "      警告：视频编解码器 '$mimeType' 未报告视频能力！") // Shouldn't happen for video codecs

            // --- Audio Capabilities (Sometimes present in video codecs too) ---
            capabilities.audioCapabilities?.let { audioCaps ->
                Log.d(TAG, "      [音频能力 (可能存在于某些视频编解码器)]")
                // For a codec without audio capabilities audioCapabilities is null and this whole
                // block is skipped.
                Log.d(TAG, "        比特率范围: ${audioCaps.bitrateRange}")
                // supportedSampleRates can be null, in which case "N/A" is printed; the
                // supportedSampleRateRanges loop that follows still lists the ranges, one line
                // each.
                Log.d(TAG, "        支持采样率: ${audioCaps.supportedSampleRates?.contentToString() ?: "N/A"}")
                audioCaps.supportedSampleRateRanges?.forEach { range ->
                    Log.d(TAG, "          采样率范围: $range Hz")
                }
                Log.d(TAG, "        最大输入通道数: ${audioCaps.maxInputChannelCount}")
            }

            // --- Encoder Capabilities ---
            if (codecInfo.isEncoder) {
                // encoderCapabilities is read only for encoders; the safe call also skips the
                // block when an encoder reports none.
                capabilities.encoderCapabilities?.let { encoderCaps ->
                    Log.d(TAG, "      [编码器能力]")
                    Log.d(TAG, "        复杂度范围: ${encoderCaps.complexityRange}")
                }
            }


            // --- Color Formats ---
            val colorFormats = capabilities.colorFormats
            // An empty color format array prints nothing at all, not even a heading.
            if (colorFormats.isNotEmpty()) {
                Log.d(TAG, "      支持的颜色格式 (${colorFormats.size}):")
                colorFormats.forEach { format ->
                    // Map common formats to readable names
                    val formatName = colorFormatToString(format)
                    // The hex value is printed next to the label so that formats the mapper does
                    // not know stay identifiable; for example the value 21 prints as 0x15.
                    Log.d(TAG, "        - $formatName (0x${Integer.toHexString(format)})")
                }
            }

            // --- Profile and Level ---
            capabilities.profileLevels?.let { profileLevels ->
                if (profileLevels.isNotEmpty()) {
                    // The heading and list are skipped both when profileLevels is null and when it
                    // is empty.
                    Log.d(TAG, "      支持的 Profile / Level (${profileLevels.size}):")
                    // Each pair prints its label and its raw decimal value; the labels come from
                    // the MIME-specific mappers, so any type those mappers do not cover shows
                    // "N/A" with the number alone.
                    profileLevels.forEach { pl ->
                        Log.d(TAG, "        - Profile: ${profileToString(mimeType, pl.profile)} (${pl.profile}), Level: ${levelToString(mimeType, pl.level)} (${pl.level})")
                    }
                }
            }

        } catch (e: IllegalArgumentException) {
            // Either catch only logs, so the method returns normally and logCodecDetails moves on
            // to the next type; the generic catch also logs the stack trace.
            Log.w(TAG, "      无法获取 '$mimeType' 的功能: ${e.message}")
        } catch (e: Exception) {
            // Reached for any failure other than an unsupported type, including errors thrown
            // while formatting the capability values above.
            Log.e(TAG, "      获取 '$mimeType' 功能时发生意外错误", e)
        }
    }

    /**
     * Prints a line only when isFeatureSupported reports the feature, so unsupported features
     * leave no trace; any exception from the check is logged as a warning and swallowed instead of
     * propagating.
     */
    private fun logFeature(
        capabilities: MediaCodecInfo.CodecCapabilities,
        feature: String,
        featureName: String
    ) {
        try {
            if (capabilities.isFeatureSupported(feature)) {
                Log.d(TAG, "      特性: 支持 $featureName ($feature)")
            }
        } catch (e: Exception) {
            Log.w(TAG, "      检查特性 '$featureName' 时出错: ${e.message}")
        }
    }
    /**
     * 查找支持指定视频 MIME 类型的视频解码器。
     * 优先查找硬件加速解码器。
     */
    fun findDecoderForType(mimeType: String): String {
        // The list is built again on each call; the two firstOrNull passes below both read this
        // same array in platform order.
        val codecList = MediaCodecList(MediaCodecList.ALL_CODECS)
        val codecInfos = codecList.codecInfos

        // 1. 优先查找硬件加速的视频解码器
        val hwDecoder = codecInfos.firstOrNull { codecInfo ->
            !codecInfo.isEncoder &&
            codecInfo.isHardwareAccelerated &&
            codecInfo.supportedTypes.any { it.equals(mimeType, ignoreCase = true) }
        }
        // First pass: decoders that report hardware acceleration and declare exactly this MIME
        // type, compared without case, so "VIDEO/AVC" matches "video/avc".
        if (hwDecoder != null) {
            Log.i(TAG, "为 '$mimeType' 找到了硬件解码器: ${hwDecoder.name}")
            return hwDecoder.name
        }

        // 2. 如果没有硬件加速的，查找任何一个视频解码器 (作为备选)
        val anyDecoder = codecInfos.firstOrNull { codecInfo ->
            !codecInfo.isEncoder &&
            codecInfo.supportedTypes.any { it.equals(mimeType, ignoreCase = true) }
        }
        // Second pass drops the hardware condition; any hardware decoder for this type would
        // already have been returned above, so a match here is one that does not report hardware
        // acceleration.
        if (anyDecoder != null) {
            Log.i(TAG, "为 '$mimeType' 找到了一个解码器 (非硬件或无法确定): ${anyDecoder.name}")
            return anyDecoder.name
        }

        Log.w(TAG, "未找到任何支持 '$mimeType' 的解码器。")
        // An empty name means no decoder declares the type, so callers must test for an empty
        // result before using it as a codec name.
        return ""
    }

    /**
     * 查找支持指定视频 MIME 类型的视频编码器。
     * 优先查找硬件加速编码器，找不到时再查找任意编码器。
     * preferVbr 为 true 时，只接受报告支持 VBR 码率模式的编码器。
     */
    fun findEncoderForType(mimeType: String, preferVbr: Boolean = false): String {
        // Same two-pass order as findDecoderForType, with the extra VBR condition applied in both
        // passes when preferVbr is true.
        val codecList = MediaCodecList(MediaCodecList.ALL_CODECS)
        val codecInfos = codecList.codecInfos

        // 1. 优先查找硬件加速的视频编码器
        val hwEncoder = codecInfos.firstOrNull { codecInfo ->
            codecInfo.isEncoder &&
            codecInfo.isHardwareAccelerated &&
            codecInfo.supportedTypes.any { it.equals(mimeType, ignoreCase = true) } &&
            (!preferVbr || supportsVbrForMimeType(codecInfo, mimeType)) // 可选：检查 VBR 支持
        }
        // With preferVbr false the inserted text is empty, so the message reads as a plain
        // hardware encoder hit.
        if (hwEncoder != null) {
            Log.i(TAG, "为 '$mimeType' 找到了硬件 ${if (preferVbr) "支持 VBR 的" else ""}编码器: ${hwEncoder.name}")
            return hwEncoder.name
        }

        // 2. 如果没有找到硬件编码器，查找任何支持该类型的编码器
         val anyEncoder = codecInfos.firstOrNull { codecInfo ->
            codecInfo.isEncoder &&
            codecInfo.supportedTypes.any { it.equals(mimeType, ignoreCase = true) } &&
            (!preferVbr || supportsVbrForMimeType(codecInfo, mimeType)) // 再次考虑 VBR
        }
        // When preferVbr is true, an encoder that supports this type but reports no VBR support is
        // rejected here as well, so a device whose only encoders lack VBR gets an empty result.
        if (anyEncoder != null) {
            Log.i(TAG, "为 '$mimeType' 找到了一个 ${if (preferVbr) "支持 VBR 的" else ""}${if (anyEncoder.isHardwareAccelerated) "硬件" else "软件"}编码器: ${anyEncoder.name}")
            return anyEncoder.name
        }

        Log.w(TAG, "未找到任何${if (preferVbr) "支持 VBR 的" else ""}支持 '$mimeType' 的编码器。")
        // An empty name signals that no encoder met the conditions; the warning names the VBR
        // condition only when it was requested.
        return ""
    }

    /**
     * (辅助函数) 检查编码器对指定 MIME 类型是否支持 VBR 码率模式。
     */
    private fun supportsVbrForMimeType(codecInfo: MediaCodecInfo, mimeType: String): Boolean {
        // Decoders have no encoder capabilities, so they are rejected before
        // getCapabilitiesForType is called.
        if (!codecInfo.isEncoder) return false // Only applies to encoders
        try {
            val capabilities = codecInfo.getCapabilitiesForType(mimeType)
            // A null encoderCapabilities counts as no VBR support, so the method returns false
            // rather than throwing.
            return capabilities.encoderCapabilities?.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR) ?: false
        } catch (e: Exception) {
            // Any failure, such as an unsupported type making getCapabilitiesForType throw, is
            // logged and treated as no VBR support, so the finder simply skips that encoder.
            Log.w(TAG,"检查编码器 ${codecInfo.name} 的 VBR 支持时出错: ${e.message}")
            return false
        }
    }

    // --- 添加辅助函数以将常见的颜色格式整数值转换为可读字符串 ---
    private fun colorFormatToString(format: Int): String {
        // Matches the exact constant value; a value not listed, including any combined or newer
        // format, falls to the Unknown label, while the caller still prints its hex form.
        return when (format) {
            // Common YUV Formats
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar -> "COLOR_FormatYUV420Planar (I420)"
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar -> "COLOR_FormatYUV420PackedPlanar (NV12)"
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar -> "COLOR_FormatYUV420SemiPlanar (NV21)"
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar -> "COLOR_FormatYUV420PackedSemiPlanar"
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV422Planar -> "COLOR_FormatYUV422Planar"
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV422PackedPlanar -> "COLOR_FormatYUV422PackedPlanar"
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV422SemiPlanar -> "COLOR_FormatYUV422SemiPlanar"
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV422PackedSemiPlanar ->"COLOR_FormatYUV422PackedSemiPlanar"
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV444Interleaved -> "COLOR_FormatYUV444Interleaved"
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYCbYCr -> "COLOR_FormatYCbYCr"
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYCrYCb -> "COLOR_FormatYCrYCb"
            MediaCodecInfo.CodecCapabilities.COLOR_FormatCbYCrY -> "COLOR_FormatCbYCrY"
            MediaCodecInfo.CodecCapabilities.COLOR_FormatCrYCbY -> "COLOR_FormatCrYCbY"

            // Flexible YUV
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible -> "COLOR_FormatYUV420Flexible"
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV422Flexible -> "COLOR_FormatYUV422Flexible"
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV444Flexible -> "COLOR_FormatYUV444Flexible"

            MediaCodecInfo.CodecCapabilities.COLOR_Format24bitRGB888 -> "COLOR_Format24bitRGB888"
            MediaCodecInfo.CodecCapabilities.COLOR_Format32bitARGB8888 -> "COLOR_Format32bitARGB8888"
            MediaCodecInfo.CodecCapabilities.COLOR_Format32bitBGRA8888 -> "COLOR_Format32bitBGRA8888"
            MediaCodecInfo.CodecCapabilities.COLOR_Format16bitRGB565 -> "COLOR_Format16bitRGB565"
            MediaCodecInfo.CodecCapabilities.COLOR_Format32bitABGR8888 -> "COLOR_Format32bitABGR8888"
            MediaCodecInfo.CodecCapabilities.COLOR_FormatRGBFlexible -> "COLOR_FormatRGBFlexible"
            MediaCodecInfo.CodecCapabilities.COLOR_FormatRGBAFlexible -> "COLOR_FormatRGBAFlexible"

            // Raw Formats
            MediaCodecInfo.CodecCapabilities.COLOR_FormatRawBayer8bit -> "COLOR_FormatRawBayer8bit"
            MediaCodecInfo.CodecCapabilities.COLOR_FormatRawBayer10bit -> "COLOR_FormatRawBayer10bit"
            MediaCodecInfo.CodecCapabilities.COLOR_FormatRawBayer8bitcompressed -> "COLOR_FormatRawBayer8bitcompressed"
            MediaCodecInfo.CodecCapabilities.COLOR_FormatL8 -> "COLOR_FormatL8"
            MediaCodecInfo.CodecCapabilities.COLOR_FormatL16 -> "COLOR_FormatL16"
            MediaCodecInfo.CodecCapabilities.COLOR_FormatL24 -> "COLOR_FormatL24"
            MediaCodecInfo.CodecCapabilities.COLOR_FormatL32 -> "COLOR_FormatL32"


            // Specific Vendor Formats
            MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar -> "COLOR_TI_FormatYUV420PackedSemiPlanar" // TI specific
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface -> "COLOR_FormatSurface" // Used with Surface input

            else -> "未知 (Unknown)"
        }
    }

    // --- 添加辅助函数以将 Profile 和 Level 整数值转换为可读字符串 ---
    // 这些映射相对复杂且特定于编解码器类型 (AVC, HEVC, etc.)

    private fun profileToString(mime: String, profile: Int): String {
        // Lowercasing with Locale.ROOT lets mixed-case types reach the MediaFormat constants,
        // which are lowercase, and avoids locale-specific case rules such as Turkish dotted and
        // dotless i.
        return when (mime.lowercase(Locale.ROOT)) {
            MediaFormat.MIMETYPE_VIDEO_AVC -> avcProfileToString(profile)
            MediaFormat.MIMETYPE_VIDEO_HEVC -> hevcProfileToString(profile)
            MediaFormat.MIMETYPE_VIDEO_MPEG4 -> mpeg4ProfileToString(profile)
            MediaFormat.MIMETYPE_VIDEO_H263 -> h263ProfileToString(profile)
            MediaFormat.MIMETYPE_VIDEO_VP8 -> vp8ProfileToString(profile)
            MediaFormat.MIMETYPE_VIDEO_VP9 -> vp9ProfileToString(profile)
            MediaFormat.MIMETYPE_VIDEO_AV1 -> av1ProfileToString(profile)
            else -> "N/A"
        }
    }

    private fun levelToString(mime: String, level: Int): String {
        // Uses the same lowercasing and MIME dispatch as profileToString, so a profile and its
        // level are always labelled by the same codec family.
        return when (mime.lowercase(Locale.ROOT)) {
            MediaFormat.MIMETYPE_VIDEO_AVC -> avcLevelToString(level)
            MediaFormat.MIMETYPE_VIDEO_HEVC -> hevcLevelToString(level)
            MediaFormat.MIMETYPE_VIDEO_MPEG4 -> mpeg4LevelToString(level)
            MediaFormat.MIMETYPE_VIDEO_H263 -> h263LevelToString(level)
            MediaFormat.MIMETYPE_VIDEO_VP8 -> vp8LevelToString(level)
            MediaFormat.MIMETYPE_VIDEO_VP9 -> vp9LevelToString(level)
            MediaFormat.MIMETYPE_VIDEO_AV1 -> av1LevelToString(level)
            else -> "N/A"
        }
    }

    // --- Specific Profile/Level String Mappers ---

    private fun hevcProfileToString(profile: Int): String {
        // Exact-value lookup of HEVC profile constants; a profile value without a branch here
        // prints "Unknown" next to its raw number.
        return when (profile) {
            MediaCodecInfo.CodecProfileLevel.HEVCProfileMain -> "Main" // 1 << 0
            MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10 -> "Main10" // 1 << 1
            MediaCodecInfo.CodecProfileLevel.HEVCProfileMainStill -> "MainStill" // 1 << 2
            MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10 -> "Main10HDR10"
            MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10Plus -> "Main10HDR10Plus"
            else -> "Unknown"
        }
    }

    private fun hevcLevelToString(level: Int): String {
        // Each HEVC level constant encodes both tier and level, so the label carries the tier name
        // first, e.g. HEVCHighTierLevel41 becomes "High 4.1".
        return when (level) {
            MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel1 -> "Main 1" // 1 << 0
            MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel1 -> "High 1" // 1 << 1
            MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel2 -> "Main 2" // 1 << 2
            MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel2 -> "High 2" // 1 << 3
            MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel21 -> "Main 2.1"// 1 << 4
            MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel21 -> "High 2.1" // 1 << 5
            MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel3 -> "Main 3" // 1 << 6
            MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel3 -> "High 3" // 1 << 7
            MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel31 -> "Main 3.1" // 1 << 8
            MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel31 -> "High 3.1" // 1 << 9
            MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel4 -> "Main 4" // 1 << 10
            MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel4 -> "High 4" // 1 << 11
            MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel41 -> "Main 4.1" // 1 << 12
            MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel41 -> "High 4.1" // 1 << 13
            MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel5 -> "Main 5" // 1 << 14
            MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel5 -> "High 5" // 1 << 15

            MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel51 -> "Main 5.1" // 1 << 16
            MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel51 -> "High 5.1" // 1 << 17
            MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel52 -> "Main 5.2" // 1 << 18
            MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel52 -> "High 5.2" // 1 << 19
            MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel6 -> "Main 6" // 1 << 20
            MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel6 -> "High 6" // 1 << 21
            MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel61 -> "Main 6.1" // 1 << 22
            MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel61 -> "High 6.1" // 1 << 23
            MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel62 -> "Main 6.2" // 1 << 24
            MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel62 -> "High 6.2" // 1 << 25

            else -> "Unknown"
        }
    }
    /**
     * Exact-value lookup of MPEG-4 Visual profile constants; an unmatched value becomes "Unknown".
     */
    private fun mpeg4ProfileToString(profile: Int): String {
        return when (profile) {
            MediaCodecInfo.CodecProfileLevel.MPEG4ProfileSimple -> "Simple" // 1 << 0
            MediaCodecInfo.CodecProfileLevel.MPEG4ProfileSimpleScalable -> "SimpleScalable" // 1 << 1
            MediaCodecInfo.CodecProfileLevel.MPEG4ProfileCore -> "Core" // 1 << 2
            MediaCodecInfo.CodecProfileLevel.MPEG4ProfileMain -> "Main" // 1 << 3

            MediaCodecInfo.CodecProfileLevel.MPEG4ProfileScalableTexture -> "ScalableTexture" // (1 << 5)
            MediaCodecInfo.CodecProfileLevel.MPEG4ProfileSimpleFace -> "SimpleFace" // (1 << 6)
            MediaCodecInfo.CodecProfileLevel.MPEG4ProfileSimpleFBA -> "SimpleFBA" // (1 << 7)
            MediaCodecInfo.CodecProfileLevel.MPEG4ProfileBasicAnimated -> "BasicAnimated" // (1 << 8)
            MediaCodecInfo.CodecProfileLevel.MPEG4ProfileHybrid -> "Hybrid" // (1 << 9)

            MediaCodecInfo.CodecProfileLevel.MPEG4ProfileAdvancedRealTime -> "AdvancedRealTime" // (1 << 10)
            MediaCodecInfo.CodecProfileLevel.MPEG4ProfileCoreScalable -> "CoreScalable"  // (1 << 11)
            MediaCodecInfo.CodecProfileLevel.MPEG4ProfileAdvancedCoding -> "AdvancedCoding" // (1 << 12)
            MediaCodecInfo.CodecProfileLevel.MPEG4ProfileAdvancedCore -> "AdvancedCore" // (1 << 13)
            MediaCodecInfo.CodecProfileLevel.MPEG4ProfileAdvancedScalable -> "AdvancedScalable" // (1 << 14)
            MediaCodecInfo.CodecProfileLevel.MPEG4ProfileAdvancedSimple -> "AdvancedSimple" // (1 << 15)

            else -> "Unknown"
        }
    }

    /**
     * Converts a MPEG-4 Visual level constant to a human-readable string.
     */
    private fun mpeg4LevelToString(level: Int): String {
        // Letter suffixes such as "0b", "3b" and "4a" are kept as part of the level label rather
        // than turned into decimals.
        return when (level) {
            MediaCodecInfo.CodecProfileLevel.MPEG4Level0 -> "0"
            MediaCodecInfo.CodecProfileLevel.MPEG4Level0b -> "0b"
            MediaCodecInfo.CodecProfileLevel.MPEG4Level1 -> "1"
            MediaCodecInfo.CodecProfileLevel.MPEG4Level2 -> "2"
            MediaCodecInfo.CodecProfileLevel.MPEG4Level3 -> "3"
            MediaCodecInfo.CodecProfileLevel.MPEG4Level3b -> "3b"
            MediaCodecInfo.CodecProfileLevel.MPEG4Level4 -> "4"
            MediaCodecInfo.CodecProfileLevel.MPEG4Level4a -> "4a"
            MediaCodecInfo.CodecProfileLevel.MPEG4Level5 -> "5"
            MediaCodecInfo.CodecProfileLevel.MPEG4Level6 -> "6"

            else -> "Unknown"
        }
    }

    /**
     * Exact-value lookup of H.263 profile constants, returning "Unknown" for any other value.
     */
    private fun h263ProfileToString(profile: Int): String {
        return when (profile) {
            MediaCodecInfo.CodecProfileLevel.H263ProfileBaseline -> "Baseline"
            MediaCodecInfo.CodecProfileLevel.H263ProfileH320Coding -> "H320Coding"
            MediaCodecInfo.CodecProfileLevel.H263ProfileBackwardCompatible -> "BackwardCompatible"
            MediaCodecInfo.CodecProfileLevel.H263ProfileISWV2 -> "ISWV2"
            MediaCodecInfo.CodecProfileLevel.H263ProfileISWV3 -> "ISWV3"
            MediaCodecInfo.CodecProfileLevel.H263ProfileHighCompression -> "HighCompression"
            MediaCodecInfo.CodecProfileLevel.H263ProfileInternet -> "Internet"
            MediaCodecInfo.CodecProfileLevel.H263ProfileInterlace -> "Interlace"
            MediaCodecInfo.CodecProfileLevel.H263ProfileHighLatency -> "HighLatency"
            else -> "Unknown"
        }
    }

    /**
     * H.263 levels are labelled with their two-digit level number, e.g. H263Level45 gives "45".
     */
    private fun h263LevelToString(level: Int): String {
        return when (level) {
            MediaCodecInfo.CodecProfileLevel.H263Level10 -> "10"
            MediaCodecInfo.CodecProfileLevel.H263Level20 -> "20"
            MediaCodecInfo.CodecProfileLevel.H263Level30 -> "30"
            MediaCodecInfo.CodecProfileLevel.H263Level40 -> "40"
            MediaCodecInfo.CodecProfileLevel.H263Level45 -> "45"
            MediaCodecInfo.CodecProfileLevel.H263Level50 -> "50"
            MediaCodecInfo.CodecProfileLevel.H263Level60 -> "60"
            MediaCodecInfo.CodecProfileLevel.H263Level70 -> "70"
            else -> "Unknown"
        }
    }

    /**
     * Only VP8ProfileMain has a label; every other profile value returns "Unknown".
     */
    private fun vp8ProfileToString(profile: Int): String {
        return when (profile) {
            MediaCodecInfo.CodecProfileLevel.VP8ProfileMain -> "Main"
            else -> "Unknown"
        }
    }

    /**
     * The four VP8 level constants are labelled by version number; other values return "Unknown".
     */
    private fun vp8LevelToString(level: Int): String {
        return when (level) {
            MediaCodecInfo.CodecProfileLevel.VP8Level_Version0 -> "Version0"
            MediaCodecInfo.CodecProfileLevel.VP8Level_Version1 -> "Version1"
            MediaCodecInfo.CodecProfileLevel.VP8Level_Version2 -> "Version2"
            MediaCodecInfo.CodecProfileLevel.VP8Level_Version3 -> "Version3"
            else -> "Unknown"
        }
    }

    /**
     * Exact-value lookup of VP9 profile constants, including the HDR and HDR10Plus variants, each
     * with its own label.
     */
    private fun vp9ProfileToString(profile: Int): String {
        return when (profile) {
            MediaCodecInfo.CodecProfileLevel.VP9Profile0 -> "Profile0 (8-bit)"
            MediaCodecInfo.CodecProfileLevel.VP9Profile1 -> "Profile1 (8-bit)"
            MediaCodecInfo.CodecProfileLevel.VP9Profile2 -> "Profile2 (10-bit)"
            MediaCodecInfo.CodecProfileLevel.VP9Profile3 -> "Profile3 (10-bit)"
            MediaCodecInfo.CodecProfileLevel.VP9Profile2HDR -> "Profile2HDR (10-bit HDR)"
            MediaCodecInfo.CodecProfileLevel.VP9Profile3HDR -> "Profile3HDR (10-bit HDR)"
            MediaCodecInfo.CodecProfileLevel.VP9Profile2HDR10Plus -> "Profile2HDR10Plus"
            MediaCodecInfo.CodecProfileLevel.VP9Profile3HDR10Plus -> "Profile3HDR10Plus"
            else -> "Unknown"
        }
    }

    /**
     * Two-digit constant names become dotted labels, e.g. VP9Level41 gives "4.1".
     */
    private fun vp9LevelToString(level: Int): String {
        return when (level) {
            MediaCodecInfo.CodecProfileLevel.VP9Level1 -> "1"
            MediaCodecInfo.CodecProfileLevel.VP9Level11 -> "1.1"
            MediaCodecInfo.CodecProfileLevel.VP9Level2 -> "2"
            MediaCodecInfo.CodecProfileLevel.VP9Level21 -> "2.1"
            MediaCodecInfo.CodecProfileLevel.VP9Level3 -> "3"
            MediaCodecInfo.CodecProfileLevel.VP9Level31 -> "3.1"
            MediaCodecInfo.CodecProfileLevel.VP9Level4 -> "4"
            MediaCodecInfo.CodecProfileLevel.VP9Level41 -> "4.1"
            MediaCodecInfo.CodecProfileLevel.VP9Level5 -> "5"
            MediaCodecInfo.CodecProfileLevel.VP9Level51 -> "5.1"
            MediaCodecInfo.CodecProfileLevel.VP9Level52 -> "5.2"
            MediaCodecInfo.CodecProfileLevel.VP9Level6 -> "6"
            MediaCodecInfo.CodecProfileLevel.VP9Level61 -> "6.1"
            MediaCodecInfo.CodecProfileLevel.VP9Level62 -> "6.2"
            else -> "Unknown"
        }
    }

    /**
     * Exact-value lookup of AV1 profile constants; unmatched values give "Unknown".
     */
    private fun av1ProfileToString(profile: Int): String {
        return when (profile) {
            MediaCodecInfo.CodecProfileLevel.AV1ProfileMain8 -> "Main8"
            MediaCodecInfo.CodecProfileLevel.AV1ProfileMain10 -> "Main10"
            MediaCodecInfo.CodecProfileLevel.AV1ProfileMain10HDR10 -> "Main10HDR10"
            MediaCodecInfo.CodecProfileLevel.AV1ProfileMain10HDR10Plus -> "Main10HDR10Plus"
            else -> "Unknown"
        }
    }

    /**
     * AV1 levels are labelled major.minor, with a ".0" minor dropped, so AV1Level5 gives "5" and
     * AV1Level51 gives "5.1".
     */
    private fun av1LevelToString(level: Int): String {
        return when (level) {
            MediaCodecInfo.CodecProfileLevel.AV1Level2 -> "2"
            MediaCodecInfo.CodecProfileLevel.AV1Level21 -> "2.1"
            MediaCodecInfo.CodecProfileLevel.AV1Level22 -> "2.2"
            MediaCodecInfo.CodecProfileLevel.AV1Level23 -> "2.3"
            MediaCodecInfo.CodecProfileLevel.AV1Level3 -> "3"
            MediaCodecInfo.CodecProfileLevel.AV1Level31 -> "3.1"
            MediaCodecInfo.CodecProfileLevel.AV1Level32 -> "3.2"
            MediaCodecInfo.CodecProfileLevel.AV1Level33 -> "3.3"
            MediaCodecInfo.CodecProfileLevel.AV1Level4 -> "4"
            MediaCodecInfo.CodecProfileLevel.AV1Level41 -> "4.1"
            MediaCodecInfo.CodecProfileLevel.AV1Level42 -> "4.2"
            MediaCodecInfo.CodecProfileLevel.AV1Level43 -> "4.3"
            MediaCodecInfo.CodecProfileLevel.AV1Level5 -> "5"
            MediaCodecInfo.CodecProfileLevel.AV1Level51 -> "5.1"
            MediaCodecInfo.CodecProfileLevel.AV1Level52 -> "5.2"
            MediaCodecInfo.CodecProfileLevel.AV1Level53 -> "5.3"
            MediaCodecInfo.CodecProfileLevel.AV1Level6 -> "6"
            MediaCodecInfo.CodecProfileLevel.AV1Level61 -> "6.1"
            MediaCodecInfo.CodecProfileLevel.AV1Level62 -> "6.2"
            MediaCodecInfo.CodecProfileLevel.AV1Level63 -> "6.3"
            MediaCodecInfo.CodecProfileLevel.AV1Level7 -> "7"
            MediaCodecInfo.CodecProfileLevel.AV1Level71 -> "7.1"
            MediaCodecInfo.CodecProfileLevel.AV1Level72 -> "7.2"
            MediaCodecInfo.CodecProfileLevel.AV1Level73 -> "7.3"
            else -> "Unknown"
        }
    }

    /**
     * Exact-value lookup of AAC object type constants; unmatched values give "Unknown".
     */
    private fun aacProfileToString(profile: Int): String {
        return when (profile) {
            // --- Standard AAC Profiles ---
            MediaCodecInfo.CodecProfileLevel.AACObjectMain -> "Main"
            MediaCodecInfo.CodecProfileLevel.AACObjectLC -> "LC (Low Complexity)"
            MediaCodecInfo.CodecProfileLevel.AACObjectSSR -> "SSR (Scalable Sample Rate)"
            MediaCodecInfo.CodecProfileLevel.AACObjectLTP -> "LTP (Long Term Prediction)"
            MediaCodecInfo.CodecProfileLevel.AACObjectHE -> "HE (High Efficiency v1 / AAC+)"
            MediaCodecInfo.CodecProfileLevel.AACObjectScalable -> "Scalable"
            MediaCodecInfo.CodecProfileLevel.AACObjectERLC -> "ER LC (Error Resilient LC)"
            MediaCodecInfo.CodecProfileLevel.AACObjectLD -> "LD (Low Delay)"
            MediaCodecInfo.CodecProfileLevel.AACObjectHE_PS -> "HE-PS (High Efficiency v2 / AAC++ / Parametric Stereo)"
            MediaCodecInfo.CodecProfileLevel.AACObjectELD -> "ELD (Enhanced Low Delay)"
            MediaCodecInfo.CodecProfileLevel.AACObjectXHE -> "xHE (Extended High Efficiency)"

            else -> "Unknown"
        }
    }




    /**
     * Lists every AVC encoder, hardware or not, with each profile/level pair in hex beside its
     * label.
     */
    fun logSupportedAvcProfiles() {
        Log.i(TAG, "--- Supported AVC Encoder Profiles and Levels ---")
        val codecList = MediaCodecList(MediaCodecList.ALL_CODECS)
        val codecInfos = codecList.codecInfos

        for (codecInfo in codecInfos) {
            // A codec is skipped unless it is an encoder that declares video/avc, compared without
            // case.
            if (!codecInfo.isEncoder) continue
            if (codecInfo.supportedTypes.none { it.equals(MediaFormat.MIMETYPE_VIDEO_AVC, ignoreCase = true) }) continue

            Log.i(TAG, "Encoder: ${codecInfo.name}")
            try {
                // Only IllegalArgumentException is caught here, so any other exception thrown
                // while reading capabilities propagates out of this method.
                val capabilities = codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC)
                capabilities.profileLevels?.forEach { pl ->
                    Log.d(TAG, "  > Profile: ${avcProfileToString(pl.profile)} (0x${Integer.toHexString(pl.profile)}), Level: ${avcLevelToString(pl.level)} (0x${Integer.toHexString(pl.level)})")
                }
            } catch (e: IllegalArgumentException) {
                Log.e(TAG, "Could not get capabilities for ${codecInfo.name}", e)
            }
        }
        Log.i(TAG, "--------------------------------------------------")
    }

    /**
     * 检查是否支持指定的 AVC Profile 和 Level
     * @param targetProfile 目标配置, 如 MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
     * @param targetLevel 目标级别, 如 MediaCodecInfo.CodecProfileLevel.AVCLevel41 (对应 1080p)
     * @return 如果支持返回 true，否则返回 false
     */
    fun isAvcProfileAndLevelSupported(targetProfile: Int, targetLevel: Int): Boolean {
        // also logs the warning first and still yields false, so a device without an AVC encoder
        // returns false without a capability lookup.
        val avcEncoder = getAvcEncoderInfo() ?: return false.also { Log.w(TAG, "No AVC encoder found on this device.") }

        try {
            val capabilities = avcEncoder.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC)
            // Only the first AVC encoder from getAvcEncoderInfo is checked, so pairs reported by
            // other AVC encoders on the device are not considered.
            capabilities.profileLevels?.forEach { pl ->
                if (pl.profile == targetProfile && pl.level >= targetLevel) {
                    Log.i(TAG, "Device (${avcEncoder.name}) supports Profile: ${avcProfileToString(targetProfile)} at Level: ${avcLevelToString(targetLevel)}")
                    // forEach is inline, so this return leaves isAvcProfileAndLevelSupported
                    // itself, not just the lambda, on the first matching pair.
                    return true
                }
            }
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "Error getting capabilities for ${avcEncoder.name}", e)
        }

        // Reached when no pair matched, when profileLevels was null, or after a caught
        // IllegalArgumentException; all three end in false.
        Log.w(TAG, "Device does NOT support Profile: ${avcProfileToString(targetProfile)} at Level: ${avcLevelToString(targetLevel)}")
        return false
    }

    // --- Helper functions ---
    private fun getAvcEncoderInfo(): MediaCodecInfo? {
        // Returns the first AVC encoder in platform order, whether hardware or software, or null
        // when none exists.
        val codecList = MediaCodecList(MediaCodecList.ALL_CODECS)
        return codecList.codecInfos.firstOrNull { info ->
            info.isEncoder && info.supportedTypes.any { it.equals(MediaFormat.MIMETYPE_VIDEO_AVC, ignoreCase = true) }
        }
    }

    /**
     * Shared by logSupportedAvcProfiles and isAvcProfileAndLevelSupported; any profile value
     * without a branch here gives "Unknown".
     */
    private fun avcProfileToString(profile: Int): String {
        return when (profile) {
            MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline -> "Baseline"
            MediaCodecInfo.CodecProfileLevel.AVCProfileMain -> "Main"
            MediaCodecInfo.CodecProfileLevel.AVCProfileExtended -> "Extended"
            MediaCodecInfo.CodecProfileLevel.AVCProfileHigh -> "High"
            MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10 -> "High 10"
            MediaCodecInfo.CodecProfileLevel.AVCProfileHigh422 -> "High 4:2:2"
            MediaCodecInfo.CodecProfileLevel.AVCProfileHigh444 -> "High 4:4:4 Predictive"
            MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedBaseline -> "Constrained Baseline"
            MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedHigh -> "Constrained High"
            else -> "Unknown"
        }
    }

    /**
     * Labels each AVC level constant with its dotted number; "1b" stays a separate label between
     * "1" and "1.1", matching the order of the bit values.
     */
    private fun avcLevelToString(level: Int): String {
        return when (level) {
            MediaCodecInfo.CodecProfileLevel.AVCLevel1 -> "1"
            MediaCodecInfo.CodecProfileLevel.AVCLevel1b -> "1b"
            MediaCodecInfo.CodecProfileLevel.AVCLevel11 -> "1.1"
            MediaCodecInfo.CodecProfileLevel.AVCLevel12 -> "1.2"
            MediaCodecInfo.CodecProfileLevel.AVCLevel13 -> "1.3"
            MediaCodecInfo.CodecProfileLevel.AVCLevel2 -> "2"
            MediaCodecInfo.CodecProfileLevel.AVCLevel21 -> "2.1"
            MediaCodecInfo.CodecProfileLevel.AVCLevel22 -> "2.2"
            MediaCodecInfo.CodecProfileLevel.AVCLevel3 -> "3"
            MediaCodecInfo.CodecProfileLevel.AVCLevel31 -> "3.1"
            MediaCodecInfo.CodecProfileLevel.AVCLevel32 -> "3.2"
            MediaCodecInfo.CodecProfileLevel.AVCLevel4 -> "4"
            MediaCodecInfo.CodecProfileLevel.AVCLevel41 -> "4.1"
            MediaCodecInfo.CodecProfileLevel.AVCLevel42 -> "4.2"
            MediaCodecInfo.CodecProfileLevel.AVCLevel5 -> "5"
            MediaCodecInfo.CodecProfileLevel.AVCLevel51 -> "5.1"
            MediaCodecInfo.CodecProfileLevel.AVCLevel52 -> "5.2"
            MediaCodecInfo.CodecProfileLevel.AVCLevel6 -> "6"
            MediaCodecInfo.CodecProfileLevel.AVCLevel61 -> "6.1"
            MediaCodecInfo.CodecProfileLevel.AVCLevel62 -> "6.2"
            else -> "Unknown"
        }
    }

    /**
     * @param pl The MediaCodecInfo.CodecProfileLevel object from the device capabilities.
     * @return Config.H264ProfileLevelId 格式的对象。
     */
    private fun convertAvcProfileLevelToH264Id(pl: MediaCodecInfo.CodecProfileLevel): Config.H264ProfileLevelId {
        val profileIdc: Int
        // Constraint Flags:
        //    constraint_set0_flag (0x80): 表示符合 Baseline Profile 的一些约束。
        //    constraint_set1_flag (0x40): 表示符合 Main Profile 的一些约束。
        //    constraint_set2_flag (0x20): 表示符合 Extended Profile 的一些约束。
        val constraintFlags: Int
        // MediaCodecInfo reports the level as one bit (AVCLevel1 = 1 up to AVCLevel62 = 0x80000);
        // its position picks the H.264 level_idc, 10 x the level (1b as 9), e.g. AVCLevel41 -> 41.
        val levelIdc: Int = listOf(10, 9, 11, 12, 13, 20, 21, 22, 30, 31, 32, 40, 41, 42, 50, 51, 52, 60, 61, 62)
            .getOrElse(Integer.numberOfTrailingZeros(pl.level)) { 0 }
        // Example: a High profile pair at AVCLevel41 (0x1000) has 12 trailing zeros, so the level
        // comes from index 12 and the result is H264ProfileLevelId(100, 0, 41). A level of 0 has
        // 32 trailing zeros, which is past the table, so levelIdc becomes 0.
        when (pl.profile) {
            MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline,
            MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedBaseline -> {
                // Constrained Baseline shares this branch, so it produces exactly the same three
                // values as plain Baseline.
                profileIdc = 66
                constraintFlags = 0xE0 // constraint_set0/1/2 均置位
            }
            MediaCodecInfo.CodecProfileLevel.AVCProfileMain -> {
                profileIdc = 77
                constraintFlags = 0
            }
            MediaCodecInfo.CodecProfileLevel.AVCProfileHigh,
            MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedHigh -> {
                profileIdc = 100
                constraintFlags = 0
            }
            else -> {
                Log.w(TAG, "未知/不支持的 AVC Profile (${pl.profile})，默认使用 Baseline 映射。")
                // Profiles such as Extended or High 10 get the Baseline profile_idc and flags but
                // keep the level computed above.
                return Config.H264ProfileLevelId(66, 0xE0, levelIdc)
            }
        }

        // Arguments are passed in the order profile_idc, constraint flags, level_idc.
        return Config.H264ProfileLevelId(profileIdc, constraintFlags, levelIdc)
    }

    /**
     * 查找设备上第一个支持 "video/avc" (H.264) 的硬件编码器，
     * 并将其支持的 Profile/Level 组合转换为 Config.H264ProfileLevelId 列表。
     *
     * @return Config.H264ProfileLevelId 的列表。如果没有找到硬件编码器，将返回一个空列表。
     */
    fun getAvcHardwareEncoderProfiles(): List<Config.H264ProfileLevelId> {
        // Stays empty and is returned as is when no hardware encoder is found, when profileLevels
        // is null, or when reading the capabilities fails.
        val resultProfileIds = mutableListOf<Config.H264ProfileLevelId>()
        val mimeType = MediaFormat.MIMETYPE_VIDEO_AVC

        // 1. 获取所有媒体编解码器的列表
        val codecList = MediaCodecList(MediaCodecList.ALL_CODECS)

        // 2. 找到第一个支持 H.264 的硬件编码器
        val hwEncoder = codecList.codecInfos.firstOrNull { codecInfo ->
            codecInfo.isEncoder &&
            codecInfo.isHardwareAccelerated &&
            codecInfo.supportedTypes.any { it.equals(mimeType, ignoreCase = true) }
        }

        // Only hardware-accelerated encoders are accepted here; unlike findEncoderForType, there
        // is no fallback to a software encoder.
        if (hwEncoder == null) {
            Log.w(TAG, "未找到支持 '$mimeType' 的硬件编码器。")
            return resultProfileIds
        }

        // 3. 获取找到的硬件编码器的能力
        try {
            val capabilities: MediaCodecInfo.CodecCapabilities = hwEncoder.getCapabilitiesForType(mimeType)

            // 4. 从能力中获取 Profile/Level 列表
            val profileLevels: Array<out MediaCodecInfo.CodecProfileLevel>? = capabilities.profileLevels

            // When profileLevels is null the list stays empty and the info log is skipped.
            if (profileLevels != null) {
                // 5. 遍历此编码器报告的每个支持的 Profile/Level
                for (pl in profileLevels) {
                    // Entries keep the encoder's reported order and are not merged, so Baseline
                    // and Constrained Baseline at one level add two entries with the same three
                    // values.
                    resultProfileIds.add(convertAvcProfileLevelToH264Id(pl))
                }
                Log.i(TAG, "找到 H.264 硬件编码器 (${hwEncoder.name}) 的 ${resultProfileIds.size} 个 Profile/Level ID。")
            }
        } catch (e: IllegalArgumentException) {
            // Both catches only log, so the method still returns whatever entries were added
            // before the failure.
            Log.e(TAG, "无法获取 H.264 硬件编码器 ${hwEncoder.name} 的功能: ${e.message}")
        } catch (e: Exception) {
            Log.e(TAG, "获取 H.264 硬件编码器功能时发生意外错误", e)
        }

        return resultProfileIds
    }

}
