package cn.evvonia.cherrycall.sip

import cn.evvonia.cherrycall.db.SipAccount

/**
 * 添加SIP账号,已存在相同账号时更新该账号并设为活动的SIP账号
 * @param server String SIP服务地址
 * @param port String SIP服务端口
 * @param domain String SIP服务域
 * @param name String 主叫名字
 * @param extn String SIP账号
 * @param pwd String SIP密码
 */
suspend fun addOneSipAccount(domain: String, name: String, extn: String, pwd: String, server: String, port: String, callback: (Boolean) -> Unit) {
    val dbRepository = SipManager.dbRepository
    // Matching needs server, port, domain and account all equal. With no match, a new active
    // account is inserted and the function returns early.
    val findAccount = SipManager._sipList.value.find {
        it.server == server && it.port == port && it.domain == domain && it.account == extn
    } ?: return if(dbRepository.insertSipAccount(SipAccount(server = server,
            port = port,
            domain = domain.replace("https://", "").replace("http://", ""),
            displayName = name,
            account = extn,
            password = pwd,
            isRegistered = false,
            isActive = true)) > 0) {
        // Reload the list from the database after a successful insert.
        SipManager._sipList.value = dbRepository.getAllSipAccount().toMutableList()
        callback(true)
    } else callback(false)

    // An empty pwd keeps the stored password. isRegistered is reset to false. The callback reports
    // whether a row was changed.
    val modify = findAccount.copy(
        displayName = name,
        password = if(pwd.isEmpty()) findAccount.password else pwd,
        isRegistered = false,
        isActive = true
    )
    //开始更新
    if(dbRepository.modifySipAccount(modify) > 0) callback(true) else callback(false)
}
