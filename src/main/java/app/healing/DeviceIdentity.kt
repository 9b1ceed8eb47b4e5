/*
 * Returns the stored id when there is one. Otherwise it makes a random UUID, saves it with apply()
 * and returns it at once.
 */
package app.healing

import android.content.Context
import java.util.UUID

/** A random id made once per install and sent to the bridge as X-Device-ID. */
fun getOrCreateDeviceId(context: Context): String {
    val prefs = context.getSharedPreferences("healing_device_prefs", Context.MODE_PRIVATE)
    prefs.getString("device_id", null)?.let { return it }
    val id = UUID.randomUUID().toString()
    prefs.edit().putString("device_id", id).apply()
    return id
}
