/*
 * Holds the app's shared Compose state: each loader fetches an Api endpoint, parses it through the
 * model's companion and assigns the result to an observable property so the UI recomposes.
 * muatSemua fixes the load order: user first, since branch validity depends on it, then balance
 * and transactions, with optional features whose failures are swallowed. Switching branch rewrites
 * Api.cabang, persists it via simpanCabang, clears all data and bumps versiCabang. The sort
 * preference is only persisted after siapkan has set pref.
 */
package com.priverex.cekstruk.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.priverex.cekstruk.platform.Context
import com.priverex.cekstruk.platform.SharedPreferences
import org.json.JSONObject

/** Keadaan aplikasi bersama. */
object Data {
    var saya: Saya? by mutableStateOf(null)
    var saldo: Saldo? by mutableStateOf(null)
    var trx: List<Trx> by mutableStateOf(emptyList())
    var pengeluaran: List<Pengeluaran> by mutableStateOf(emptyList())
    var namaUsaha: String by mutableStateOf("BRILink")
    var produk: List<Produk> by mutableStateOf(emptyList())
    var penjualan: List<Penjualan> by mutableStateOf(emptyList())
    val keranjang = mutableStateListOf<ItemKeranjang>()   // state agar reaktif

    // Cabang aktif.
    val semuaCabang get() = saya?.semuaCabang ?: false
    /**
     * Increments on every branch switch, so observers can key reloads on it.
     */
    var versiCabang by mutableStateOf(0); private set
    /**
     * Assigned from outside; while null, branch changes are not persisted.
     */
    var simpanCabang: ((String) -> Unit)? = null   // dipanggil dengan kode cabang baru

    suspend fun muatSaya() {
        val s = Saya.dari(Api.obj("/api/saya"))
        saya = s
        if (s.usahaNama.isNotBlank()) namaUsaha = s.usahaNama
    }

    /** Ganti cabang aktif: set default baru, kosongkan data, naikkan versi cabang. */
    fun gantiCabang(kode: String) {
        Api.cabang = kode
        simpanCabang?.invoke(kode)
        // Clearing happens before the version bump, so anything reacting to the new version sees
        // empty lists rather than the old branch's data.
        kosongkan()
        versiCabang++
    }
    /**
     * The current urutRek is applied at load time, so the stored balance is always in the chosen
     * order.
     */
    suspend fun muatSaldo() { saldo = urutkan(Saldo.dari(Api.obj("/api/saldo"))) }

    // ── Urutan kartu rekening (disimpan per-perangkat) ────────────────────
    var urutRek: String by mutableStateOf("asli"); private set   // asli | nama | saldo
    private var pref: SharedPreferences? = null

    /** Muat preferensi urutan dari SharedPreferences (panggil sekali saat mulai). */
    fun siapkan(ctx: Context) {
        // Makes repeat calls no-ops; a second call does not re-read the stored value.
        if (pref != null) return
        pref = ctx.applicationContext.getSharedPreferences("tampilan", Context.MODE_PRIVATE)
        urutRek = pref?.getString("urutRek", "asli") ?: "asli"
    }

    fun aturUrutRek(u: String) {
        urutRek = u
        pref?.edit()?.putString("urutRek", u)?.apply()
        // Re-sorts the balance already loaded so the new order shows without a refetch; a null
        // saldo stays null.
        saldo = saldo?.let { urutkan(it) }
    }

    private fun urutkan(s: Saldo): Saldo {
        val daftar = when (urutRek) {
            "nama" -> s.rekening.sortedWith { a, b -> bandingNama(a.nama, b.nama) }
            "saldo" -> s.rekening.sortedWith(compareByDescending<Rekening> { it.saldo }.thenBy { it.id })
            else -> s.rekening.sortedBy { it.id }
        }
        return s.copy(rekening = daftar)
    }

