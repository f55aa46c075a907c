/*
 * Persists the login token, user and active branch in the sesi preferences store, with the token
 * passing through SandiWindows on every read and write. Construction first re-encodes any stored
 * token that lacks the dpapi1: prefix, and hapus wipes all stored values together.
 */
package com.priverex.cekstruk.data

import com.priverex.cekstruk.platform.Context
import com.priverex.cekstruk.platform.SharedPreferences

// Menyimpan token login & user yang sedang masuk.
// Token disimpan terenkripsi lewat SandiWindows (awalan "dpapi1:");
// token lama yang masih teks biasa dimigrasikan otomatis.
class Sesi(context: Context) {
    private val sp: SharedPreferences = context.getSharedPreferences("sesi", Context.MODE_PRIVATE)

    init {
        // Migrasi: ubah token lama (plaintext) jadi terenkripsi di tempat.
        val lama = sp.getString("token", "") ?: ""
        if (lama.isNotEmpty() && !lama.startsWith(SandiWindows.AWALAN)) {
            val baru = SandiWindows.sandikan(lama)
            // Writes back only when encoding changed the value, so an unchanged token is left as
            // it was.
            if (baru != lama) sp.edit().putString("token", baru).apply()
        }
    }

    var token: String
        get() = SandiWindows.buka(sp.getString("token", "") ?: "")
        set(v) = sp.edit().putString("token", SandiWindows.sandikan(v)).apply()

    var user: String
        get() = sp.getString("user", "") ?: ""
        set(v) = sp.edit().putString("user", v).apply()

    // Cabang aktif: id cabang, atau "semua".
    var cabang: String
        get() = sp.getString("cabang", "") ?: ""
        set(v) = sp.edit().putString("cabang", v).apply()

    fun hapus() = sp.edit().clear().apply()
}
