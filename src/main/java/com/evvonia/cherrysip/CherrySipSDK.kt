/*
 * Holds process-wide SDK state in a singleton that loads the native "cherrysip" library on first
 * access, sets up logging, and starts the network, configuration and audio managers in a fixed
 * order. initCherrySip must run before anything reads applicationContext, which is lateinit.
 * destroyCherrySip stops the network and audio managers. Log text travels through a shared flow
 * that is written by one handle and exposed read-only by another.
 */
package com.evvonia.cherrysip

import android.content.Context
import com.evvonia.cherrysip.baresip.Config
import com.evvonia.cherrysip.h323.H323Config
import com.evvonia.cherrysip.managers.CSAudioManager
import com.evvonia.cherrysip.managers.CSNetManager
import com.evvonia.cherrysip.managers.CherryH323Manager
import com.evvonia.cherrysip.util.LogUtil
import com.evvonia.cherrysip.util.TimberUtil
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

object CherrySipSDK {
    lateinit var applicationContext: Context
    private var libraryLoaded = false

    init {
        // Runs when the object is first accessed, so the library is loaded before any member of
        // this object is used.
        System.loadLibrary("cherrysip")
        libraryLoaded = true
    }

    var isConfigInitialized = false
    var mockhdmi: Boolean = false   // used to mock hdmi plug and unpug



    var filesPath: String = ""

    var logLevel: Int = LogUtil.LogLevel.DEBUG.value

    var toneCountry = "us"

    var addressFamily = ""

    fun initLogUtil(context: Context, isDebug: Boolean) {
        // Debug builds log at DEBUG and all others at INFO; the chosen level is stored here before
        // LogUtil receives it.
        logLevel = if (isDebug) LogUtil.LogLevel.DEBUG.value else LogUtil.LogLevel.INFO.value
        TimberUtil.init(context, isDebug)
        LogUtil.logLevelSet(logLevel)
    }


    /**
     * Initializes networking, configuration and audio for the SDK.
     */
    fun initCherrySip(context: Context, configParams : Map<String, String>) {
        // Reading applicationContext before this assignment throws
        // UninitializedPropertyAccessException.
        applicationContext = context
        filesPath = context.filesDir.absolutePath
        CSNetManager.init(context)
        Config.loadCherrySipConfig(context, configParams)
        CSAudioManager.initManager(context)
    }

    fun initH323(cfg : H323Config){
        // The configuration crosses to the H.323 manager as a JSON string.
        CherryH323Manager.h323_init(cfg.toJsonString())
    }


    fun destroyCherrySip() {
        CSNetManager.destroy()
        CSAudioManager.destroy()
    }

    /**
     * With no replay or buffer, emit drops the value when no one is collecting, and otherwise
     * suspends until every collector receives it.
     */
    val logBusSender = MutableSharedFlow<String>()
    val logBusReceiver: SharedFlow<String> = logBusSender
}
