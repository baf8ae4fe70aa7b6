package cn.evvonia.cherrycall.sip

import cn.evvonia.cherrycall.utils.deleteUa

/**
 * Deletes every account with fromUser set, along with its agent.
 */
suspend fun deletePlatformSipAndUa(callback: () -> Unit) {
    val list = SipManager._sipList.value.filter { it.fromUser }
    list.forEach { sip ->
        // 从数据库和agent列表删除
        SipManager.dbRepository.deleteSipAccount(sip)
        val domain = sip.domain.replace("https://","").replace("http://","")
        val agent = SipManager.sipUAList.firstOrNull { it.account.aor.contains(domain) && it.account.aor.contains(sip.account) }
        if (agent != null) {
            deleteUa(agent)
            SipManager.sipUAList.remove(agent)
        }
    }
    // 最后执行一次全集合刷新
    SipManager._sipList.value = SipManager.dbRepository.getAllSipAccount().toMutableList()
    // currentUa is always cleared. refreshInfo is incremented to signal the change.
    SipManager.currentUa = null
    SipManager.refreshInfo.value++
    callback()
}