    /** Urut nama natural/alfabet: blok angka dibandingkan secara numerik → "SP 8" < "SP 20". */
    private fun bandingNama(a: String, b: String): Int {
        // Splits into alternating digit and non-digit runs, e.g. "sp 8" gives ["sp ", "8"] and "sp
        // 20" gives ["sp ", "20"]; the first runs tie, then "8" vs "20" compares lengths 1 and 2,
        // so "SP 8" sorts first.
        val pola = Regex("\\d+|\\D+")
        val pa = pola.findAll(a.lowercase()).map { it.value }.toList()
        val pb = pola.findAll(b.lowercase()).map { it.value }.toList()
        for (i in 0 until minOf(pa.size, pb.size)) {
            val x = pa[i]; val y = pb[i]
            val c = if (x[0].isDigit() && y[0].isDigit()) {
                // Leading zeros are dropped so "007" and "7" compare equal and the loop moves on.
                val ax = x.trimStart('0'); val bx = y.trimStart('0')
                if (ax.length != bx.length) ax.length - bx.length else ax.compareTo(bx)
            } else x.compareTo(y)
            if (c != 0) return c
        }
        // If all shared runs tie, the name with fewer runs sorts first.
        return pa.size - pb.size
    }

    suspend fun muatTrx() {
        val list = Trx.daftar(Api.arr("/api/trx"))
        // With all branches, server order is reversed instead of sorted by id.
        trx = if (semuaCabang) list.reversed() else list.sortedByDescending { it.id }
    }

    suspend fun muatPengeluaran() {
        pengeluaran = Pengeluaran.daftar(Api.arr("/api/pengeluaran"))
    }

    suspend fun muatProduk() {
        produk = Produk.daftar(Api.arr("/api/produk"))
            .filter { it.aktif }
            .sortedBy { it.nama.lowercase() }
    }

    suspend fun muatPenjualan() {
        val list = Penjualan.daftar(Api.arr("/api/penjualan"))
        penjualan = if (semuaCabang) list.reversed() else list.sortedByDescending { it.id }
    }

    suspend fun muatBrand() {
        val n = Api.obj("/api/brand").optString("nama", "")
        if (n.isNotBlank()) namaUsaha = n
    }

    suspend fun muatSemua() {
        muatSaya()
        // Kalau cabang tersimpan sudah tak valid (cabang dihapus / akun berubah),
        // reset ke default cabang, supaya data bisa dimuat.
        val s = saya
        // An empty code is never invalid; a non-admin's stored code always is, and an admin's is
        // only kept if it is "semua" or one of their branches.
        val invalid = Api.cabang.isNotEmpty() && s != null && (
            if (s.admin) Api.cabang != "semua" && s.cabang.none { it.id == Api.cabang }
            else true)
        if (invalid) {
            Api.cabang = ""
            simpanCabang?.invoke("")
            // Reloaded so saya reflects the default branch before the balance and transaction
            // loads.
            muatSaya()   // muat ulang dengan default cabang baru
        }
        muatSaldo()
        muatTrx()
        try { muatBrand() } catch (_: Exception) {}
        // Fasilitas opsional diamankan — kalau tak diizinkan, pemuatan tetap lanjut.
        try { muatPengeluaran() } catch (_: Exception) {}
        // Products and sales share one try, so a product failure also skips sales.
        try {
            muatProduk()
            muatPenjualan()
        } catch (_: Exception) {}
    }

    fun kosongkan() {
        saya = null; saldo = null; trx = emptyList(); pengeluaran = emptyList()
        produk = emptyList(); penjualan = emptyList()
        keranjang.clear()
    }

    fun cariProduk(id: Long) = produk.firstOrNull { it.id == id }

    /** Ganti data struk di daftar lokal (foto dipertahankan). */
    fun ganti(t: JSONObject) {
        val baru = Trx.dari(t)
        // The old entry's photo is kept; if no entry has that id the list is unchanged, not
        // appended to.
        trx = trx.map { if (it.id == baru.id) baru.copy(foto = it.foto) else it }
    }
}
