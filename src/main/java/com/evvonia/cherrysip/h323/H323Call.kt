/*
 * Wraps one call known by its token and links it to a SIP Call object, keeping the remote and
 * preview texture views that video needs. Instances enter and leave the shared companion list
 * callarray through add and remove, and getCall finds them by token. createSipCall attaches a Call
 * for a native pointer, and applySettingToSipCall copies the views and parameters onto it, so it
 * does nothing useful before createSipCall. Screen-share and recording queries pass through to the
 * SIP call, giving false or a failure while none is attached.
 */
package com.evvonia.cherrysip.h323

import android.view.TextureView
import com.evvonia.cherrysip.baresip.Call
import com.evvonia.cherrysip.baresip.CallStatus
import com.evvonia.cherrysip.baresip.UserAgent
import com.evvonia.cherrysip.util.logD
import com.evvonia.cherrysip.util.logI
import com.evvonia.cherrysip.util.logW

class H323Call constructor(callToken: String, dir: String) {
    val callToken:String
    var callParams: Map<String, String> = emptyMap()
    var sipCall: Call? = null
    val dir:String
    //这些 videoview 是需要保存下来的
    var tex: TextureView? = null
    var previewTex: TextureView? = null

    /**
     * This is true only when a remote view was stored, unlike isVideoCall(), which asks the
     * attached SIP call.
     */
    val isVideoCall:Boolean
        get() {
            return tex != null
        }
        //把一些可能动态更新的字段应用到 sipCall 上，本次 call 就不再改变这些字段，以免出问题
        fun applySettingToSipCall() {
            // With no tex the video config gets an empty view list, a null previewTex leaves
            // previewView unchanged, and a null vidcfg skips both views while callParams is still
            // copied.
            if (sipCall != null) {
                if (tex != null) {
                    sipCall!!.vidcfg?.textureViews = mutableListOf(tex!!)
                }
                else {
                    sipCall!!.vidcfg?.textureViews = ArrayList()
                }
                if (previewTex != null) {
                    sipCall!!.vidcfg?.previewView = previewTex!!
                }
                logD("begin set SipCall Params: ${callParams}")
                sipCall!!.callParams = callParams.toMutableMap()
            } else {
                logW("sipCall not ready for call ${callToken}")
            }


        }
    fun add(){
        // Adding twice stores the same object twice, and remove then takes out only the first
        // entry.
        callarray.add(this)
    }
    init{
        this.callToken = callToken
        this.dir = dir

    }

    fun remove(){
        callarray.remove(this)
    }

    fun createSipCall(ua:UserAgent, callp:Long, dir:String, status: CallStatus){
        // The same pointer keeps the existing Call and ignores the new ua, dir and status.
        if (sipCall?.callp == callp){
            logI("same call reuse")
            return
        }
        // Both branches build and register a new Call; the else branch only adds a warning when
        // the pointer differs.
        if(sipCall == null){
            sipCall = Call(callp, ua,"aaa", dir, status)
            sipCall?.add()
        }else{
            logW("wtf? call changed?")
            sipCall = Call(callp, ua,"aaa",dir,status)
            sipCall?.add()
        }
    }

    /**
     * This always returns success, with false when no SIP call is attached.
     */
    fun isVideoCall(): Result<Boolean> {
        if (sipCall?.isVideoCall() == true)
            return Result.success(true)
        else
            return Result.success(false)
    }

    fun getScreenShare():Boolean {
        if (sipCall!=null) {
            return sipCall!!.screenShare
        }
        return false
    }
    fun cameraToScreenShare():Result<Unit> {
        // This switches only from camera mode on a video call; any other state gives a failure
        // that names the token.
        if ((sipCall != null) && sipCall!!.isVideoCall() && !sipCall!!.screenShare) {
            sipCall!!.cameraToScreenShare()
            return Result.success(Unit)
        }else{
            logW("sipCall not ready for call ${callToken}")
            return Result.failure(Exception("sipCall not ready for call ${callToken}"))
        }
    }

    fun screenShareToCamera():Result<Unit> {
        if (sipCall != null && sipCall!!.isVideoCall() && sipCall!!.screenShare) {
            sipCall!!.screenShareToCamera()
            return Result.success(Unit)
        }else {
            logW("sipCall not ready for call ${callToken}")
            return Result.failure(Exception("sipCall not ready for call ${callToken}"))
        }
    }
    fun isRecording(): Boolean {
        if (sipCall != null) {
            return sipCall!!.isRecording()
        }
        return false
    }

    companion object{
        val callarray = mutableListOf<H323Call>()
        /**
         * Linear search that returns the first registered call with a matching token, or null.
         */
        fun getCall(callToken: String):H323Call? {
            for (call in callarray){
                if (call.callToken == callToken){
                    return call
                }
            }
            return null
        }
    }
}
