/*
 * Turns a JSON string into an AudioSourceConfig, logging the raw input first and returning null
 * instead of throwing when the JSON cannot be read.
 */
package com.evvonia.cherrysip.media

import android.util.Log

import org.json.JSONException
import org.json.JSONObject

object AudioSourceConfigParser {

    private const val TAG = "AudioStreamConfigParser"

    /**
     * Each of the five keys must be present and convertible to a number; a missing key, bad value
     * or malformed text throws JSONException, which yields null.
     */
    fun parse(jsonString: String): AudioSourceConfig? {
        Log.i(TAG, "parse audio stream config:\n$jsonString")

        return try {
            val json = JSONObject(jsonString)

            AudioSourceConfig(
                srate = json.getInt("srate"),
                ch = json.getInt("ch"),
                ptime = json.getInt("ptime"),
                fmt = json.getInt("fmt"),
                duration = json.getLong("duration")
            )

        } catch (e: JSONException) {
            Log.e(TAG, "Failed to parse AudioStreamConfig JSON: $jsonString", e)
            null
        }
    }
}
