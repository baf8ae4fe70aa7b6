/*
 * Fakes a back camera and hardware video encoders inside Robolectric, then checks the H.264 and
 * H.265 SDP lines SdpFmtpGenerator derives from them: the profile and level each size and frame
 * rate gets, the fmtp limits and how payload types are numbered. streamMap builds the camera's
 * stream map by reflection, camera registers it with CameraManager, and encoder adds a codec to
 * ShadowMediaCodecList. Each test calls camera and encoder before generateSdpFmtpLines, so the
 * generator sees that setup.
 */
package com.evvonia.cherrysip.media

import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.params.StreamConfiguration
import android.hardware.camera2.params.StreamConfigurationDuration
import android.hardware.camera2.params.StreamConfigurationMap
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.util.Range
import android.util.Size
import com.evvonia.cherrysip.SdkRobolectricTest
import com.evvonia.cherrysip.baresip.Config
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaCodecList

class SdpFmtpGeneratorTest : SdkRobolectricTest() {
    /** A StreamConfigurationMap with YUV output sizes at 30 fps, or [fps] (Robolectric's builder sets no frame durations). */
    private fun streamMap(vararg sizes: Size, fps: Int = 30): StreamConfigurationMap {
        // Each size is listed once per format, so two sizes give four configurations and four
        // durations.
        val formats = intArrayOf(ImageFormat.YUV_420_888, 0x22 /* IMPLEMENTATION_DEFINED */)
        val configs = formats.flatMap { f -> sizes.map { StreamConfiguration(f, it.width, it.height, false) } }.toTypedArray()
        // Minimum frame duration in nanoseconds: 30 fps gives 1_000_000_000 / 30 = 33_333_333, and
        // 60 fps gives 16_666_666.
        val durations = formats.flatMap { f -> sizes.map { StreamConfigurationDuration(f, it.width, it.height, 1_000_000_000L / fps) } }.toTypedArray()
        // Arguments are chosen by parameter type, not position, from the constructor with the most
        // parameters.
        val ctor = StreamConfigurationMap::class.java.declaredConstructors.maxBy { it.parameterCount }
        var seenConfigs = false
        var seenDurations = 0
        // Only the first StreamConfiguration array gets configs and only the first duration array
        // gets durations. Any later arrays of those types, and every other array parameter, are
        // passed empty.
        val args = ctor.parameterTypes.map { type ->
            when {
                type == Array<StreamConfiguration>::class.java -> if (!seenConfigs) configs.also { seenConfigs = true } else emptyArray<StreamConfiguration>()
                type == Array<StreamConfigurationDuration>::class.java ->
                    if (seenDurations++ == 0) durations else emptyArray<StreamConfigurationDuration>()
                type.isArray -> java.lang.reflect.Array.newInstance(type.componentType, 0)
                // Every boolean parameter is true; every other object parameter is null.
                type == Boolean::class.javaPrimitiveType -> true
                else -> null
            }
        }
        // newInstance takes the list spread as varargs, in the constructor's own parameter order.
        return ctor.newInstance(*args.toTypedArray()) as StreamConfigurationMap
    }

