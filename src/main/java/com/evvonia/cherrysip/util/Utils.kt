package com.evvonia.cherrysip.util

import com.evvonia.cherrysip.baresip.Account
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

object Utils {
    /**
     * Empty lines are dropped too, and every kept line ends in "\n". For example, ("a\n#b\n\nc",
     * "#") gives "a\nc\n". An empty prefix matches every line and returns "".
     */
    fun removeLinesStartingWithString(lines:String, string: String): String {
        var resultLines = ""
        lines.split("\n").forEach {
            if (!it.startsWith(string) && it.isNotEmpty()){
                resultLines += it+"\n"
            }
        }
        return resultLines
    }

    fun isSipIpFormat(input: String): Boolean {
        val regex = "^sip:\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}(:\\d{1,5})?$".toRegex()
        return regex.matches(input)
    }

    fun uriComplete(uri:String, aor: String): String {
        var uriBack = uri
        if (!uriBack.startsWith("sip:")){
            uriBack = "sip:" + uriBack
        }
        // Tests the uri as passed in, before the "sip:" prefix is added.
        if (CheckUtil.checkUriUser(uri)){
            uriBack = uriBack + "@" + aorDomain(aor)
        }
        return uriBack
    }

    private fun replace(input: String, replacement: Pair<String, String>): String {
        return input.replace(replacement.first, replacement.second, ignoreCase = true)
    }

    /**
     * Matching ignores case, and only these five escapes are decoded.
     */
    fun uriUnescape(uri:String): String {
        return replace(uri, "%2B" to "+")
            .let { replace(it, "%3A" to ":") }
            .let { replace(it, "%3B" to ";") }
            .let { replace(it, "%40" to "@") }
            .let { replace(it, "%3D" to "=") }
    }

    fun aorDomain(aor: String): String {
        return uriHostPart(aor)
    }

    fun plainAor(aor: String): String {
        return uriUserPart(aor) + "@" + uriHostPart(aor)
    }

    fun uriHostPart(uri:String): String {
        if (!uri.contains("@")) {
            val parts = uri.split(":")
            return when (parts.size) {
                2 -> parts[1].substringBefore(";").substringBefore("?").substringBefore(">")
                3 -> parts[1]
                else -> ""
            }
        } else {
            return uri.substringAfter("@").substringBefore(":").substringBefore(";").substringBefore("?").substringBefore(">")
        }
    }

    fun uriUserPart(uri:String): String {
        if (uri.contains("@")) {
            // Text between the first ":" and "@": "<sip:bob@h>" gives "bob".
            return uri.substringAfter(":").substringBefore("@")
        } else {
            return ""
        }
    }


    fun uriMatch(firstUri:String, secondUri:String): Boolean {
        if (firstUri.startsWith("tel:")) {
            // A tel URI also matches a SIP URI whose user part equals its number.
            return firstUri == secondUri || firstUri.substringAfter(":") == uriUserPart(secondUri)
        } else if (firstUri.startsWith("sip:")) {
            return uriUserPart(firstUri) == uriUserPart(secondUri) && uriHostPart(firstUri) == uriHostPart(
                secondUri
            )
        } else {
            return false
        }
    }
    fun paramValue(params:String, name:String): String {
        if (params == ""){
            return ""
        }
        var value = ""
        params.split(";").forEach {
            // The first matching name wins. A parameter without "=" yields its own name, because
            // substringAfter returns the whole string when the delimiter is missing.
            if (it.substringBefore("=") == name){
                value = it.substringAfter("=")
                return value
            }
        }
        return value
    }

