package com.evvonia.cherrysip.media

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.util.Range
import android.util.Size
import com.evvonia.cherrysip.util.logD
import com.evvonia.cherrysip.util.logI
import com.evvonia.cherrysip.util.logW

object SdpFmtpGenerator {

    /**
     * One resolution/fps pair with a bitrate in kbps. Equality covers all four fields, so entries
     * differing only in bitrate are distinct.
     */
    data class VideoCapability(
        val width: Int,
        val height: Int,
        val fps: Int,
        val bitrate: Int // kbps
    ) {
        override fun toString(): String {
            // Used in logs, for example "1920x1080@30fps (4096kbps)".
            return "${width}x${height}@${fps}fps (${bitrate}kbps)"
        }
    }

    data class SdpFmtpLine(
        val mimeType: String,
        val payloadType: Int,
        val codecName: String,
        val clockRate: Int,
        val fmtpParams: String,
        val packetizationMode: Int? = null // For H264
    ) {
        fun toRtpmapLine(): String {
            return "a=rtpmap:$payloadType $codecName/$clockRate"
        }

        fun toFmtpLine(): String {
            return "a=fmtp:$payloadType $fmtpParams"
        }

        fun toFmtpProperty(): String {
            // This always appends packetization-mode=1, regardless of the packetizationMode field.
            return "$fmtpParams;packetization-mode=1"
        }

        fun toSdpLines(): List<String> {
            val lines = mutableListOf<String>()
            lines.add(toRtpmapLine())
            
            if (packetizationMode != null && codecName.contains("H264", ignoreCase = true)) {
                // H264 with packetization mode
                lines.add(toFmtpLine())
                // For H264 each entry also produces a second payload type, payloadType + 1, with
                // the same parameters plus ";packetization-mode=1". Only whether packetizationMode
                // is non-null matters here; its value is never written out. Each H264 entry emits
                // rtpmap, fmtp, fmtp(+1), rtpmap(+1) in that order.
                lines.add("a=fmtp:${payloadType + 1} ${fmtpParams};packetization-mode=1")
                lines.add("a=rtpmap:${payloadType + 1} $codecName/$clockRate")
            } else {
                lines.add(toFmtpLine())
            }
            
            return lines
        }
    }

