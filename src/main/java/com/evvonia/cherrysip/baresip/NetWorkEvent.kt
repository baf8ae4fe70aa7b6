/*
 * Network-typed Event carrying the active Network, which may be null.
 */
package com.evvonia.cherrysip.baresip

import android.net.Network

data class NetWorkEvent(val active: Network?) : Event(EventType.NETWORK)
