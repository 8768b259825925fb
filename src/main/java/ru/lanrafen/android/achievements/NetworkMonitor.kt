/*
 * Tracks whether the active network is connected and tells listeners on the main thread when that
 * changes. After register, the system's onAvailable and onLost both re-read the current state and
 * compare it with the cached flag, so only real transitions reach listeners. register and
 * unregister are meant to be called as a pair.
 */
package ru.lanrafen.android.achievements

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.os.Handler

class NetworkMonitor(context: Context) : ConnectivityManager.NetworkCallback() {

    interface ConnectivityListener {
        fun onConnectivityChanged(connected: Boolean)
    }

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val networkRequest: NetworkRequest = NetworkRequest.Builder().build()
    private val mainHandler = Handler(context.mainLooper)
    private val listeners = mutableListOf<ConnectivityListener>()

    /**
     * Read at construction, so a first callback that reports the state already known produces no
     * notification.
     */
    private var isConnected = isNetworkConnected()

    fun isNetworkConnected(): Boolean {
        val networkInfo = connectivityManager.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected
    }

    /**
     * Network callbacks arrive off the main thread, so listeners are invoked on the main thread.
     * The posted block reports the state captured when the change was detected.
     */
    private fun notifyIfChanged() {
        val connected = isNetworkConnected()
        if (isConnected != connected) {
            isConnected = connected
            mainHandler.post {
                listeners.forEach { it.onConnectivityChanged(connected) }
            }
        }
    }

    /**
     * Duplicates are ignored, so each listener hears each change once.
     */
    fun addListener(listener: ConnectivityListener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    fun removeListener(listener: ConnectivityListener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener)
        }
    }

    fun register() {
        connectivityManager.registerNetworkCallback(networkRequest, this)
    }

    fun unregister() {
        connectivityManager.unregisterNetworkCallback(this)
    }

    /**
     * The active network is checked rather than the one passed in. A second network appearing
     * while already connected therefore causes no notification.
     */
    override fun onAvailable(network: Network) {
        notifyIfChanged()
    }

    override fun onLost(network: Network) {
        notifyIfChanged()
    }
}
