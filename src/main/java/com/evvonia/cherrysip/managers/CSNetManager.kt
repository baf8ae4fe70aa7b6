package com.evvonia.cherrysip.managers

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Network state from ConnectivityManager's default network.
 */
object CSNetManager {
    private var connectivityManager: ConnectivityManager? = null
    private val _netConnectFlow = MutableStateFlow(false)
    /** Whether the default network is connected; changes on every network switch. */
    val netConnectFlow: StateFlow<Boolean> = _netConnectFlow
    /** Address -> interface name of the default network (link-local addresses left out). */
    val linkAddressesMap = linkedMapOf<String, String>()

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = updateNetwork()
        override fun onLost(network: Network) = updateNetwork()
        override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) = updateNetwork()
    }

    fun init(context: Context) {
        connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        updateNetwork()
        connectivityManager?.registerDefaultNetworkCallback(callback)
    }

    fun destroy() {
        connectivityManager?.unregisterNetworkCallback(callback)
        connectivityManager = null
    }

    fun checkNetConnect(): Boolean {
        val cm = connectivityManager ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    fun updateNetwork() {
        val cm = connectivityManager ?: return
        linkAddressesMap.clear()
        cm.getLinkProperties(cm.activeNetwork)?.let { lp ->
            lp.linkAddresses.filter { !it.address.isLinkLocalAddress }.forEach {
                linkAddressesMap[it.address.hostAddress ?: return@forEach] = lp.interfaceName ?: ""
            }
        }
        _netConnectFlow.value = checkNetConnect()
    }
}
