package cn.evvonia.cherrycall.sip

/**
 * 将通话记录状态置为2,并记录结束时间
 */
suspend fun markHistoryCompleted(histId: Int) {
    val dbRepository = SipManager.dbRepository
    // An unknown histId finds no row, so nothing is updated.
    dbRepository.getCallHistoryById(histId)?.let {
        val his = it.copy(
            answered = 2,
            timerStop = System.currentTimeMillis()
        )
        dbRepository.updateCallHistory(his)
    }
}
