/*
 * Empty subclass of JCommonService that inherits the push SDK's service behaviour unchanged.
 */
package cn.evvonia.cherrycall.jpush

import cn.jpush.android.service.JCommonService

class CherryCallPushService : JCommonService() {

}
