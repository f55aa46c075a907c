/*
 * Holds a snapshot of cash, account balances, transaction types, fee rules, minimum limits and
 * mutation history, and answers lookups and automatic-fee questions over it. dari builds it from a
 * JSON object in a fixed order: tarif first, because the otoAktif fallback reads its multiple
 * fields, then rekening before mutasi, because a mutation without rekNama takes its name from that
 * list. biayaOtomatis picks at most one fee per transaction: a flat bill fee, a flat EDC fee, or a
 * charge per started multiple.
 */
package com.priverex.cekstruk.data

import org.json.JSONObject

data class Saldo(
    val cash: Long,
    val rekening: List<Rekening>,
    val jenisKustom: List<Jenis>,
    val tarif: Tarif,
    val batasMin: Map<String, Long>,
    val otoAktif: Boolean = false,
    val mutasi: List<Mutasi> = emptyList(),
) {
    /**
     * Cash plus every account balance, recomputed on each read.
     */
    val total: Long get() = cash + rekening.sumOf { it.saldo }
    /**
     * Built-in types come first, so jenis() returns the built-in entry when a custom type repeats
     * its id.
     */
    val semuaJenis: List<Jenis> get() = JENIS_BAWAAN + jenisKustom
    fun jenis(id: String): Jenis? = semuaJenis.find { it.id == id }
    /** Id tiap jenis, untuk pilihan di layar catat. */
    val daftarJenis: List<String> get() = semuaJenis.map { it.id }
    /** Tarif bernama yang berlaku untuk jenis ini: daftar tarif tagihan hanya untuk "tagihan". */
    fun tarif(jenis: String): List<TarifTagihan> = if (jenis == "tagihan") tarif.daftarTagihan else emptyList()
    fun namaJenis(id: String): String = jenis(id)?.nama ?: "-"
    /**
     * The id "cash" means cash itself; account ids are matched as text, including negative
     * substitutes such as "-1".
     */
    fun namaRek(id: String): String =
        if (id == REK_CASH) "Uang cash" else rekening.find { it.id.toString() == id }?.nama ?: "-"

    /** Biaya admin otomatis yang berlaku untuk transaksi ini, atau null bila tak ada. */
    fun biayaOtomatis(jenisId: String, nominal: Long): Long? {
        // Bill transactions are settled before the type lookup, so they never fall through to the
        // EDC or per-multiple fee; a zero bill fee means no fee.
        if (jenisId == "tagihan") return if (tarif.tagihan > 0) tarif.tagihan else null
        val arah = jenis(jenisId)?.arah
        if (arah == "edc") return if (tarif.edc > 0) tarif.edc else null
        if (otoAktif && tarif.perKelipatan > 0 && tarif.kelipatan > 0 && nominal > 0)
            // Rounds nominal up to whole multiples: nominal 250000, kelipatan 100000 and
            // perKelipatan 2500 give (250000 + 99999) / 100000 = 3, so the fee is 7500.
            return ((nominal + tarif.kelipatan - 1) / tarif.kelipatan) * tarif.perKelipatan
        return null
    }

    companion object {
        fun dari(j: JSONObject): Saldo {
            val t = j.optJSONObject("tarif")
            val oto = t?.optJSONObject("oto")
            val batas = mutableMapOf<String, Long>()
            j.optJSONObject("batasMin")?.let { b -> b.keys().forEach { k -> batas[k] = l(b, k) } }
            // Hanya entri tagihan bernama dengan biaya positif yang dipakai.
            val daftarTagihan = objs(t?.optJSONArray("tagihanDaftar"))
                .map { TarifTagihan(s(it, "nama"), l(it, "biaya")) }
                .filter { it.nama.isNotEmpty() && it.biaya > 0 }
            // A missing tarif or oto leaves these amounts at 0, which biayaOtomatis treats as no
            // fee.
            val tarif = Tarif(
                perKelipatan = oto?.let { l(it, "perKelipatan") } ?: 0,
                kelipatan = oto?.let { l(it, "kelipatan") } ?: 0,
                tagihan = t?.let { l(it, "tagihan") } ?: 0,
                edc = t?.let { l(it, "edc") } ?: 0,
                daftarTagihan,
            )
            // id yang bukan angka diganti id negatif menurut urutannya.
            val rekening = objs(j.optJSONArray("rekening")).mapIndexed { i, o ->
                Rekening(
                    id = if (o.opt("id") is Number) l(o, "id") else -(i + 1L),
                    nama = s(o, "nama"),
                    saldo = l(o, "saldo"),
                    kategori = s(o, "kategori"),
                )
            }
            // `oto.aktif` diutamakan, lalu `tarif.otoAktif`; bila keduanya tak ada,
            // otomatis hidup bila pola kelipatan lengkap.
            val otoAktif = when {
                // An explicit null counts as absent, so {"aktif": null} falls through to
                // tarif.otoAktif.
                oto != null && oto.has("aktif") && !oto.isNull("aktif") -> oto.optBoolean("aktif", false)
                t != null && t.has("otoAktif") && !t.isNull("otoAktif") -> t.optBoolean("otoAktif", false)
                else -> tarif.perKelipatan > 0 && tarif.kelipatan > 0
            }
            // jenis diutamakan, aksi sebagai cadangan.
            val mutasi = objs(j.optJSONArray("mutasi")).map { o ->
                val rekId = s(o, "rek")
                Mutasi(
                    jenis = s(o, "jenis").ifEmpty { s(o, "aksi") },
                    nominal = if (o.has("nominal")) l(o, "nominal") else l(o, "nom"),
                    waktu = s(o, "waktu"),
                    rekNama = s(o, "rekNama").ifEmpty {
                        // Needs the rekening list built above; the match is on the id as text.
                        rekening.find { it.id.toString() == rekId }?.nama.orEmpty()
                    },
                    oleh = s(o, "oleh").ifEmpty { s(o, "user") },
                    ket = s(o, "ket"),
                )
            }
            return Saldo(
                cash = l(j, "cash"),
                rekening = rekening,
                jenisKustom = objs(j.optJSONArray("jenisKustom")).map {
                    Jenis(s(it, "id"), s(it, "nama"), s(it, "arah"))
                },
                tarif = tarif,
                batasMin = batas,
                otoAktif = otoAktif,
                mutasi = mutasi,
            )
        }
    }
}
