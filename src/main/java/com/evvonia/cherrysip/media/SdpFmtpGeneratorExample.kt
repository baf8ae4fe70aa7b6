/*
 * Shows how SdpFmtpGenerator is called for AVC and HEVC video and what its results look like, in
 * six independent methods. Each method builds one request, calls the generator with the given
 * Context and writes the returned lines to the info log. Nothing is returned or stored, so the
 * methods can be called in any order and any number of times.
 */
package com.evvonia.cherrysip.media

import android.content.Context
import android.media.MediaFormat
import com.evvonia.cherrysip.util.logI

object SdpFmtpGeneratorExample {

    /**
     * Example of generating SDP for H264 (AVC) codec
     */
    fun generateH264SdpExample(context: Context) {
        logI( "=== H264 SDP Generation Example ===")
        
        // Only the MIME type is passed, so every other parameter of generateCompleteSdp keeps its
        // default. The result is iterated as one attribute line per element.
        val h264SdpLines = SdpFmtpGenerator.generateCompleteSdp(
            context, 
            MediaFormat.MIMETYPE_VIDEO_AVC
        )
        
        h264SdpLines.forEach { line ->
            logI( line)
        }
    }

    /**
     * Example of generating SDP for H265 (HEVC) codec
     */
    fun generateH265SdpExample(context: Context) {
        logI( "=== H265 SDP Generation Example ===")
        
        // This is the same call as the AVC example with only the MIME type changed, so the two
        // logs can be compared line by line.
        val h265SdpLines = SdpFmtpGenerator.generateCompleteSdp(
            context, 
            MediaFormat.MIMETYPE_VIDEO_HEVC
        )
        
        h265SdpLines.forEach { line ->
            logI( line)
        }
    }

    /**
     * Example with specific camera ID
     */
    fun generateWithSpecificCameraExample(context: Context, cameraId: String) {
        logI( "=== Specific Camera SDP Generation Example ===")
        
        // cameraId is passed by name, so any parameters declared between the MIME type and it keep
        // their defaults.
        val sdpLines = SdpFmtpGenerator.generateCompleteSdp(
            context, 
            MediaFormat.MIMETYPE_VIDEO_AVC,
            cameraId = cameraId
        )
        
        sdpLines.forEach { line ->
            logI( line)
        }
    }

    /**
     * Example showing the SdpFmtpLines object result
     */
    fun generateFmtpLinesExample(context: Context) {
        logI( "=== FMTP Lines Object Example ===")
        
        // Unlike generateCompleteSdp, this returns structured entries, each with a payload type,
        // codec name and fmtp parameter string, which the loop logs field by field. Numbering is
        // asked to begin at 106.
        val fmtpLines = SdpFmtpGenerator.generateSdpFmtpLines(
            context,
            MediaFormat.MIMETYPE_VIDEO_AVC,
            startPayloadType = 106
        )
        
        fmtpLines.forEach { line ->
            logI( "Payload Type: ${line.payloadType}")
            logI( "Codec: ${line.codecName}")
            logI( "FMTP Params: ${line.fmtpParams}")
            logI( "---")
        }
    }

    /**
     * Example showing how to integrate with existing SIP SDP
     */
    fun generateCompleteSdpForCall(context: Context) {
        logI( "=== Complete SDP for SIP Call ===")
        
        // This would be added to your actual SDP offer/answer
        val baseSdp = """
            v=0
            o=- 0 0 IN IP4 127.0.0.1
            s=CherrySIP Video Call
            c=IN IP4 0.0.0.0
            t=0 0
            m=video 9 RTP/AVP 106 110 105 111
        """.trimIndent()
        
        val fmtpAttributes = SdpFmtpGenerator.generateCompleteSdp(context, MediaFormat.MIMETYPE_VIDEO_AVC)
        
        // The generated attributes come after the session and media lines, so they all fall under
        // the single m=video section. Every line, the last included, ends in a bare newline.
        val fullSdp = buildString {
            append(baseSdp).append('\n')
            fmtpAttributes.forEach { attr ->
                append(attr).append('\n')
            }
        }
        
        logI( "Complete SDP:")
        logI( fullSdp)
    }
    
    /**
     * Example of generating SDP with a list of allowed capabilities.
     * This demonstrates how to limit video resolution/fps to the given capabilities.
     */
    fun generateWithAllowedCapabilitiesExample(context: Context) {
        logI("=== Allowed Capabilities SDP Generation Example ===")
        
        // Preferred target capabilities (what we want to use)
        val allowedCapabilities = listOf(
            SdpFmtpGenerator.VideoCapability(
                width = 1920,
                height = 1080,
                fps = 30,
                0
            ),
            SdpFmtpGenerator.VideoCapability(
                width = 1280,
                height = 720,
                fps = 30,
                0
            ),
            SdpFmtpGenerator.VideoCapability(
                width = 3840,
                height = 2160,
                fps = 15,
                0
            ),
            SdpFmtpGenerator.VideoCapability(
                width = 3840,
                height = 2160,
                fps = 30,
                0
            )
        )
        
        val sdpLines = SdpFmtpGenerator.generateCompleteSdp(
            context,
            MediaFormat.MIMETYPE_VIDEO_AVC,
            allowedCapabilities = allowedCapabilities
        )
        
        sdpLines.forEach { line ->
            logI(line)
        }
    }

}
