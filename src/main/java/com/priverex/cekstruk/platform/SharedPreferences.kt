/*
 * Stores key-value settings in the Java user preferences tree, giving desktop code the Android
 * SharedPreferences call shape. Reads go straight to the node. Editor writes take effect at once,
 * and apply flushes them to the backing store.
 */
package com.priverex.cekstruk.platform

import com.priverex.cekstruk.BuildConfig
import com.priverex.cekstruk.data.Varian
import java.util.prefs.Preferences

/**
 * Pembungkus tipis java.util.prefs.Preferences dengan API mirip
 * android.content.SharedPreferences.
 */
class SharedPreferences(nama: String) {

    private val p = Preferences.userRoot()
        .node("com/priverex/cekstruk/${if (Varian.lengkap) "" else "${Varian.kode}/"}${if (Pratinjau.aktif) "pratinjau/" else if (!BuildConfig.SERVER.startsWith("https://")) "uji-lokal/" else ""}$nama")

    fun getString(k: String, bawaan: String?): String? = p.get(k, bawaan)
    fun getInt(k: String, bawaan: Int): Int = p.getInt(k, bawaan)
    fun getLong(k: String, bawaan: Long): Long = p.getLong(k, bawaan)
    fun getBoolean(k: String, bawaan: Boolean): Boolean = p.getBoolean(k, bawaan)
    /**
     * A key counts as present only when get returns non-null. Typed puts are stored as strings
     * too, so they also count.
     */
    fun contains(k: String): Boolean = p.get(k, null) != null
    fun edit(): Editor = Editor(p)

    class Editor(private val p: Preferences) {
        // A null value removes the key, so a later getString returns the caller's default.
        fun putString(k: String, v: String?): Editor { if (v == null) p.remove(k) else p.put(k, v); return this }
        fun putInt(k: String, v: Int): Editor { p.putInt(k, v); return this }
        fun putLong(k: String, v: Long): Editor { p.putLong(k, v); return this }
        fun putBoolean(k: String, v: Boolean): Editor { p.putBoolean(k, v); return this }
        fun remove(k: String): Editor { p.remove(k); return this }
        fun clear(): Editor { p.clear(); return this }
        // Flush failures are swallowed, and commit reports true either way.
        fun apply() { try { p.flush() } catch (_: Exception) {} }
        fun commit(): Boolean { apply(); return true }
    }
}
