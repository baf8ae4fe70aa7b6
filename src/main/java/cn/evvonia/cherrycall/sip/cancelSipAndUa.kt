package cn.evvonia.cherrycall.sip

import cn.evvonia.cherrycall.utils.deleteUa

/**
 * Unregisters the account's agent and clears fromUser, but keeps the database row. The callback
 * runs only when the update changes a row.
 */
suspend fun cancelSipAndUa(id: Int,callback: () -> Unit) {
    val account = SipManager._sipList.value.firstOrNull { it ->
        it.id == id
    }
    if (account != null) {
        val agentDomain = account.domain.replace("https://","").replace("http://","")
        val agent = SipManager.sipUAList.firstOrNull { it ->
            it.account.aor.contains(agentDomain) && it.account.aor.contains(account.account)
        }
        if (agent != null) {
            // Clear the current agent first if it is the one being removed.
            if (SipManager.currentUa?.account?.aor == agent.account.aor) {
                SipManager.currentUa = null
            }
            deleteUa(agent)
            SipManager.sipUAList.remove(agent)    // 把这个sip aor  从agent列表删除
        }
        val re = SipManager.dbRepository.modifySipAccount(account.copy(
            fromUser = false
        ))
        if (re > 0) {
            // 数据库更新成功才更新列表
            SipManager._sipList.value = SipManager.dbRepository.getAllSipAccount().toMutableList()
            callback()
        }
    }
}
