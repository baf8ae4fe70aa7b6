package com.evvonia.cherrysip.codec

import android.media.MediaCodec
import com.evvonia.cherrysip.baresip.InnerNaluType
import com.evvonia.cherrysip.baresip.NaluInfo
import com.evvonia.cherrysip.baresip.NaluType
import java.nio.ByteBuffer

/**
 * Analyzes a byte buffer holding a single H.264 packet
 * to identify the NALU type.
 *
 * @param bufferInfo The buffer info giving the size of the packet
 * @param byteBuffer The ByteBuffer of a single H.264 packet
 * @return An NaluInfo object containing details about the NALU; its type is UNKNOWN if no start code is found.
 */
fun analyzeH264Nalu(bufferInfo: MediaCodec.BufferInfo, byteBuffer: ByteBuffer): NaluInfo {
  val naluInfo = NaluInfo()
    // Get the packet data
  val packet = ByteArray(bufferInfo.size)
  byteBuffer[packet]
    byteBuffer.rewind()
    // 1. Verify if it's a NALU Start Code
    // H.264 NALUs are preceded by 0x00 0x00 0x00 0x01 or 0x00 0x00 0x01
    var isNalu = false
    var offset = 0

  for (i in 0..<packet.size - 3) {
    if (packet[i] == 0.toByte() && packet[i + 1] == 0.toByte() && packet[i + 2] == 0.toByte() && packet[i + 3] == 0x01.toByte()) {
      isNalu = true
      offset = i + 4
      break
    } else if (packet[i] == 0.toByte() && packet[i + 1] == 0.toByte() && packet[i + 2] == 0x01.toByte()) {
      isNalu = true
      offset = i + 3
      break
    }
  }

  if (!isNalu) {
    // No start code found
      naluInfo.type = NaluType.UNKNOWN
      return naluInfo
  }

  // 2. Read the first byte after the start code (NALU header)
  // Structure: [forbidden_zero_bit (1 bit)] [nal_ref_idc (2 bits)] [nal_unit_type (5 bits)]
  val naluHeaderByte = packet[offset]

  // Extract the NAL Unit Type
  // NAL Unit Type is the lower 5 bits of the byte
  val nalUnitType = naluHeaderByte.toInt() and 0x1F

    naluInfo.rawType = nalUnitType

  // 3. Analyze Nal_unit_type
    when (nalUnitType) {
    5 -> {
        naluInfo.type = NaluType.NON_FU_A
        naluInfo.innerType = InnerNaluType.IDR
    }
    6 -> {
        naluInfo.type = NaluType.SEI
    }
    7 -> {
        naluInfo.type = NaluType.SPS
    }

    8 -> {
        naluInfo.type = NaluType.PPS
    }

    9 -> {
        naluInfo.type = NaluType.AUD
    }
    1 -> {
        naluInfo.type = NaluType.NON_FU_A
        naluInfo.innerType = InnerNaluType.NON_IDR
    }
    2, 3, 4 -> {
        naluInfo.type = NaluType.NON_FU_A
        naluInfo.innerType = InnerNaluType.OTHER
    }

    12 -> {
        naluInfo.type = NaluType.FILLER_DATA
    }
    28 -> {
        // This is Fragmentation Unit A, next byte is the FU header
        naluInfo.type = NaluType.FU_A

        val fuHeader = packet[offset + 1]
        val startOfFu = (fuHeader.toInt() and 0x80) != 0
        val endOfFu = (fuHeader.toInt() and 0x40) != 0
        val isError = (fuHeader.toInt() and 0x20) != 0

        val innerNaluType = fuHeader.toInt() and 0x1F

        naluInfo.isFuAStart = startOfFu
        naluInfo.isFuAEnd = endOfFu
        naluInfo.innerType = when (innerNaluType) {
            5 -> InnerNaluType.IDR
            1 -> InnerNaluType.NON_IDR
            7 -> InnerNaluType.SPS
            8 -> InnerNaluType.PPS
            6 -> InnerNaluType.SEI
            else -> InnerNaluType.OTHER
        }
       if(isError) {
           naluInfo.innerType =  InnerNaluType.ERROR
       }

    }
    else -> {
        naluInfo.type = NaluType.UNKNOWN
    }
  }
    return naluInfo
}

/**
 * Pretty prints the NaluInfo object.
 * @param naluInfo The NaluInfo object to format.
 * @return A human-readable string describing the NALU.
 */
fun formatNaluInfo(naluInfo: NaluInfo): String {
  val builder = StringBuilder()
  builder.append("NALU Type: ")
  when (naluInfo.type) {
    NaluType.NON_FU_A -> {
      builder.append("Non-FU-A (Single NALU)")
      builder.append(", Inner Type: ${naluInfo.innerType.toHumanReadable()}")
    }

    NaluType.FU_A -> {
      builder.append("FU-A (Fragmented NALU)")
      builder.append(", Start: ${naluInfo.isFuAStart}")
      builder.append(", End: ${naluInfo.isFuAEnd}")
      builder.append(", Inner Type: ${naluInfo.innerType.toHumanReadable()}")
    }

    NaluType.SPS -> {
      builder.append("SPS (Sequence Parameter Set)")
    }

    NaluType.PPS -> {
      builder.append("PPS (Picture Parameter Set)")
    }

    NaluType.SEI -> {
      builder.append("SEI (Supplemental Enhancement Information)")
    }

    NaluType.AUD -> {
      builder.append("AUD (Access Unit Delimiter)")
    }

    NaluType.FILLER_DATA -> {
      builder.append("Filler Data")
    }
    NaluType.UNKNOWN -> {
      builder.append("Unknown (Type ${naluInfo.rawType})")
    }
  }
  builder.append(", Raw Type: ${naluInfo.rawType}")
  return builder.toString()
}

// Extension function to make the enum human-readable
fun InnerNaluType.toHumanReadable(): String {
  return when (this) {
    InnerNaluType.NON_IDR -> ""
    InnerNaluType.IDR -> "IDR (Instantaneous Decoder Refresh)"
    InnerNaluType.SPS -> "SPS (Sequence Parameter Set)"
    InnerNaluType.PPS -> "PPS (Picture Parameter Set)"
    InnerNaluType.SEI -> "SEI (Supplemental Enhancement Information)"
    InnerNaluType.OTHER -> "Other"
    InnerNaluType.ERROR -> "Error (Invalid FU-A Header)"
    InnerNaluType.UNKNOWN -> "Unknown"
  }
}
