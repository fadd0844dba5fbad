/*
 * Reads connectivity state as a name-to-integer map, and starts or stops delivering changes to a
 * NetworkListener.
 */
package platform

interface NetworkMonitor {
    fun getConnectivityState(): HashMap<String, Int>

    fun startListening(listener: NetworkListener)

    fun stopListening()
}
