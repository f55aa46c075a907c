/*
 * Encrypts text with Windows DPAPI through JNA and turns it back. sandikan encrypts the UTF-8
 * bytes with a fixed entropy and no UI, Base64-encodes the result and prepends AWALAN; buka
 * reverses this only for strings carrying that prefix.
 */
package com.priverex.cekstruk.data

import com.sun.jna.platform.win32.Crypt32Util
import java.util.Base64
import kotlin.text.Charsets

/** Penyandian teks dengan DPAPI Windows lewat JNA; hasilnya berawalan [AWALAN]. */
object SandiWindows {
    const val AWALAN = "dpapi1:"

    private val ENTROPI = "com.priverex.cekstruk/sesi".toByteArray(Charsets.UTF_8)

    /** CRYPTPROTECT_UI_FORBIDDEN: jangan pernah menampilkan dialog. */
    private const val TANPA_DIALOG = 1

    fun sandikan(teks: String): String {
        if (teks.isEmpty()) return ""
        // If encryption throws, the text is returned unchanged, without the prefix.
        return runCatching {
            val bungkus = Crypt32Util.cryptProtectData(teks.toByteArray(Charsets.UTF_8), ENTROPI, TANPA_DIALOG, "CekStruk", null)
            AWALAN + Base64.getEncoder().encodeToString(bungkus)
        }.getOrDefault(teks)
    }

    fun buka(simpanan: String): String {
        // Unprefixed values, such as ones sandikan left as they were, are returned as is.
        if (!simpanan.startsWith(AWALAN)) return simpanan
        return runCatching {
            val bungkus = Base64.getDecoder().decode(simpanan.removePrefix(AWALAN))
            val mentah = Crypt32Util.cryptUnprotectData(bungkus, ENTROPI, TANPA_DIALOG, null)
            mentah.toString(Charsets.UTF_8)
        }.getOrDefault("") // gagal dibuka: anggap kosong
    }
}
