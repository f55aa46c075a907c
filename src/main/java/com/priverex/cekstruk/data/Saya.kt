/*
 * Describes the signed-in user with their business, branches and per-key permissions, parsed from
 * a JSONObject by dari. boleh and semuaCabang then answer access and branch-scope questions from
 * the stored fields alone.
 */
package com.priverex.cekstruk.data

import org.json.JSONObject

// Profil user aktif beserta izinnya.
data class Saya(
    val user: String,
    val nama: String,
    val admin: Boolean,
    val izin: Map<String, Boolean>,
    val pemilik: Boolean = false,
    val email: String = "",
    val adaSandi: Boolean = true,
    val usahaId: String = "",
    val usahaNama: String = "",
    val paket: String = "gratis",
    val cabang: List<Cabang> = emptyList(),
    val cabangAktif: String = "",        // id cabang atau "semua"
    val cabangAktifNama: String = ""
) {
    /**
     * Admins pass every key; others need the key present and true, so unknown keys are denied.
     */
    fun boleh(k: String) = if (admin) true else (izin[k] ?: false)
    val semuaCabang get() = cabangAktif == "semua"

    companion object {
        /**
         * Missing boolean keys default to false except adaSandi, which defaults to true; an empty
         * nama falls back to user, and paket becomes gratis when usaha is absent or its paket is
         * empty.
         */
        fun dari(j: JSONObject): Saya {
            val iz = mutableMapOf<String, Boolean>()
            j.optJSONObject("izin")?.let { o ->
                for (k in o.keys()) iz[k] = o.optBoolean(k, false)
            }
            val u = j.optJSONObject("usaha")
            return Saya(
                user = j.s("user"),
                nama = j.s("nama").ifEmpty { j.s("user") },
                admin = j.optBoolean("admin", false),
                izin = iz,
                pemilik = j.optBoolean("pemilik", false),
                email = j.s("email"),
                adaSandi = j.optBoolean("adaSandi", true),
                usahaId = u?.s("id") ?: "",
                usahaNama = u?.s("nama") ?: "",
                paket = u?.s("paket")?.ifEmpty { "gratis" } ?: "gratis",
                cabang = j.optJSONArray("cabang").objs()
                    .map { Cabang(it.s("id"), it.s("nama"), it.s("alamat")) },
                cabangAktif = j.s("cabangAktif"),
                cabangAktifNama = j.s("cabangAktifNama")
            )
        }
    }
}
