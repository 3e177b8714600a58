/*
 * Host setup, not app code: lets the JDK's HttpURLConnection (what the app's RuntimeClient uses
 * under Robolectric) send PATCH, which Android's implementation accepts and the JDK's refuses
 * ("Invalid HTTP method: PATCH"). It appends "PATCH" to java.net.HttpURLConnection's private
 * static list of allowed methods through sun.misc.Unsafe, so no --add-opens is needed.
 */
package com.obtenor.stub

import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.URL
import sun.misc.Unsafe

object PatchBridge {
    /** Makes HttpURLConnection.setRequestMethod("PATCH") succeed in this JVM; safe to call again. */
    @JvmStatic
    @Synchronized
    fun install() {
        if (accepts("PATCH")) return
        val field = HttpURLConnection::class.java.getDeclaredField("methods")
        val unsafeField = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }
        val unsafe = unsafeField.get(null) as Unsafe
        val base = unsafe.staticFieldBase(field)
        val offset = unsafe.staticFieldOffset(field)
        @Suppress("UNCHECKED_CAST")
        val methods = unsafe.getObjectVolatile(base, offset) as Array<String>
        unsafe.putObjectVolatile(base, offset, methods + "PATCH")
        check(accepts("PATCH")) { "PATCH bridge could not be installed" }
    }

    /** Whether this JVM's HttpURLConnection accepts [method] (nothing is connected). */
    @JvmStatic
    fun accepts(method: String): Boolean {
        val connection = URL("http://127.0.0.1/").openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = method
            true
        } catch (_: ProtocolException) {
            false
        }
    }
}
