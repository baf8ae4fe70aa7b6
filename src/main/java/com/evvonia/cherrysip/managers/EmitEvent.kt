package com.evvonia.cherrysip.managers

import com.evvonia.cherrysip.baresip.Event

/**
 * Suspends the caller for as long as the flow's emit suspends.
 */
suspend fun emitEvent(event: Event) = CherrySipManager._eventFlow.emit(event)
