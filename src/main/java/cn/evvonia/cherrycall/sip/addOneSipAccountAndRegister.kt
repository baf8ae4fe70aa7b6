package cn.evvonia.cherrycall.sip

import cn.evvonia.cherrycall.db.SipAccount
import cn.evvonia.cherrycall.utils.deleteUa

/**
 * Updates the account matching server, port, domain and extension, or else inserts a new one, then
 * registers it. The callback gets false when the database write changes no row.
 */
suspend fun addOneSipAccountAndRegister(
    domain: String,
    transport: SipTransport,
    name: String,
    extn: String,
    pwd: String,
    server: String,
    port: String,
    callback: (Boolean) -> Unit
) {
    val account = SipManager._sipList.value.firstOrNull {
        it.server == server && it.port == port && it.domain == domain && it.account == extn
    }
    // 先判断本地是否存在
    if (account != null) {
        // 先修改名称、密码和传输方式，再重新注册
        val re = SipManager.dbRepository.modifySipAccount(
            account.copy(
                name = name,
                pwd = pwd,
                transport = transport.value
            )
        )

        if (re > 0) {
            val simpleDomain = domain.replace("https://","").replace("http://","")
            val index = SipManager.sipUAList.indexOfFirst {
                it.account.aor.contains(simpleDomain) && it.account.aor.contains(name)
            }
            // The old agent is deleted before a new one is created for the same account.
            if (index != -1) {
                deleteUa(SipManager.sipUAList[index])
            }
            // 再重新注册
            SipManager.createAndRegisterAOR(name, domain, extn, pwd, "${server}:$port",transport)
            callback(true)
        } else {
            callback(false)
        }
    } else {
        // 直接添加，并注册
        val id = SipManager.dbRepository.insertSipAccount(SipAccount(
            name = name,
            domain = domain.replace("https://","").replace("http://",""),
            server = server,
            account = extn,
            pwd = pwd,
            port = port,
            transport = transport.value
        ))

        if (id > 0) {
            // The list is reloaded so it carries the id assigned by the insert.
            SipManager._sipList.value = SipManager.dbRepository.getAllSipAccount().toMutableList()
            SipManager.createAndRegisterAOR(name, domain, extn, pwd, "${server}:$port",transport)
            callback(true)
        } else {
            callback(false)
        }
    }
}
