package cn.evvonia.cherrycall.sip

suspend fun markHistoryRemote(histId: Int, remoteParty: String, remoteNumber: String) {
    val dbRepository = SipManager.dbRepository
    dbRepository.getCallHistoryById(histId)?.let {
        // Only the remote fields change; a missing histId is silently ignored.
        val his = it.copy(
            remoteParty = remoteParty,
            remoteNumber = remoteNumber
        )
        dbRepository.updateCallHistory(his)
    }
}