    /**
     * Generate SDP FMTP parameters for the specified codec type
     * Matches camera resolution/FPS with encoder capabilities
     * 
     * @param context Android context
     * @param mimeType "video/avc" for H264 or "video/hevc" for H265
     * @param cameraId Optional specific camera ID (null = use back camera)
     * @param startPayloadType Starting payload type number (default: 96)
     * @param allowedCapabilities Optional list of allowed resolution/fps combinations (null = allow all)
     * @return List of SdpFmtpLine objects for common capabilities
     */
    fun generateSdpFmtpLines(
        context: Context,
        mimeType: String,
        cameraId: String? = null,
        startPayloadType: Int = 96,
        allowedCapabilities: List<VideoCapability>? = null
    ): List<SdpFmtpLine> {
        // Every early return hands back this empty list, so callers cannot tell which step failed
        // except from the log.
        val lines = mutableListOf<SdpFmtpLine>()

        // Get camera ID (use provided or default to back camera)
        val actualCameraId = cameraId ?: getBackCameraId(context)
        // When cameraId is given it is used without checking that it exists. A bad ID surfaces
        // later as an empty capability list.
        if (actualCameraId == null) {
            logW("No camera found on device")
            return lines
        }
        
        logD("Using camera: $actualCameraId")

        // Get camera capabilities
        val cameraCapabilities = getCameraCapabilities(context, actualCameraId)
        if (cameraCapabilities.isEmpty()) {
            logW("No camera capabilities found")
            return lines
        }
        logI("Camera supports ${cameraCapabilities.size} resolution/fps combinations")

        // Get encoder for this MIME type
        val encoderInfo = getEncoderInfo(mimeType)
        if (encoderInfo == null) {
            logW("No encoder found for $mimeType")
            return lines
        }

        // Get encoder capabilities
        val encoderCapabilities = getEncoderCapabilities(encoderInfo, mimeType)
        if (encoderCapabilities.isEmpty()) {
            logW("No encoder capabilities found")
            return lines
        }
        logI("Encoder supports ${encoderCapabilities.size} resolution/fps combinations")

        // Find common capabilities between camera and encoder
        var commonCapabilities = intersectCapabilities(cameraCapabilities, encoderCapabilities)
        if (commonCapabilities.isEmpty()) {
            logW("No common capabilities between camera and encoder")
            return lines
        }

        // Apply allowed capabilities filter if provided
        if (allowedCapabilities != null) {
            // Bitrate is ignored when matching the allow-list; only width, height and fps must
            // agree. The surviving entries keep the intersected bitrate.
            commonCapabilities = commonCapabilities.filter { cap ->
                allowedCapabilities.any { allowed ->
                    allowed.width == cap.width && 
                    allowed.height == cap.height && 
                    allowed.fps == cap.fps
                }
            }
            if (commonCapabilities.isEmpty()) {
                logW("No capabilities match the allowed filter")
                return lines
            }
            logI("Filtered to ${commonCapabilities.size} capabilities by user request")
        }

        logI("Found ${commonCapabilities.size} common capabilities:")
        commonCapabilities.forEach { logI("  - $it") }

        // Generate FMTP lines for each common capability
        try {
            // An exception here or in the generators adds nothing to the list, because addAll runs
            // only after generation returns. The caller then receives an empty list.
            val profileLevels = encoderInfo.getCapabilitiesForType(mimeType).profileLevels ?: emptyArray()

            // These branches match exact lowercase strings, while getEncoderInfo compares
            // case-insensitively. A differently cased MIME type finds an encoder but lands in the
            // else branch and returns an empty list.
            when (mimeType) {
                "video/avc" -> {
                    // H264 - generate lines for each capability
                    lines.addAll(
                        generateH264FmtpLines(
                            profileLevels,
                            commonCapabilities,
                            startPayloadType
                        )
                    )
                }
                "video/hevc" -> {
                    // H265 - generate lines for each capability
                    lines.addAll(
                        generateH265FmtpLines(
                            profileLevels,
                            commonCapabilities,
                            startPayloadType
                        )
                    )
                }
                else -> {
                    logW("Unsupported MIME type: $mimeType")
                }
            }
        } catch (e: Exception) {
            logW("Error generating SDP FMTP: ${e.message}")
        }

        return lines
    }

    /**
     * Get the back-facing camera ID
     */
    private fun getBackCameraId(context: Context): String? {
        return try {
            val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            // Returns the first back-facing camera in cameraIdList order. It returns null when
            // there is none or when querying fails.
            for (cameraId in cameraManager.cameraIdList) {
                val characteristics = cameraManager.getCameraCharacteristics(cameraId)
                val facing = characteristics.get(CameraCharacteristics.LENS_FACING)
                if (facing == CameraCharacteristics.LENS_FACING_BACK) {
                    return cameraId
                }
            }
            null
        } catch (e: Exception) {
            logW("Error getting back camera ID: ${e.message}")
            null
        }
    }