    /** A back camera with these sizes, fps ranging from 15 to [fps]. */
    private fun camera(vararg sizes: Size, fps: Int = 30) {
        // Lens facing back, the stream map, and one auto-exposure range from 15 to fps, set
        // through the shadow of a fresh CameraCharacteristics.
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streamMap(*sizes, fps = fps))
            set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, fps)))
        }
        // Registers the camera under id "0" with the application's CameraManager shadow.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
    }

    /** A hardware encoder of [mime] up to [format]'s size, with these profiles and levels. */
    private fun encoder(mime: String, format: MediaFormat, vararg levels: Pair<Int, Int>) {
        // The format gives the encoder's size and, for the H.265 test, its frame rate; the only
        // colour format is Surface input.
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(format)
            .setIsEncoder(true)
            .setProfileLevels(levels.map { (p, l) -> CodecProfileLevel().apply { profile = p; level = l } }.toTypedArray())
            .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatSurface))
            .build()
        // Marked hardware accelerated and named after its mime, for example
        // test.video/avc.encoder.
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("test.$mime.encoder").setIsEncoder(true)
                .setIsHardwareAccelerated(true).setCapabilities(capabilities).build()
        )
    }

    @Test
    fun h264FmtpLinesForKnownCameraAndEncoder() {
        val context = RuntimeEnvironment.getApplication()
        camera(Size(1920, 1080), Size(1280, 720))
        // The encoder offers Baseline at level 3.1 and High at 4.1, as MediaCodecInfo constants.
        encoder(MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080),
            CodecProfileLevel.AVCProfileBaseline to CodecProfileLevel.AVCLevel31, CodecProfileLevel.AVCProfileHigh to CodecProfileLevel.AVCLevel41)

        // allowedCapabilities limits output to these two size and rate pairs, each taking two
        // payload types: 96 and 97 for 1080p30, 98 and 99 for 720p30. The odd type of each pair
        // adds packetization-mode=1; the even one carries no packetization-mode.
        val lines = SdpFmtpGenerator.generateSdpFmtpLines(
            context, "video/avc",
            allowedCapabilities = listOf(SdpFmtpGenerator.VideoCapability(1920, 1080, 30, 0), SdpFmtpGenerator.VideoCapability(1280, 720, 30, 0))
        )

        // High profile (0x64); level 4.0 (0x28) for 1080p30: 120x68 MBs = 8160 per frame, 244800/s;
        // level 3.1 (0x1f) for 720p30: 80x45 = 3600, 108000/s. max-br is the kbps estimate.
        assertEquals(
            listOf(
                "a=rtpmap:96 H264/90000",
                "a=fmtp:96 profile-level-id=640028;max-mbps=244800;max-fs=8160;max-br=4096",
                "a=fmtp:97 profile-level-id=640028;max-mbps=244800;max-fs=8160;max-br=4096;packetization-mode=1",
                "a=rtpmap:97 H264/90000",
                "a=rtpmap:98 H264/90000",
                "a=fmtp:98 profile-level-id=64001f;max-mbps=108000;max-fs=3600;max-br=2048",
                "a=fmtp:99 profile-level-id=64001f;max-mbps=108000;max-fs=3600;max-br=2048;packetization-mode=1",
                "a=rtpmap:99 H264/90000",
            ),
            lines.flatMap { it.toSdpLines() }
        )
        // The encoder's own list: H.264 level_idc 31 and 41, not MediaCodecInfo's level bits
        assertEquals(listOf(Config.H264ProfileLevelId(66, 0xE0, 31), Config.H264ProfileLevelId(100, 0, 41)),
            CodecInfoHelper.getAvcHardwareEncoderProfiles())
    }

    @Test
    fun h265LevelsFollowTheLevelLimitsAndPayloadTypesEndAt127() {
        val context = RuntimeEnvironment.getApplication()
        // Five sizes at up to 60 fps; the H.265 part uses only two of them.
        camera(Size(3840, 2160), Size(2560, 1440), Size(1920, 1080), Size(1280, 720), Size(640, 480), fps = 60)
        // Both encoders are given 3840x2160 at 60 fps as their format.
        val uhd = { mime: String -> MediaFormat.createVideoFormat(mime, 3840, 2160).apply { setInteger(MediaFormat.KEY_FRAME_RATE, 60) } }
        encoder(MediaFormat.MIMETYPE_VIDEO_HEVC, uhd(MediaFormat.MIMETYPE_VIDEO_HEVC),
            CodecProfileLevel.HEVCProfileMain to CodecProfileLevel.HEVCMainTierLevel51)
        encoder(MediaFormat.MIMETYPE_VIDEO_AVC, uhd(MediaFormat.MIMETYPE_VIDEO_AVC),
            CodecProfileLevel.AVCProfileHigh to CodecProfileLevel.AVCLevel52)

        // 1080p30: 62208000 luma samples/s, level 4 (120); 720p30: 27648000/s, level 3.1 (93)
        val hevc = SdpFmtpGenerator.generateSdpFmtpLines(context, "video/hevc",
            allowedCapabilities = listOf(SdpFmtpGenerator.VideoCapability(1920, 1080, 30, 0), SdpFmtpGenerator.VideoCapability(1280, 720, 30, 0)))
        // Extracts each level-id number; H.265 writes the level times 30, so level 4 is 120 and
        // level 3.1 is 93.
        assertEquals(listOf("level-id=120", "level-id=93"), hevc.map { Regex("level-id=\\d+").find(it.fmtpParams)!!.value })

        // 25 sizes and rates, two payload types each: the dynamic range 96..127 holds 16
        val types = SdpFmtpGenerator.generateSdpFmtpLines(context, "video/avc").flatMap { listOf(it.payloadType, it.payloadType + 1) }
        // Without allowedCapabilities every size and rate is offered. Equality with 96..127 in
        // order shows consecutive pairs with no gap or repeat, and that numbering stops at 127
        // rather than wrapping.
        assertEquals((96..127).toList(), types)
    }
}
