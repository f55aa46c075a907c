/*
 * Supplies the app-wide context: the package name, one shared content resolver, per-variant cache
 * and data folders, preferences and a small action dispatcher. The folder getters call mkdirs on
 * every read.
 */
package com.priverex.cekstruk.platform

import com.priverex.cekstruk.data.Varian
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File

open class Context {
    val packageName = "com.priverex.cekstruk"

    val contentResolver = ContentResolver()

    val applicationContext: Context get() = this

    /**
     * The cache lives under the system temp directory in the variant's folder, so variants keep
     * separate caches.
     */
    val cacheDir: File
        get() = File(System.getProperty("java.io.tmpdir"), Varian.folder)
            .also { it.mkdirs() }

    /**
     * This uses LOCALAPPDATA when it is set, and the user's home directory otherwise.
     */
    val filesDir: File
        get() = File(System.getenv("LOCALAPPDATA") ?: System.getProperty("user.home"), Varian.folder)
            .also { it.mkdirs() }

    fun getSharedPreferences(nama: String, mode: Int): SharedPreferences = SharedPreferences(nama)

    fun startActivity(i: Intent) {
        // Only the "view" and "send" actions are handled, and any other action does nothing.
        // "send" copies the text extra to the clipboard, and a missing text copies an empty
        // string.
        when (i.action) {
            Intent.ACTION_VIEW -> i.data?.let { bukaTautan(it.toString()) }
            Intent.ACTION_SEND -> {
                val teks = i.extras[Intent.EXTRA_TEXT].orEmpty()
                Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(teks), null)
                Toast.makeText(this, "Teks disalin. Tempel (Ctrl+V) di WhatsApp atau aplikasi lain.", Toast.LENGTH_LONG).show()
            }
        }
    }

    companion object {
        const val MODE_PRIVATE = 0
        /**
         * A shared instance for code that has no context of its own.
         */
        val aplikasi = Context()
    }
}