    /**
     * Get all supported resolution/fps combinations from camera
     * Collects every matching fps option per resolution
     */
    private fun getCameraCapabilities(context: Context, cameraId: String): List<VideoCapability> {
        val capabilities = mutableListOf<VideoCapability>()
        try {
            val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            val characteristics = cameraManager.getCameraCharacteristics(cameraId)

            val configMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            if (configMap == null) {
                logW("Camera $cameraId: configMap is null")
                return capabilities
            }

            // Get all YUV_420_888 output sizes (used for video encoding)
            val outputSizes = configMap.getOutputSizes(ImageFormat.YUV_420_888)
            if (outputSizes == null || outputSizes.isEmpty()) {
                logW("Camera $cameraId: No YUV_420_888 output sizes available")
                return capabilities
            }
            
            logD("Camera $cameraId: Found ${outputSizes.size} output sizes")

            // Get supported FPS ranges
            val availableFpsRanges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
            if (availableFpsRanges == null || availableFpsRanges.isEmpty()) {
                logW("Camera $cameraId: No FPS ranges available")
                return capabilities
            }
            
            logD("Camera $cameraId: Available FPS ranges: ${availableFpsRanges.joinToString()}")

            // Common streaming fps values to check
            val commonFpsValues = listOf(60, 30, 25, 24, 15)

            // For each resolution, collect ALL supported fps values
            for (size in outputSizes) {
                val minFrameDuration = configMap.getOutputMinFrameDuration(ImageFormat.YUV_420_888, size)
                // Zero or negative durations would divide by zero or give a meaningless fps, so
                // that size is skipped.
                if (minFrameDuration <= 0) {
                    logD("Camera $cameraId: minFrameDuration is 0 for ${size.width}x${size.height}")
                    continue
                }
                
                // Integer division truncates, so a minimum frame duration of 16,666,666 ns gives
                // 60 and 33,333,333 ns gives 30. A sensor reporting 33,366,700 ns (about 29.97
                // fps) yields 29, which drops 30 from that size.
                val maxFps = (1_000_000_000 / minFrameDuration).toInt()

                // Check each common fps value
                for (commonFps in commonFpsValues) {
                    if (commonFps <= maxFps) {
                        // Find matching or containing range
                        var matchingRange: Range<Int>? = null
                        
                        // First, check for exact match
                        for (range in availableFpsRanges) {
                            // A fixed range such as [30,30] is preferred. Otherwise the first
                            // range containing the value is accepted. The matched range is only
                            // logged; the capability records just the fps.
                            if (range.lower == commonFps && range.upper == commonFps) {
                                matchingRange = range
                                break
                            }
                        }
                        
                        // If no exact match, check for containing range
                        if (matchingRange == null) {
                            for (range in availableFpsRanges) {
                                if (range.lower <= commonFps && range.upper >= commonFps) {
                                    matchingRange = range
                                    break
                                }
                            }
                        }
                        
                        if (matchingRange != null) {
                            val estimatedBitrate = estimateBitrate(size.width, size.height, commonFps)
                            capabilities.add(
                                VideoCapability(
                                    width = size.width,
                                    height = size.height,
                                    fps = commonFps,
                                    bitrate = estimatedBitrate
                                )
                            )
                            logD("${size.width}x${size.height}@${commonFps}fps (range: $matchingRange, maxFps: $maxFps)")
                        }
                    }
                }
            }
            logI("Camera $cameraId: Total ${capabilities.size} capabilities found")
        } catch (e: CameraAccessException) {
            logW("Error accessing camera: ${e.message}")
            e.printStackTrace()
        } catch (e: Exception) {
            logW("Error getting camera capabilities: ${e.message}")
            e.printStackTrace()
        }

        // Sorting happens before distinctBy, so the first occurrence kept for each WxH@fps key is
        // the one in sorted position. Duplicate output sizes collapse to one entry.
        return capabilities
            .sortedWith(compareByDescending<VideoCapability> { it.width * it.height }
                .thenByDescending { it.fps })
            .distinctBy { "${it.width}x${it.height}@${it.fps}" }
    }

