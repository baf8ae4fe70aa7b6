package cn.evvonia.cherrycall.sip

/**
 * 记录单个通话记录的结束时间
 */
suspend fun markHistoryReset(histId: Int) {
    val dbRepository = SipManager.dbRepository
    dbRepository.getCallHistoryById(histId)?.let {
        // Unlike markHistoryCompleted, answered is left as is; only timerStop moves.
        val his = it.copy(
            timerStop = System.currentTimeMillis()
        )
        dbRepository.updateCallHistory(his)
    }
}