    fun telToSip(telUri:String, account: Account): String {
        var domain: String
        if (account.telProvider != "") {
            domain = account.telProvider
        } else {
            domain = aorDomain(account.aor)
        }
        // Assumes a four-character "tel:" prefix. Shorter input throws.
        var number = telUri.substring(4)
        val rmSet = setOf('-', ' ', '(', ')')
        var numFiltered = ""
        number.forEach { ch ->
            if (!rmSet.contains(ch)) {
                numFiltered = numFiltered + ch
            }
        }
        // "tel:+1 (555) 123-4567" gives "sip:+15551234567@domain;user=phone".
        return "sip:" + numFiltered.replace("#", "%23") + "@" + domain + ";user=phone"
    }
    /**
     * "\"Bob\" <sip:bob@h>" gives "Bob". Blank input or an empty name gives null.
     */
    fun extractDisplayNameFromRemotePartyId(remotePartyId: String): String? {
        if (remotePartyId.isBlank()) return null

        val uriStartIndex = remotePartyId.indexOf("<sip:")

        return if (uriStartIndex != -1) {
            // If "<sip:" is found, we extract the part *before* it.
            val potentialDisplayNamePart = remotePartyId.substring(0, uriStartIndex).trim()

            parsePotentialDisplayName(potentialDisplayNamePart)
        } else {
            // Without "<sip:", the whole string is parsed as a display name.
            parsePotentialDisplayName(remotePartyId)
        }
    }
    /**
     * Helper function to parse a potential display name part.
     * It handles cases where the name might be quoted or unquoted.
     */
    private fun parsePotentialDisplayName(displayNamePart: String): String? {
        if (displayNamePart.isEmpty()) {
            return null
        }
        // Check if the name is enclosed in double quotes
        if (displayNamePart.startsWith("\"") && displayNamePart.endsWith("\"") && displayNamePart.length >= 2) {
            val innerContent = displayNamePart.substring(1, displayNamePart.length - 1)
            // If innerContent is empty, return null
            return if (innerContent.isEmpty()) null else innerContent
        } else {
            // If not quoted, and it's not empty, return it as is.
            return if (displayNamePart.isEmpty()) null else displayNamePart
        }
    }

    /**
     * Mixes into baseBuffer in place. mixBuffer is only read.
     */
    fun mix16BitPcm(baseBuffer: ByteArray, mixBuffer: ByteArray) {
        if (baseBuffer.size != mixBuffer.size || baseBuffer.size % 2 != 0) {
            throw IllegalArgumentException("Buffers must have the same size and an even length.")
        }

        // Wrap byte arrays in ShortBuffer for easy 16-bit access.
        val baseBufferAsShorts = ByteBuffer.wrap(baseBuffer)
            .order(ByteOrder.LITTLE_ENDIAN)
            .asShortBuffer()

        val mixBufferAsShorts = ByteBuffer.wrap(mixBuffer)
            .order(ByteOrder.LITTLE_ENDIAN)
            .asShortBuffer()

        // Iterate and mix each sample.
        for (i in 0 until baseBufferAsShorts.capacity()) {
            val sampleA = baseBufferAsShorts.get(i)
            val sampleB = mixBufferAsShorts.get(i)

            // Sum the samples in a 32-bit integer, which can safely hold the result.
            val mixedSample = sampleA + sampleB

            // Clamp the result to the valid 16-bit short range.
            val clampedValue = mixedSample.coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())

            // Put the clamped value back into the buffer.
            baseBufferAsShorts.put(i, clampedValue.toShort())
        }
    }

    /**
     * Uses local time to the millisecond, so two calls within the same millisecond give the same
     * name.
     */
    fun generateTimestampFileName(prefix: String = "", suffix: String = "", extension: String = ".txt"): String {
        // --- 1. Get the current date and time ---
        val now = LocalDateTime.now()

        // --- 2. Define the desired format for the timestamp ---
        // "yyyyMMdd": Year, month, day
        // "_": A separator
        // "HHmmssSSS": Hour (24-hour), minute, second, and millisecond
        val dateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmssSSS")

        // --- 3. Format the current time to a string ---
        val formattedDateTime = now.format(dateTimeFormatter)

        // --- 4. Assemble the final filename ---
        return "$prefix$formattedDateTime$suffix$extension"
    }

}
