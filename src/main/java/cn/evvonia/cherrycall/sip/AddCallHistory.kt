package cn.evvonia.cherrycall.sip

import cn.evvonia.cherrycall.db.CallHistory

/**
 * 呼叫记录
 * @param remoteNumber String 目标号码
 * @param remoteName String 目标呼叫显示
 * @param isOutBound Boolean 是否是呼出
 * @param nowTime Long 当前时间
 */
suspend fun addCallHistory(remoteNumber: String, remoteName: String, isOutBound: Boolean, nowTime: Long) {
    val localNumber = SipManager.localExtnKey()
    val dbRepository = SipManager.dbRepository
    var remoteParty = remoteName

    //通过号码查询数据库是否存在联系人
    val contact = dbRepository.searchContactBySipAddress(remoteNumber)
    if (null != contact) {
        val tmpName = contact.name
        //存在,并且联系人姓名非空,取联系人姓名
        if (!tmpName.isNullOrBlank()) {
            remoteParty = tmpName
        }
    }
    // timerStop starts equal to timerCreate, so the record shows zero duration until a mark
    // function runs. video is false when there is no current call.
    val his = CallHistory(
        localNumber = localNumber,
        localDomain = SipManager.localDomainKey(),
        remoteParty = remoteParty,
        remoteNumber = remoteNumber,
        video = SipManager.currentCall?.isVideoCall() ?: false,
        direction = isOutBound,
        answered = 0,
        timerCreate = nowTime,
        timerStart = null,
        timerStop = nowTime
    )
    // The new row id becomes the current history that markCurrentHistoryAnswered reads.
    SipManager.currentHistoryId = dbRepository.insertCallHistory(his).toInt()
}
