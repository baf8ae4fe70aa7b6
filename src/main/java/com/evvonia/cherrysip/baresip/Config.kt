package com.evvonia.cherrysip.baresip

import android.content.Context
import java.io.File

/**
 * The native stack's "config" file in filesDir: one "key value" line per variable.
 */
object Config {
    private const val FILE_NAME = "config"
    private const val DEFAULT_AVC_PROFILE = "42e01f"
    private val variables = linkedMapOf<String, String>()

    /**
     * Keeps the variables already in the file, sets those given in params and writes it back.
     */
    fun loadCherrySipConfig(context: Context, params: Map<String, String>) {
        val file = File(context.filesDir, FILE_NAME)
        variables.clear()
        if (file.exists()) {
            file.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach {
                val kv = it.split(Regex("\\s+"), limit = 2)
                variables[kv[0]] = kv.getOrElse(1) { "" }
            }
        }
        variables.putAll(params)
        file.writeText(variables.entries.joinToString("") { "${it.key} ${it.value}\n" })
    }

    fun variable(name: String): String? = variables[name]

    /**
     * The H.264 profile-level-id (6 hex digits) from "avc_profile", 42e01f when unset.
     */
    fun getAvcProfile(): String = variable("avc_profile")?.ifEmpty { null } ?: DEFAULT_AVC_PROFILE

    fun parseProfileLevelIdOrDefault(profileLevelId: String): H264ProfileLevelId {
        val value = if (profileLevelId.length == 6) profileLevelId.toIntOrNull(16) else null
        val id = value ?: DEFAULT_AVC_PROFILE.toInt(16)
        return H264ProfileLevelId(id shr 16, (id shr 8) and 0xFF, id and 0xFF)
    }

    data class H264ProfileLevelId(val profileIdc: Int, val constraintFlags: Int, val levelIdc: Int)
}
