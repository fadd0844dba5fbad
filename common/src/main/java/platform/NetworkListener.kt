/*
 * A callback that receives a context and a map from names to integer status values.
 */
package platform

import android.content.Context

interface NetworkListener {
    fun onStatusChanged(context: Context, info: HashMap<String, Int>)
}
