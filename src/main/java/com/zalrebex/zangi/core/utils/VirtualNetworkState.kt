/*
 * Exposes the current virtual network as LiveData, created on first use and seeded with the first
 * network from the engine's service, or null when there are none; callName maps it to its call
 * name or empty text.
 */
package com.zalrebex.zangi.core.utils

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.MutableLiveData
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.http.VirtualNetwork

object VirtualNetworkState {
    private var currentNetwork: MutableLiveData<VirtualNetwork>? = null

    fun getCallName(): LiveData<String> = callName

    @get:JvmName("callNameValue")
    val callName: LiveData<String> = Transformations.map<VirtualNetwork, String>(getCurrentNetwork()) { network -> network?.callName ?: "" }

    private fun initNetwork() {
        val list = ZangiEngine.getInstance().virtualNetworkService.getVirtualNetworks()
        currentNetwork = MutableLiveData()
        currentNetwork?.postValue(if (!list.isEmpty()) list[0] else null)
    }

    fun getCurrentNetwork(): MutableLiveData<VirtualNetwork> {
        if (null == currentNetwork) initNetwork()
        return currentNetwork!!
    }
}
