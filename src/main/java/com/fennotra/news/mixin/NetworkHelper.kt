/*
 * Tracks connected networks to answer isOnline and posts InternetStateChanged on RxBus when
 * connectivity goes from none to some or back. The set is seeded once when the object loads, then
 * changes only through the callback that subscribeOnNetworkChanges registers.
 */
package com.fennotra.news.mixin

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import com.fennotra.news.AppController
import com.fennotra.news.model.InternetStateChanged

object NetworkHelper {

    private var connectedNetworks: Set<Network> = emptySet()

    init {
        with(AppController.get().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?) {
            connectedNetworks = this?.allNetworks?.filter { this.getNetworkInfo(it)?.isConnected == true
            }?.toSet() ?: emptySet()
        }
    }

    fun isOnline() = connectedNetworks.isNotEmpty()

    fun subscribeOnNetworkChanges() {
        with(AppController.get().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?) {

            this!!.registerNetworkCallback(NetworkRequest.Builder()
                    .build(), object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // Only the step up from zero networks posts true; adding a second network is
                    // silent.
                    val state = connectedNetworks.isEmpty()
                    connectedNetworks = connectedNetworks.plus(network)
                    if (state) {
                        RxBus.post(InternetStateChanged(true))
                    }
                }

                override fun onLost(network: Network) {
                    // With networks A and B, losing A leaves one and posts nothing; losing B then
                    // posts false.
                    val stateDown = connectedNetworks.size == 1
                    connectedNetworks = connectedNetworks.minus(network)
                    if (stateDown && connectedNetworks.isEmpty()) {
                        RxBus.post(InternetStateChanged(false))
                    }
                }
            })
        }
    }

}
