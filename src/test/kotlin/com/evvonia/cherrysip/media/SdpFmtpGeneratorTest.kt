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
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaCodecList

class SdpFmtpGeneratorTest : SdkRobolectricTest() {
    /** A StreamConfigurationMap with YUV output sizes at 30 fps (Robolectric's builder sets no frame durations). */
    private fun streamMap(vararg sizes: Size): StreamConfigurationMap {
        val formats = intArrayOf(ImageFormat.YUV_420_888, 0x22 /* IMPLEMENTATION_DEFINED */)
        val configs = formats.flatMap { f -> sizes.map { StreamConfiguration(f, it.width, it.height, false) } }.toTypedArray()
        val durations = formats.flatMap { f -> sizes.map { StreamConfigurationDuration(f, it.width, it.height, 33_333_333L) } }.toTypedArray()
        val ctor = StreamConfigurationMap::class.java.declaredConstructors.maxBy { it.parameterCount }
        var seenConfigs = false
        var seenDurations = 0
        val args = ctor.parameterTypes.map { type ->
            when {
                type == Array<StreamConfiguration>::class.java -> if (!seenConfigs) configs.also { seenConfigs = true } else emptyArray<StreamConfiguration>()
                type == Array<StreamConfigurationDuration>::class.java ->
                    if (seenDurations++ == 0) durations else emptyArray<StreamConfigurationDuration>()
                type.isArray -> java.lang.reflect.Array.newInstance(type.componentType, 0)
                type == Boolean::class.javaPrimitiveType -> true
                else -> null
            }
        }
        return ctor.newInstance(*args.toTypedArray()) as StreamConfigurationMap
    }

    @Test
    fun h264FmtpLinesForKnownCameraAndEncoder() {
        val context = RuntimeEnvironment.getApplication()
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streamMap(Size(1920, 1080), Size(1280, 720)))
            set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30)))
        }
        shadowOf(context.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)

        val profileLevels = arrayOf(
            CodecProfileLevel().apply { profile = CodecProfileLevel.AVCProfileBaseline; level = CodecProfileLevel.AVCLevel31 },
            CodecProfileLevel().apply { profile = CodecProfileLevel.AVCProfileHigh; level = CodecProfileLevel.AVCLevel41 },
        )
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
            .setIsEncoder(true)
            .setProfileLevels(profileLevels)
            .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatSurface))
            .build()
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("test.avc.encoder").setIsEncoder(true)
                .setIsHardwareAccelerated(true).setCapabilities(capabilities).build()
        )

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
    }
}
