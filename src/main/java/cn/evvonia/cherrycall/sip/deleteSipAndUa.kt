package cn.evvonia.cherrycall.sip

import cn.evvonia.cherrycall.utils.deleteUa

/**
 * Deletes the account row and its agent. An unknown id still invokes the callback.
 */
suspend fun deleteSipAndUa(id: Int, callback: () -> Unit) {
    val account = SipManager._sipList.value.firstOrNull { it ->
        it.id == id
    }
    if (account == null) {
        callback()
        return
    }
    // 从数据库和agent列表删除
    SipManager.dbRepository.deleteSipAccount(account)
    val domain = account.domain.replace("https://","").replace("http://","")
    // The agent is matched by AOR text containing both the scheme-less domain and the extension.
    val agent = SipManager.sipUAList.firstOrNull { it.account.aor.contains(domain) && it.account.aor.contains(account.account) }
    if (agent != null) {
        deleteUa(agent)
        SipManager.sipUAList.remove(agent)    // 把这个sip aor  从agent列表删除
    }
    // 最后执行一次全集合刷新
    SipManager._sipList.value = SipManager.dbRepository.getAllSipAccount().toMutableList()
    callback()
}