    /**
     * Get encoder supported resolution/fps combinations
     */
    private fun getEncoderCapabilities(
        codecInfo: MediaCodecInfo,
        mimeType: String
    ): List<VideoCapability> {
        val capabilities = mutableListOf<VideoCapability>()
        try {
            val codecCapabilities = codecInfo.getCapabilitiesForType(mimeType)
            val videoCaps = codecCapabilities.videoCapabilities

            if (videoCaps != null) {
                // Get supported widths and heights
                val supportedWidths = videoCaps.supportedWidths
                val supportedHeights = videoCaps.supportedHeights
                val supportedFpsList = videoCaps.supportedFrameRates
                val bitrateRange = videoCaps.bitrateRange

                // Standard resolutions for video encoding (commonly used)
                val standardResolutions = listOf(
                    Size(3840, 2160),  // 4K
                    Size(2560, 1440),  // 2K
                    Size(1920, 1080),  // Full HD
                    Size(1280, 720),   // HD
                    Size(640, 480),    // VGA
                )

                // Common fps values
                val commonFps = listOf(60, 30, 25, 24, 15)

                // For each standard resolution, check if it's supported
                for (res in standardResolutions) {
                    // Only these five sizes are ever offered. Because intersection needs exact
                    // width, height and fps matches, camera sizes outside this list never reach
                    // the SDP.
                    if (supportedWidths.contains(res.width) && supportedHeights.contains(res.height)) {
                        // Check if this size is supported
                        val isSupported = try {
                            videoCaps.isSizeSupported(res.width, res.height)
                        } catch (e: Exception) {
                            false
                        }
                        
                        if (isSupported) {
                            // For each fps value, check if it's supported
                            for (fps in commonFps) {
                                // supportedFrameRates is a range, so this tests containment within
                                // it, not membership in a discrete list.
                                if (supportedFpsList.contains(fps)) {
                                    // Check if this combination is supported
                                    val isComboSupported = try {
                                        videoCaps.areSizeAndRateSupported(
                                            res.width,
                                            res.height,
                                            fps.toDouble()
                                        )
                                    } catch (e: Exception) {
                                        false
                                    }
                                    
                                    if (isComboSupported) {
                                        // Estimate bitrate for this resolution/fps
                                        val estimatedBitrate = estimateBitrate(res.width, res.height, fps)
                                        // bitrateRange is in bits per second, so it is divided by
                                        // 1000 to compare against the kbps estimate. coerceIn
                                        // throws if lower exceeds upper, and the outer catch then
                                        // returns whatever was collected so far.
                                        val finalBitrate = estimatedBitrate.coerceIn(
                                            bitrateRange.lower / 1000,
                                            bitrateRange.upper / 1000
                                        )

                                        capabilities.add(
                                            VideoCapability(
                                                width = res.width,
                                                height = res.height,
                                                fps = fps,
                                                bitrate = finalBitrate
                                            )
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            logW("Error getting encoder capabilities: ${e.message}")
        }

        return capabilities
    }

    /**
     * Find intersection of camera and encoder capabilities
     */
    private fun intersectCapabilities(
        cameraCapabilities: List<VideoCapability>,
        encoderCapabilities: List<VideoCapability>
    ): List<VideoCapability> {
        val common = mutableListOf<VideoCapability>()

        for (cameraCap in cameraCapabilities) {
            // Matching is exact on width, height and fps, and the first encoder entry wins. The
            // camera estimate is unclamped while the encoder value is clamped to the codec's
            // range, so the minimum respects both.
            val encoderCap = encoderCapabilities.find { encoderCap ->
                encoderCap.width == cameraCap.width &&
                encoderCap.height == cameraCap.height &&
                encoderCap.fps == cameraCap.fps
            }
            if (encoderCap != null) {
                // Use the minimum bitrate
                val commonBitrate = minOf(cameraCap.bitrate, encoderCap.bitrate)
                common.add(
                    VideoCapability(
                        width = cameraCap.width,
                        height = cameraCap.height,
                        fps = cameraCap.fps,
                        bitrate = commonBitrate
                    )
                )
            }
        }

        // Largest pixel area first, then higher fps. Payload types are handed out in this order,
        // so the biggest mode gets startPayloadType.
        return common.sortedWith(compareByDescending<VideoCapability> { it.width * it.height }
            .thenByDescending { it.fps })
    }

    /**
     * Generate H264 FMTP lines for all common capabilities
     */
    private fun generateH264FmtpLines(
        profileLevels: Array<MediaCodecInfo.CodecProfileLevel>,
        capabilities: List<VideoCapability>,
        startPayloadType: Int
    ): List<SdpFmtpLine> {
        val lines = mutableListOf<SdpFmtpLine>()
        var currentPayloadType = startPayloadType

        for (capability in capabilities) {
            // Dynamic RTP payload types end at 127, and each entry takes two.
            if (currentPayloadType + 1 > 127) break
            // Find the best profile-level for this capability
            val profileLevel = findBestH264ProfileLevel(profileLevels, capability)
            if (profileLevel == null) continue

            // Only the profile of the chosen CodecProfileLevel reaches the hex string; level_idc
            // comes from the capability. For High profile at 1920x1080@30 this is "640028", and
            // for 1280x720@30 it is "64001f", in lowercase hex.
            val profileLevelId = convertToH264ProfileLevelId(profileLevel, capability)

            // Calculate max-mbps and max-fs for this capability
            val maxMbps = calculateMaxMbps(capability.width, capability.height, capability.fps)
            val maxFs = calculateMaxFs(capability.width, capability.height)
            val maxBr = capability.bitrate

            val fmtpParams =
                "profile-level-id=$profileLevelId;max-mbps=$maxMbps;max-fs=$maxFs;max-br=$maxBr"

            val fmtpLine = SdpFmtpLine(
                mimeType = "video/avc",
                payloadType = currentPayloadType,
                codecName = "H264",
                clockRate = 90000,
                fmtpParams = fmtpParams,
                packetizationMode = 1
            )
            lines.add(fmtpLine)

            logD("Generated H264 FMTP for $capability: $fmtpParams")
            // Advancing by two keeps payloadType + 1 free for the extra line that toSdpLines
            // writes. Starting at 96 gives 96/97, 98/99, and so on, in capability order.
            currentPayloadType += 2 // Reserve space for packetization mode variations
        }

        return lines
    }

    /**
     * Generate H265 FMTP lines for all common capabilities
     */
    private fun generateH265FmtpLines(
        profileLevels: Array<MediaCodecInfo.CodecProfileLevel>,
        capabilities: List<VideoCapability>,
        startPayloadType: Int
    ): List<SdpFmtpLine> {
        val lines = mutableListOf<SdpFmtpLine>()
        var currentPayloadType = startPayloadType

        for (capability in capabilities) {
            // Dynamic RTP payload types end at 127.
            if (currentPayloadType > 127) break
            // Find the best profile-level for this capability
            val profileLevel = findBestH265ProfileLevel(profileLevels, capability)
            if (profileLevel == null) continue

            val (profileId, levelId) = convertToH265ProfileLevel(profileLevel, capability)

            // Calculate max-lsr and max-lps for this capability
            val maxLsr = calculateH265MaxLsr(capability.width, capability.height, capability.fps)
            val maxLps = calculateH265MaxLps(capability.width, capability.height)

            val fmtpParams =
                "profile-id=$profileId;level-id=$levelId;max-lsr=$maxLsr;max-lps=$maxLps"

            val fmtpLine = SdpFmtpLine(
                mimeType = "video/hevc",
                payloadType = currentPayloadType,
                codecName = "H265",
                clockRate = 90000,
                fmtpParams = fmtpParams
            )
            lines.add(fmtpLine)

            logD("Generated H265 FMTP for $capability: $fmtpParams")
            // H265 entries have no packetizationMode, so toSdpLines adds no extra type and payload
            // types advance by one.
            currentPayloadType++
        }

        return lines
    }

    /**
     * Find the best H264 profile-level for a given capability
     */
    private fun findBestH264ProfileLevel(
        profileLevels: Array<MediaCodecInfo.CodecProfileLevel>,
        capability: VideoCapability
    ): MediaCodecInfo.CodecProfileLevel? {
        // Find appropriate profile (prefer High, then Main, then Baseline)
        val preferredProfiles = listOf(
            MediaCodecInfo.CodecProfileLevel.AVCProfileHigh,
            MediaCodecInfo.CodecProfileLevel.AVCProfileMain,
            MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline
        )

        // The first profile in preference order that the encoder advertises at all is used.
        // Lower-preference profiles are never consulted once one matches.
        for (profile in preferredProfiles) {
            val availableForProfile = profileLevels.filter { it.profile == profile }
            if (availableForProfile.isNotEmpty()) {
                // Find the lowest level that can handle this resolution/fps
                val requiredLevel = getRequiredH264Level(capability)
                val suitableLevels = availableForProfile.filter { it.level >= requiredLevel }
                // This picks the lowest advertised level at or above the required one. If none is
                // high enough, it falls back to the highest level of that profile, so a profile
                // that is present always yields a result.
                return suitableLevels.minByOrNull { it.level }
                    ?: availableForProfile.maxByOrNull { it.level }
            }
        }

        // Fallback: use any available profile
        if (profileLevels.isNotEmpty()) {
            // Reached only when the encoder lists none of High, Main or Baseline. A profile
            // outside the mapping below is encoded as profile_idc 0x42.
            return profileLevels.maxByOrNull { it.level }
        }
        return null
    }

    /**
     * Find the best H265 profile-level for a given capability
     */
    private fun findBestH265ProfileLevel(
        profileLevels: Array<MediaCodecInfo.CodecProfileLevel>,
        capability: VideoCapability
    ): MediaCodecInfo.CodecProfileLevel? {
        // Find Main profile
        val mainProfileLevels = profileLevels.filter {
            it.profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain
        }

        if (mainProfileLevels.isNotEmpty()) {
            // Find the lowest level that can handle this resolution/fps
            val requiredLevel = getRequiredH265Level(capability)
            val suitableLevels = mainProfileLevels.filter { it.level >= requiredLevel }
            // Same rule as H264: lowest Main level that is high enough, otherwise Main's highest.
            // A non-Main fallback later maps to profile-id 1 unless it is Main10.
            return suitableLevels.minByOrNull { it.level }
                ?: mainProfileLevels.maxByOrNull { it.level }
        }

        // Fallback: use any available profile
        if (profileLevels.isNotEmpty()) {
            return profileLevels.maxByOrNull { it.level }
        }
        return null
    }

    /**
     * Get required H264 level for a capability
     */
    private fun getRequiredH264Level(capability: VideoCapability): Int {
        val maxMbps = calculateMaxMbps(capability.width, capability.height, capability.fps)

        // H264 level thresholds (MBPS)
        return when {
            // The result is only used as a floor when picking among the encoder's advertised
            // levels. It never appears in the SDP string.
            maxMbps <= 11880 -> MediaCodecInfo.CodecProfileLevel.AVCLevel3
            maxMbps <= 245760 -> MediaCodecInfo.CodecProfileLevel.AVCLevel31
            maxMbps <= 522240 -> MediaCodecInfo.CodecProfileLevel.AVCLevel4
            maxMbps <= 983040 -> MediaCodecInfo.CodecProfileLevel.AVCLevel42
            else -> MediaCodecInfo.CodecProfileLevel.AVCLevel51
        }
    }

    /**
     * Get required H265 level for a capability
     */
    private fun getRequiredH265Level(capability: VideoCapability): Int {
        val maxLsr = calculateH265MaxLsr(capability.width, capability.height, capability.fps)

        // H265 level thresholds (LSR)
        return when {
            maxLsr <= 16588800 -> MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel3
            maxLsr <= 33177600 -> MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel31
            maxLsr <= 66846720 -> MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel4
            maxLsr <= 133693440 -> MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel41
            else -> MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel5
        }
    }

    /**
     * Convert MediaCodec H264 profile-level to SDP profile-level-id hex string
     */
    private fun convertToH264ProfileLevelId(pl: MediaCodecInfo.CodecProfileLevel, capability: VideoCapability): String {
        val profileIdc = when (pl.profile) {
            MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline -> 0x42
            MediaCodecInfo.CodecProfileLevel.AVCProfileMain -> 0x4D
            MediaCodecInfo.CodecProfileLevel.AVCProfileHigh,
            MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedHigh -> 0x64
            else -> 0x42 // Default to Baseline
        }
        // Constrained Baseline falls through to profile_idc 0x42 above but gets constraint byte
        // 0xE0. Plain Baseline gets 0x80, and all other profiles get 0x00.
        val profileCc = when (pl.profile) {
            MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline -> 0x80
            MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedBaseline -> 0xE0
            else -> 0x00
        }

        // Calculate level_idc based on capability, not encoder's max level
        val levelIdc = calculateH264LevelIdc(capability)

        // Format as 6-digit hex string (profile_idc + profile_cc + level_idc)
        return String.format("%02x%02x%02x", profileIdc, profileCc, levelIdc)
    }
    
    /**
     * Calculate H264 level_idc based on actual capability
     */
    private fun calculateH264LevelIdc(capability: VideoCapability): Int {
        val maxMbps = calculateMaxMbps(capability.width, capability.height, capability.fps)
        val maxFs = calculateMaxFs(capability.width, capability.height)
        
        // H264 level thresholds (MBPS and FS)
        return when {
            // The first row whose limits both hold wins, so rows are ordered from smallest to
            // largest. For 1920x1080@30 (244800 mbps, 8160 fs), every earlier row fails on fs, so
            // it lands on 0x28.
            maxMbps <= 1485 && maxFs <= 99 -> 0x0A // level 1
            maxMbps <= 3000 && maxFs <= 396 -> 0x0B // level 1.1
            maxMbps <= 3000 && maxFs <= 396 -> 0x0B // level 1.1
            maxMbps <= 6000 && maxFs <= 396 -> 0x0C // level 1.2
            maxMbps <= 11880 && maxFs <= 396 -> 0x0D // level 1.3
            maxMbps <= 11880 && maxFs <= 396 -> 0x14 // level 2.0
            maxMbps <= 19800 && maxFs <= 792 -> 0x15 // level 2.1
            maxMbps <= 20250 && maxFs <= 1620 -> 0x16 // level 2.2
            maxMbps <= 40500 && maxFs <= 1620 -> 0x1E // level 3.0
            maxMbps <= 108000 && maxFs <= 3600 -> 0x1F // level 3.1
            maxMbps <= 216000 && maxFs <= 5120 -> 0x20 // level 3.2
            maxMbps <= 245760 && maxFs <= 8192 -> 0x28 // level 4.0
            maxMbps <= 245760 && maxFs <= 8192 -> 0x29 // level 4.1
            maxMbps <= 522240 && maxFs <= 8704 -> 0x2A // level 4.2
            maxMbps <= 589824 && maxFs <= 22080 -> 0x32 // level 5.0
            maxMbps <= 983040 && maxFs <= 36864 -> 0x33 // level 5.1
            else -> 0x34 // level 5.2
        }
    }

    /**
     * Convert MediaCodec H265 profile-level to profile-id and level-id
     */
    private fun convertToH265ProfileLevel(
        pl: MediaCodecInfo.CodecProfileLevel,
        capability: VideoCapability
    ): Pair<Int, Int> {
        val profileId = when (pl.profile) {
            MediaCodecInfo.CodecProfileLevel.HEVCProfileMain -> 1
            MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10 -> 2
            else -> 1
        }
        
        // Calculate level based on capability
        val levelId = calculateH265LevelId(capability)
        
        return Pair(profileId, levelId)
    }
    
    /**
     * Calculate H265 level_id based on actual capability
     */
    private fun calculateH265LevelId(capability: VideoCapability): Int {
        val maxLsr = calculateH265MaxLsr(capability.width, capability.height, capability.fps)
        val maxLps = calculateH265MaxLps(capability.width, capability.height)
        
        // H265 level thresholds (MaxLumaSr and MaxLumaPs of each level)
        return when {
            // Both limits must hold, and the first matching row wins. For 1920x1080@30 (lsr
            // 62208000, lps 2073600), the first row satisfied is 0x78.
            maxLsr <= 16588800 && maxLps <= 552960 -> 0x5A // level 3
            maxLsr <= 33177600 && maxLps <= 983040 -> 0x5D // level 3.1
            maxLsr <= 66846720 && maxLps <= 2228224 -> 0x78 // level 4
            maxLsr <= 133693440 && maxLps <= 2228224 -> 0x7B // level 4.1
            maxLsr <= 267386880 && maxLps <= 8912896 -> 0x96 // level 5
            maxLsr <= 534773760 && maxLps <= 8912896 -> 0x99 // level 5.1
            else -> 0x9C // level 5.2
        }
    }

    /**
     * Calculate max-mbps for H264
     * MBPS = (width / 16) * (height / 16) * fps, rounded up to whole macroblocks
     */
    private fun calculateMaxMbps(width: Int, height: Int, fps: Int): Int {
        // Rounds up to whole 16x16 macroblocks. 1920x1080 gives 120 x 68 = 8160 blocks, because
        // 1080 is not a multiple of 16. At 30 fps that is 244800 macroblocks per second.
        val mbWidth = (width + 15) / 16
        val mbHeight = (height + 15) / 16
        return mbWidth * mbHeight * fps
    }

    /**
     * Calculate max-fs for H264 (frame size in macroblocks)
     */
    private fun calculateMaxFs(width: Int, height: Int): Int {
        val mbWidth = (width + 15) / 16
        val mbHeight = (height + 15) / 16
        return mbWidth * mbHeight
    }

    /**
     * Calculate max-lps for H265 (luma picture size)
     */
    private fun calculateH265MaxLps(width: Int, height: Int): Int {
        // Plain luma pixel count with no block rounding, unlike the H264 macroblock figures.
        return width * height
    }

    /**
     * Calculate max-lsr for H265 (luma sample rate)
     */
    private fun calculateH265MaxLsr(width: Int, height: Int, fps: Int): Int {
        // Luma samples per second, for example 1920x1080@30 = 62208000.
        return width * height * fps
    }

    /**
     * Estimate bitrate for a given resolution and fps
     */
    private fun estimateBitrate(width: Int, height: Int, fps: Int): Int {
        val pixels = width * height * fps
        return when {
            // 3840*2160*60 is 497,664,000, still within Int range. The result is in kbps, matching
            // VideoCapability.bitrate.
            pixels >= 3840 * 2160 * 30 -> 8192  // 4K30 or 4K60: 8 Mbps
            pixels >= 1920 * 1080 * 60 -> 6144  // 1080p60: 6 Mbps
            pixels >= 1920 * 1080 * 30 -> 4096  // 1080p30: 4 Mbps
            pixels >= 1280 * 720 * 30 -> 2048   // 720p30: 2 Mbps
            else -> 1024  // lower: 1 Mbps
        }
    }


    /**
     * Get encoder info for MIME type
     */
    private fun getEncoderInfo(mimeType: String): MediaCodecInfo? {
        val codecList = MediaCodecList(MediaCodecList.ALL_CODECS)
        // Returns the first hardware-accelerated encoder in the list order of MediaCodecList.
        // isHardwareAccelerated requires API level 29 or later.
        return codecList.codecInfos.find { codecInfo ->
            codecInfo.isEncoder && codecInfo.isHardwareAccelerated &&
            codecInfo.supportedTypes.any { type -> type.equals(mimeType, ignoreCase = true) }
        }
    }

    /**
     * Generate complete SDP media line with all codec parameters
     */
    fun generateCompleteSdp(
        context: Context,
        mimeType: String,
        cameraId: String? = null,
        allowedCapabilities: List<VideoCapability>? = null
    ): List<String> {
        val result = mutableListOf<String>()
        // startPayloadType is left at its default of 96 here.
        val sdpLines = generateSdpFmtpLines(context, mimeType, cameraId, allowedCapabilities = allowedCapabilities)

        for (sdpLine in sdpLines) {
            // Each H264 entry contributes four lines and each H265 entry two.
            result.addAll(sdpLine.toSdpLines())
        }

        logI("Generated ${result.size} SDP lines for $mimeType")
        return result
    }
}
