package cn.evvonia.cherrycall.sip

/**
 * 标记当前通话记录为已接听
 */
suspend fun markCurrentHistoryAnswered() {
    val dbRepository = SipManager.dbRepository
    // Reads the id stored by addCallHistory; no matching row means no update.
    dbRepository.getCallHistoryById(SipManager.currentHistoryId)?.let {
        val his = it.copy(
            answered = 1,
            timerStart = System.currentTimeMillis()
        )
        dbRepository.updateCallHistory(his)
    }
}
