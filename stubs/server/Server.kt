/*
 * PENGGANTI SERVER CekStruk (stub) untuk uji lokal — bukan server asli.
 * HTTP biasa di 127.0.0.1 (JDK com.sun.net.httpserver + org.json). Data di memori, diisi dari
 * stubs/data.json saat mulai; setiap jawaban dihitung dari data itu dan permintaan (kontrak di
 * ../shared/server-contract.md). Telegram tidak terjangkau: pesan uji, laporan harian dan
 * cadangan ditulis ke log, dan cadangan juga ke berkas JSON di <folder>/cadangan/.
 * Jalankan: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=cekstruk.stub.ServerKt -Dexec.args="8765"
 * Argumen: [port=8765] [berkas data=stubs/data.json] [folder kerja=stubs]
 */
package cekstruk.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class Gagal(val kode: Int, pesan: String) : Exception(pesan)

private fun JSONArray.objs(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }
private fun JSONObject.arr(k: String): JSONArray = optJSONArray(k) ?: JSONArray().also { put(k, it) }
private fun JSONObject.obj(k: String): JSONObject = optJSONObject(k) ?: JSONObject().also { put(k, it) }
/** Angka dari nilai JSON angka atau teks (digit dan minus saja). */
private fun JSONObject.n(k: String): Long = when (val v = opt(k)) {
    is Number -> v.toLong()
    is String -> v.filter { it.isDigit() || it == '-' }.toLongOrNull() ?: 0L
    else -> 0L
}
private fun JSONObject.d(k: String): Double = when (val v = opt(k)) {
    is Number -> v.toDouble()
    is String -> v.replace(',', '.').toDoubleOrNull() ?: 0.0
    else -> 0.0
}
private fun JSONObject.t(k: String): String = if (has(k) && !isNull(k)) optString(k) else ""
private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
private fun hashSandi(s: String) = sha256(("cekstruk:" + s).toByteArray())

private val TGL = DateTimeFormatter.ofPattern("dd/MM/yyyy")
private val WAKTU = DateTimeFormatter.ofPattern("dd/MM/yyyy, HH:mm")
private val WAKTU_JUAL = DateTimeFormatter.ofPattern("d/M/yyyy, HH.mm.ss")
/** "d/M/yyyy..." → yyyy-MM-dd, atau "" bila bukan tanggal. */
private fun iso(t: String): String {
    val m = Regex("^(\\d{1,2})/(\\d{1,2})/(\\d{4})").find(t.trim()) ?: return ""
    val (h, b, th) = m.destructured
    return "%s-%02d-%02d".format(th, b.toInt(), h.toInt())
}

private val JENIS_BAWAAN = mapOf("tarik" to "keluar", "transfer" to "masuk", "setor" to "masuk",
    "tagihan" to "masuk", "topup" to "masuk", "digital" to "masuk")

class Stub(berkasData: File, private val folder: File) {
    private val d = JSONObject(berkasData.readText())
    private val sesi = HashMap<String, String>()     // token -> user
    private var idBerikut = 1000L

    init {
        d.arr("user").objs().forEach { if (it.has("pass")) { it.put("passHash", hashSandi(it.t("pass"))); it.remove("pass") } }
        // Tanggal contoh ditulis sebagai "hari" (berapa hari lalu) supaya laporan hari ini berisi.
        val kini = LocalDateTime.now()
        listOf("trx", "pengeluaran", "penjualan", "kasbon").forEach { k ->
            d.arr(k).objs().forEach { o ->
                if (o.has("hari")) {
                    val w = kini.minusDays(o.n("hari")).withHour(o.optInt("jam", 9)).withMinute(15)
                    when (k) {
                        "penjualan" -> o.put("waktu", w.format(WAKTU_JUAL))
                        "trx" -> o.put("waktu", w.format(WAKTU)).put("tgl", w.format(TGL)).put("jam", "%02d:15".format(w.hour))
                        else -> o.put("tgl", w.format(TGL))
                    }
                    o.remove("hari")
                }
            }
        }
        idBerikut = listOf("trx", "penjualan", "produk", "rekening").flatMap { d.arr(it).objs() }.maxOfOrNull { it.n("id") }?.plus(1) ?: 1000L
    }

    private fun idBaru() = idBerikut++
    private fun log(s: String) = println("[stub ${LocalDateTime.now().format(WAKTU)}] $s")

    // ── siapa & cabang ──
    private class Siapa(val u: JSONObject, val cabang: String) {
        val admin get() = u.optBoolean("admin")
        val semua get() = cabang == "semua"
        fun boleh(k: String) = admin || u.optJSONObject("izin")?.optBoolean(k) == true
        val nama get() = u.t("nama").ifEmpty { u.t("user") }
    }
    private fun cabangList() = d.arr("cabang").objs()
    private fun cariCabang(id: String) = cabangList().firstOrNull { it.t("id") == id }
    private fun siapa(x: HttpExchange, q: Map<String, String>): Siapa {
        val u = sesi[x.requestHeaders.getFirst("X-Token") ?: ""]?.let { n -> d.arr("user").objs().firstOrNull { it.t("user") == n } }
            ?: throw Gagal(401, "Sesi tidak berlaku. Silakan masuk lagi.")
        val minta = q["cabang"] ?: x.requestHeaders.getFirst("X-Cabang") ?: ""
        val cb = if (!u.optBoolean("admin")) u.t("cabang").takeIf { cariCabang(it) != null } ?: cabangList().first().t("id")
            else if (minta == "semua" || cariCabang(minta) != null) minta else cabangList().first().t("id")
        return Siapa(u, cb)
    }
    private fun Siapa.wajibAdmin() { if (!admin) throw Gagal(403, "Hanya admin yang boleh.") }
    private fun Siapa.satuCabang(): JSONObject = if (semua) throw Gagal(400, "Pilih cabang dulu.") else cariCabang(cabang)!!
    private fun Siapa.milik(o: JSONObject) = semua || o.t("cabang") == cabang
    /** Daftar milik cabang aktif; untuk "semua", tiap baris diberi nama cabangnya, tertua dulu. */
    private fun Siapa.daftar(k: String) = JSONArray(d.arr(k).objs().filter { milik(it) }.map { o ->
        if (semua) JSONObject(o.toString()).put("cabangNama", cariCabang(o.t("cabang"))?.t("nama").orEmpty()) else o
    })

    // ── saldo ──
    private fun rekening(id: String) = d.arr("rekening").objs().firstOrNull { it.t("id") == id }
    private fun geser(cabang: JSONObject, rek: String, cash: Long, nilaiRek: Long) {
        cabang.put("cash", cabang.n("cash") + cash)
        if (rek != "cash" && rek.isNotEmpty()) rekening(rek)?.let { it.put("saldo", it.n("saldo") + nilaiRek) }
    }
    private fun arahJenis(id: String) = JENIS_BAWAAN[id] ?: d.obj("usaha").arr("jenisKustom").objs().firstOrNull { it.t("id") == id }?.t("arah") ?: "masuk"

    /** Gerak kas (cash, rekening) satu transaksi menurut aturan saldo. */
    private fun efekTrx(t: JSONObject): Pair<Long, Long> {
        val n = t.n("nom"); val b = t.n("biayaAdmin"); val p = t.n("potongan"); val keCash = t.t("rek") == "cash"
        if (t.t("jenis") == "digital") return t.n("hargaJual") to -t.n("hargaBeli")
        val (c, r) = when (arahJenis(t.t("jenis"))) {
            "keluar" -> (-n + b) to n
            "edc" -> if (keCash) b to 0L else (-n + if (t.t("biayaJenis") == "cash") b else 0L) to (n + if (t.t("biayaJenis") == "luar") b else 0L)
            else -> (n + b) to -n
        }
        return c to (r - if (keCash) 0 else p)
    }

    private fun saldo(s: Siapa): JSONObject {
        val cbs = if (s.semua) cabangList() else listOf(cariCabang(s.cabang)!!)
        val ids = cbs.map { it.t("id") }
        val u = d.obj("usaha")
        val batas = if (s.semua) JSONObject() else cbs.first().obj("batasMin")
        return JSONObject().put("cash", cbs.sumOf { it.n("cash") })
            .put("rekening", JSONArray(d.arr("rekening").objs().filter { it.t("cabang") in ids }))
            .put("batasMin", batas).put("jenisKustom", u.arr("jenisKustom")).put("tarif", u.obj("tarif"))
            .put("mutasi", JSONArray(d.arr("mutasi").objs().filter { it.t("cabang") in ids }))
    }

    // ── jawaban ──
    fun jawab(metode: String, path: String, q: Map<String, String>, isi: JSONObject, x: HttpExchange): Any = synchronized(this) {
        val p = path.trimEnd('/').split('/').drop(1)   // ["api", ...]
        if (metode == "POST" && path == "/api/login") {
            val u = d.arr("user").objs().firstOrNull { it.t("user") == isi.t("user") && it.t("passHash") == hashSandi(isi.t("pass")) }
                ?: throw Gagal(401, "User atau sandi salah")
            val token = UUID.randomUUID().toString()
            sesi[token] = u.t("user")
            log("masuk: ${u.t("user")}")
            return JSONObject().put("token", token).put("user", u.t("user"))
        }
        if (metode == "GET" && path == "/api/info") return info(x.requestHeaders.getFirst("X-Produk") ?: "lengkap")
        if (p.getOrNull(0) != "api") throw Gagal(404, "Tidak ada: $path")
        val s = siapa(x, q)
        val u = d.obj("usaha")
        val kunci = "$metode /" + p.drop(1).joinToString("/")
        return when {
            kunci == "GET /saya" -> saya(s)
            kunci == "GET /brand" -> JSONObject().put("nama", u.t("nama"))
            kunci == "GET /saldo" -> saldo(s)
            kunci == "POST /kas" -> { s.wajibAdmin(); kas(s, isi); JSONObject() }
            kunci == "POST /jenis" -> { s.wajibAdmin(); jenisBaru(isi) }
            metode == "DELETE" && p.getOrNull(1) == "jenis" -> { s.wajibAdmin(); hapusJenis(p[2]); JSONObject() }
            kunci == "GET /trx" -> s.daftar("trx")
            kunci == "POST /trx" -> trxBaru(s, isi)
            kunci == "POST /ocrlog" -> { d.arr("ocrlog").put(JSONObject().put("user", s.u.t("user")).put("teks", isi.t("teks"))); JSONObject() }
            kunci == "GET /pengeluaran" || kunci == "GET /produk" || kunci == "GET /penjualan" -> s.daftar(p[1])
            kunci == "GET /kasbon" -> if (s.boleh("kasbon")) s.daftar("kasbon") else throw Gagal(403, "Tidak diizinkan melihat kasbon.")
            metode == "POST" && p.getOrNull(1) == "penjualan" && p.getOrNull(3) == "batal" -> batalJual(s, p[2].toLong(), isi)
            kunci == "GET /shift" -> shiftAktif(s) ?: JSONObject()
            kunci == "POST /shift/buka" -> bukaShift(s, isi)
            kunci == "POST /shift/tutup" -> { s.wajibAdmin(); (shiftAktif(s) ?: throw Gagal(400, "Tidak ada shift yang buka.")).put("aktif", false).put("selesai", LocalDateTime.now().format(WAKTU)) }
            kunci == "GET /tutupkas" -> JSONArray(d.arr("tutupkas").objs().filter { s.milik(it) }.reversed())
            kunci == "POST /tutupkas" -> tutupKas(s, isi)
            kunci == "GET /usaha" -> { s.wajibAdmin(); JSONObject(u.toString()).put("cabang", JSONArray(cabangList().map { JSONObject().put("id", it.t("id")).put("nama", it.t("nama")).put("alamat", it.t("alamat")) })).apply { listOf("tarif", "jenisKustom", "notif", "cadangan").forEach { remove(it) } } }
            kunci == "PUT /usaha" -> { s.wajibAdmin(); val n = isi.t("nama").trim(); if (n.isEmpty() || n.length > 40) throw Gagal(400, "Nama usaha 1-40 huruf."); u.put("nama", n); JSONObject() }
            kunci == "DELETE /usaha" -> { if (!s.u.optBoolean("pemilik")) throw Gagal(403, "Hanya pemilik yang boleh menghapus usaha."); hapusUsaha(); JSONObject() }
            kunci == "POST /cabang" -> { s.wajibAdmin(); cabangBaru(isi) }
            metode == "PUT" && p.getOrNull(1) == "cabang" -> { s.wajibAdmin(); ubahCabang(p[2], isi) }
            metode == "DELETE" && p.getOrNull(1) == "cabang" -> { s.wajibAdmin(); hapusCabang(p[2]); JSONObject() }
            kunci == "GET /akun" -> { s.wajibAdmin(); JSONArray(d.arr("user").objs().map { akun(it) }) }
            kunci == "POST /akun" -> { s.wajibAdmin(); akunBaru(isi) }
            kunci == "POST /akun/sandi" -> { s.wajibAdmin(); val a = akunAda(isi.t("user")); if (isi.t("pass").isEmpty()) throw Gagal(400, "Sandi baru kosong."); a.put("passHash", hashSandi(isi.t("pass"))); JSONObject() }
            kunci == "POST /akun/izin" -> { s.wajibAdmin(); akunAda(isi.t("user")).put("izin", isi.optJSONObject("izin") ?: JSONObject()); JSONObject() }
            kunci == "POST /akun/cabang" -> { s.wajibAdmin(); if (cariCabang(isi.t("cabang")) == null) throw Gagal(404, "Cabang tidak ada."); akunAda(isi.t("user")).put("cabang", isi.t("cabang")); JSONObject() }
            metode == "DELETE" && p.getOrNull(1) == "akun" -> { s.wajibAdmin(); hapusAkun(s, URLDecoder.decode(p[2], "UTF-8")); JSONObject() }
            kunci == "GET /notif" -> { s.wajibAdmin(); notif() }
            kunci == "POST /notif" -> { s.wajibAdmin(); simpanNotif(isi) }
            kunci == "POST /notif/tes" -> { s.wajibAdmin(); telegram("Pesan uji dari ${u.t("nama")}"); notif().put("pesan", "Pesan uji terkirim") }
            kunci == "POST /notif/cari-chat" -> { s.wajibAdmin(); JSONObject().put("chatId", d.obj("telegram").t(isi.t("token")).ifEmpty { throw Gagal(404, "Belum ada pesan ke bot ini. Kirim pesan ke bot dulu.") }) }
            kunci == "GET /cadangan" -> { s.wajibAdmin(); u.obj("cadangan") }
            kunci == "POST /cadangan" -> { s.wajibAdmin(); u.obj("cadangan").put("kirimTelegram", isi.optBoolean("kirimTelegram")) }
            kunci == "POST /cadangan/kirim" -> { s.wajibAdmin(); kirimCadangan() }
            kunci == "GET /laporan/cabang" -> { s.wajibAdmin(); laporanCabang(q["dari"].orEmpty(), q["sampai"].orEmpty()) }
            else -> throw Gagal(404, "Tidak ada: $metode $path")
        }
    }

    private fun info(produk: String): JSONObject {
        val i = d.obj("info")
        val awalan = when (produk) { "link" -> "CekStrukLink"; "pos" -> "CekStrukPOS"; else -> "CekStruk" }
        val v = i.t("versi")
        val nama = "$awalan-Setup-$v.exe"
        val berkas = File(folder, "unduh/$nama")
        val w = JSONObject().put("versi", v).put("unduh", "/unduh/$nama").put("nama", nama)
            .put("sha256", if (berkas.isFile) sha256(berkas.readBytes()) else "")
        return JSONObject().put("versi", JSONObject().put("windows", w)).put("versiMinimum", JSONObject().put("windows", i.t("versiMinimum")))
    }

    private fun saya(s: Siapa): JSONObject {
        val u = d.obj("usaha")
        val cbs = if (s.admin) cabangList() else cabangList().filter { it.t("id") == s.cabang }
        return JSONObject().put("user", s.u.t("user")).put("nama", s.nama).put("admin", s.admin)
            .put("pemilik", s.u.optBoolean("pemilik")).put("email", s.u.t("email")).put("adaSandi", true)
            .put("izin", s.u.optJSONObject("izin") ?: JSONObject())
            .put("usaha", JSONObject().put("id", u.t("id")).put("nama", u.t("nama")).put("paket", u.t("paket")))
            .put("cabang", JSONArray(cbs.map { JSONObject().put("id", it.t("id")).put("nama", it.t("nama")).put("alamat", it.t("alamat")) }))
            .put("cabangAktif", s.cabang).put("cabangAktifNama", if (s.semua) "Semua cabang" else cariCabang(s.cabang)!!.t("nama"))
    }

    private fun kas(s: Siapa, isi: JSONObject) {
        val u = d.obj("usaha")
        when (isi.t("aksi")) {
            "tarif" -> u.put("tarif", JSONObject()
                .put("oto", JSONObject().put("aktif", isi.t("otoAktif") == "true").put("perKelipatan", isi.n("perKelipatan")).put("kelipatan", isi.n("kelipatan")))
                .put("tagihan", isi.n("tagihan")).put("edc", isi.n("edc"))
                .put("tagihanDaftar", JSONArray((isi.optJSONArray("tagihanDaftar") ?: JSONArray()).objs()
                    .filter { it.t("nama").isNotBlank() && it.n("biaya") > 0 }
                    .map { JSONObject().put("nama", it.t("nama").trim()).put("biaya", it.n("biaya")) })))
            "batas" -> {
                val b = isi.optJSONObject("batas") ?: JSONObject()
                s.satuCabang().put("batasMin", JSONObject().apply { b.keys().forEach { k -> if (b.n(k) > 0) put(k, b.n(k)) } })
            }
            else -> throw Gagal(400, "aksi tidak dikenal")
        }
    }

    private fun jenisBaru(isi: JSONObject): JSONObject {
        val nama = isi.t("nama").trim()
        val arah = isi.t("arah")
        if (nama.isEmpty()) throw Gagal(400, "Nama jenis kosong.")
        if (arah !in listOf("masuk", "keluar", "edc")) throw Gagal(400, "Arah harus masuk, keluar atau edc.")
        val j = JSONObject().put("id", "k${idBaru()}").put("nama", nama).put("arah", arah)
        d.obj("usaha").arr("jenisKustom").put(j)
        return j
    }

    private fun hapusJenis(id: String) {
        if (id in JENIS_BAWAAN) throw Gagal(400, "Jenis bawaan tidak bisa dihapus.")
        val a = d.obj("usaha").arr("jenisKustom")
        val i = a.objs().indexOfFirst { it.t("id") == id }
        if (i < 0) throw Gagal(404, "Jenis tidak ada.")
        a.remove(i)
    }

    private fun trxBaru(s: Siapa, isi: JSONObject): JSONObject {
        if (!s.boleh("catat")) throw Gagal(403, "Tidak diizinkan mencatat transaksi.")
        val cb = s.satuCabang()
        val jenis = isi.t("jenis")
        if (jenis !in JENIS_BAWAAN && d.obj("usaha").arr("jenisKustom").objs().none { it.t("id") == jenis }) throw Gagal(400, "Jenis transaksi tidak dikenal.")
        val rek = isi.t("rek")
        if (rek != "cash" && rekening(rek)?.t("cabang") != cb.t("id")) throw Gagal(400, "Rekening tidak ada di cabang ini.")
        if (isi.n("nom") <= 0) throw Gagal(400, "Nominal kosong.")
        val ref = isi.t("ref")
        if (ref.isNotEmpty() && d.arr("trx").objs().any { it.t("ref") == ref && it.t("status") != "batal" && it.t("cabang") == cb.t("id") })
            throw Gagal(409, "DUPLIKAT: nomor referensi $ref sudah dicatat.")
        val t = JSONObject()
        listOf("ref", "tgl", "jam", "jenis", "jalur", "rek", "ket", "hp", "status", "pihak", "biayaJenis", "produk").forEach { t.put(it, isi.t(it)) }
        listOf("nom", "biayaAdmin", "potongan", "hargaBeli", "hargaJual").forEach { t.put(it, isi.n(it)) }
        t.put("id", idBaru()).put("hash", if (isi.isNull("hash")) "" else isi.t("hash"))
            .put("user", s.u.t("user")).put("namaPengirim", s.nama).put("waktu", LocalDateTime.now().format(WAKTU))
            .put("foto", isi.t("img").isNotEmpty()).put("alasanBatal", "").put("dibatalkanOleh", "")
            .put("cabang", cb.t("id")).put("cabangNama", cb.t("nama"))
        val (c, r) = efekTrx(t)
        geser(cb, rek, c, r)
        d.arr("trx").put(t)
        log("trx ${t.n("id")} ${t.t("jenis")} ${t.n("nom")} oleh ${s.nama}: cash ${if (c >= 0) "+" else ""}$c, rek $rek ${if (r >= 0) "+" else ""}$r")
        return t
    }

    private fun batalJual(s: Siapa, id: Long, isi: JSONObject): JSONObject {
        val j = d.arr("penjualan").objs().firstOrNull { it.n("id") == id && s.milik(it) } ?: throw Gagal(404, "Penjualan tidak ada.")
        if (j.t("status") == "batal") throw Gagal(409, "Penjualan sudah dibatalkan.")
        val cb = cariCabang(j.t("cabang"))!!
        j.arr("item").objs().filter { !it.optBoolean("digital") }.forEach { it2 ->
            val pr = d.arr("produk").objs().firstOrNull { it.n("id") == it2.n("id") } ?: return@forEach
            val isiSatuan = pr.arr("satuanLain").objs().firstOrNull { it.t("nama").equals(it2.t("satuan"), true) }?.n("isi") ?: 1L
            pr.put("stok", pr.d("stok") + it2.d("qty") * isiSatuan)
        }
        j.arr("bayar").objs().forEach { b ->
            when (b.t("ke")) {
                "cash" -> geser(cb, "cash", -b.n("nominal"), 0)
                "utang" -> d.arr("kasbon").objs().firstOrNull { it.t("id") == j.t("kasbonId") }?.let { k ->
                    k.put("jumlah", k.n("jumlah") - b.n("nominal")); k.put("sisa", maxOf(0, k.n("sisa") - b.n("nominal"))); k.put("lunas", k.n("sisa") == 0L)
                }
                "dp" -> {}
                else -> geser(cb, b.t("ke"), 0, -b.n("nominal"))
            }
        }
        j.put("status", "batal").put("alasanBatal", isi.t("alasan").trim()).put("dibatalkanOleh", s.nama)
        return j
    }

    private fun shiftAktif(s: Siapa) = d.arr("shift").objs().lastOrNull { it.optBoolean("aktif") && it.t("cabang") == s.cabang }

    private fun bukaShift(s: Siapa, isi: JSONObject): JSONObject {
        val cb = s.satuCabang()
        if (shiftAktif(s) != null) throw Gagal(409, "Masih ada shift yang buka.")
        if (isi.t("kasAwal").isEmpty()) throw Gagal(400, "Isi kas awal.")
        val kas = isi.n("kasAwal")
        val sh = JSONObject().put("id", idBaru()).put("cabang", cb.t("id")).put("user", s.u.t("user")).put("nama", s.nama)
            .put("mulai", LocalDateTime.now().format(WAKTU)).put("kasAwal", kas).put("selisihAwal", kas - cb.n("cash"))
            .put("pecahan", isi.optJSONObject("pecahan") ?: JSONObject()).put("aktif", true)
        d.arr("shift").put(sh)
        return sh
    }

    private fun tutupKas(s: Siapa, isi: JSONObject): JSONObject {
        val cb = s.satuCabang()
        if (isi.t("cash").isEmpty()) throw Gagal(400, "Isi uang cash di laci.")
        val nyata = (isi.optJSONArray("rek") ?: JSONArray()).objs().associate { it.t("id") to it.n("nominal") }
        val cash = JSONObject().put("catatan", cb.n("cash")).put("nyata", isi.n("cash")).put("selisih", isi.n("cash") - cb.n("cash"))
        val rek = d.arr("rekening").objs().filter { it.t("cabang") == cb.t("id") }.map { r ->
            val n = nyata[r.t("id")] ?: throw Gagal(400, "Isi saldo asli ${r.t("nama")}.")
            JSONObject().put("id", r.t("id")).put("nama", r.t("nama")).put("catatan", r.n("saldo")).put("nyata", n).put("selisih", n - r.n("saldo"))
        }
        val h = JSONObject().put("id", idBaru()).put("cabang", cb.t("id")).put("waktu", LocalDateTime.now().format(WAKTU))
            .put("oleh", s.nama).put("catatan", isi.t("catatan").trim().take(300)).put("pecahan", isi.optJSONObject("pecahan") ?: JSONObject())
            .put("cash", cash).put("rek", JSONArray(rek)).put("selisih", cash.n("selisih") + rek.sumOf { it.n("selisih") })
        shiftAktif(s)?.let { it.put("aktif", false).put("selesai", h.t("waktu")); h.put("shiftId", it.n("id")) }
        d.arr("tutupkas").put(h)
        return h
    }

    private fun hapusUsaha() {
        log("usaha ${d.obj("usaha").t("nama")} dihapus beserta semua datanya")
        listOf("user", "cabang", "rekening", "trx", "penjualan", "pengeluaran", "produk", "kasbon", "shift", "tutupkas", "mutasi").forEach { d.put(it, JSONArray()) }
        sesi.clear()
    }

    private fun cabangBaru(isi: JSONObject): JSONObject {
        val nama = isi.t("nama").trim()
        if (nama.isEmpty() || nama.length > 40) throw Gagal(400, "Nama cabang 1-40 huruf.")
        val c = JSONObject().put("id", "c${idBaru()}").put("nama", nama).put("alamat", isi.t("alamat").trim().take(150)).put("cash", 0).put("batasMin", JSONObject())
        d.arr("cabang").put(c)
        return c
    }

    private fun ubahCabang(id: String, isi: JSONObject): JSONObject {
        val c = cariCabang(id) ?: throw Gagal(404, "Cabang tidak ada.")
        val nama = isi.t("nama").trim()
        if (nama.isEmpty()) throw Gagal(400, "Nama cabang kosong.")
        return c.put("nama", nama).put("alamat", isi.t("alamat").trim())
    }

    private fun hapusCabang(id: String) {
        val a = d.arr("cabang")
        val i = a.objs().indexOfFirst { it.t("id") == id }
        if (i < 0) throw Gagal(404, "Cabang tidak ada.")
        if (a.length() == 1) throw Gagal(400, "Cabang terakhir tidak bisa dihapus.")
        a.remove(i)
        // Karyawan cabang itu pindah ke cabang pertama yang tersisa.
        d.arr("user").objs().filter { it.t("cabang") == id }.forEach { it.put("cabang", cabangList().first().t("id")) }
    }

    private fun akun(a: JSONObject) = JSONObject().put("user", a.t("user")).put("nama", a.t("nama")).put("admin", a.optBoolean("admin"))
        .put("pemilik", a.optBoolean("pemilik")).put("izin", a.optJSONObject("izin") ?: JSONObject())
        .put("cabang", a.t("cabang")).put("cabangNama", cariCabang(a.t("cabang"))?.t("nama").orEmpty())
    private fun akunAda(u: String) = d.arr("user").objs().firstOrNull { it.t("user") == u } ?: throw Gagal(404, "Akun $u tidak ada.")

    private fun akunBaru(isi: JSONObject): JSONObject {
        val u = isi.t("user")
        if (!u.matches(Regex("[A-Za-z0-9._-]{3,30}"))) throw Gagal(400, "User 3-30 huruf/angka tanpa spasi.")
        if (isi.t("pass").length < 4) throw Gagal(400, "Sandi minimal 4 huruf.")
        if (d.arr("user").objs().any { it.t("user") == u }) throw Gagal(409, "User $u sudah dipakai.")
        val admin = isi.optBoolean("admin")
        if (!admin && isi.t("cabang").isNotEmpty() && cariCabang(isi.t("cabang")) == null) throw Gagal(404, "Cabang tidak ada.")
        val a = JSONObject().put("user", u).put("passHash", hashSandi(isi.t("pass"))).put("nama", isi.t("nama").trim().ifEmpty { u })
            .put("admin", admin).put("pemilik", false).put("izin", JSONObject())
            .put("cabang", if (admin) "" else isi.t("cabang").ifEmpty { cabangList().first().t("id") })
        d.arr("user").put(a)
        return akun(a)
    }

    private fun hapusAkun(s: Siapa, u: String) {
        val a = akunAda(u)
        if (a.optBoolean("pemilik")) throw Gagal(400, "Akun pemilik tidak bisa dihapus.")
        if (u == s.u.t("user")) throw Gagal(400, "Tidak bisa menghapus akun sendiri.")
        d.arr("user").remove(d.arr("user").objs().indexOf(a))
        sesi.values.removeIf { it == u }
    }

    private fun notif(): JSONObject {
        val n = d.obj("usaha").obj("notif")
        return JSONObject().put("aktif", n.optBoolean("aktif")).put("chatId", n.t("chatId")).put("jam", n.t("jam")).put("adaToken", n.t("token").isNotEmpty())
    }

    private fun simpanNotif(isi: JSONObject): JSONObject {
        val n = d.obj("usaha").obj("notif")
        if (isi.t("token").isNotEmpty()) n.put("token", isi.t("token"))
        val jam = isi.t("jam")
        if (jam.isNotEmpty() && (jam.toIntOrNull() ?: -1) !in 0..23) throw Gagal(400, "Jam 0 sampai 23.")
        n.put("chatId", isi.t("chatId")).put("jam", jam).put("aktif", isi.optBoolean("aktif"))
        return notif()
    }

    /** Telegram tidak terjangkau: yang akan dikirim ditulis ke log. */
    private fun telegram(teks: String) {
        val n = d.obj("usaha").obj("notif")
        if (n.t("token").isEmpty() || n.t("chatId").isEmpty()) throw Gagal(400, "Isi token bot dan chat ID dulu.")
        log("telegram -> chat ${n.t("chatId")}: $teks")
    }

    private fun kirimCadangan(): JSONObject {
        val c = d.obj("usaha").obj("cadangan")
        val waktu = LocalDateTime.now()
        val berkas = File(folder, "cadangan/cadangan-${waktu.format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))}.json")
        berkas.parentFile.mkdirs()
        berkas.writeText(JSONObject(d.toString()).apply { arr("user").objs().forEach { it.remove("passHash") } }.toString(2))
        log("cadangan ditulis ke ${berkas.path}" + if (c.optBoolean("kirimTelegram")) " (dan akan dikirim ke Telegram)" else "")
        return c.put("terakhir", waktu.format(WAKTU))
    }

    /** Laporan harian ke Telegram (log) pada jam yang diatur; dipanggil tiap menit. */
    fun laporanHarian(kini: LocalDateTime = LocalDateTime.now()) = synchronized(this) {
        val n = d.obj("usaha").obj("notif")
        val hari = kini.toLocalDate().toString()
        if (!n.optBoolean("aktif") || n.t("jam").toIntOrNull() != kini.hour || n.t("terkirim") == hari) return@synchronized
        val l = laporanCabang(hari, hari).getJSONObject("total")
        n.put("terkirim", hari)
        try { telegram("Laporan ${d.obj("usaha").t("nama")} $hari: ${l.n("trx")} trx, admin ${l.n("biayaAdmin")}, ${l.n("jual")} jual, omzet ${l.n("omzet")}") } catch (_: Gagal) {}
    }

    private fun laporanCabang(dari: String, sampai: String): JSONObject {
        fun masuk(t: String) = t.isNotEmpty() && t >= dari && t <= sampai
        fun tambah(o: JSONObject, k: String, v: Long) { o.put(k, o.n(k) + v) }
        fun nol(nama: String) = JSONObject().put("nama", nama).put("trx", 0).put("nominal", 0).put("biayaAdmin", 0).put("jual", 0).put("omzet", 0)
        val total = nol("Total").apply { remove("nama") }
        val cabang = cabangList().map { cb ->
            val sum = nol(cb.t("nama")).put("id", cb.t("id"))
            val kasir = LinkedHashMap<String, JSONObject>()
            fun k(nama: String) = kasir.getOrPut(nama) { nol(nama) }
            d.arr("trx").objs().filter { it.t("cabang") == cb.t("id") && it.t("status") != "batal" && masuk(iso(it.t("waktu")).ifEmpty { iso(it.t("tgl")) }) }.forEach { t ->
                listOf(sum, k(t.t("namaPengirim").ifEmpty { t.t("user") })).forEach { o -> tambah(o, "trx", 1); tambah(o, "nominal", t.n("nom")); tambah(o, "biayaAdmin", t.n("biayaAdmin")) }
            }
            d.arr("penjualan").objs().filter { it.t("cabang") == cb.t("id") && it.t("status") != "batal" && masuk(iso(it.t("waktu"))) }.forEach { j ->
                listOf(sum, k(j.t("nama").ifEmpty { j.t("user") })).forEach { o -> tambah(o, "jual", 1); tambah(o, "omzet", j.n("total")) }
            }
            listOf("trx", "nominal", "biayaAdmin", "jual", "omzet").forEach { tambah(total, it, sum.n(it)) }
            sum.put("kasir", JSONArray(kasir.values))
        }
        return JSONObject().put("cabang", JSONArray(cabang)).put("total", total)
    }
}

/** Mulai server di 127.0.0.1:[port] (0 = port bebas); kembalikan server yang berjalan. */
fun mulai(port: Int, berkasData: File, folder: File): HttpServer {
    val stub = Stub(berkasData, folder)
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/") { x ->
        val (body, kode) = try {
            val q = x.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val path = x.requestURI.path
            if (x.requestMethod == "GET" && path.startsWith("/unduh/")) {
                val f = File(folder, "unduh/" + File(path.removePrefix("/unduh/")).name)
                if (!f.isFile) throw Gagal(404, "Berkas tidak ada")
                x.sendResponseHeaders(200, f.length()); x.responseBody.use { o -> f.inputStream().use { it.copyTo(o) } }
                return@createContext
            }
            val teks = x.requestBody.readBytes().toString(Charsets.UTF_8)
            stub.jawab(x.requestMethod, path, q, if (teks.isBlank()) JSONObject() else JSONObject(teks), x).toString() to 200
        } catch (e: Gagal) {
            JSONObject().put("error", e.message).toString() to e.kode
        } catch (e: Exception) {
            JSONObject().put("error", "Permintaan tidak bisa diproses: ${e.message}").toString() to 400
        }
        val b = body.toByteArray()
        x.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        x.sendResponseHeaders(kode, b.size.toLong()); x.responseBody.use { it.write(b) }
    }
    server.start()
    kotlin.concurrent.fixedRateTimer("laporan-harian", daemon = true, period = 60_000) { stub.laporanHarian() }
    return server
}

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8765
    val server = mulai(port, File(args.getOrNull(1) ?: "stubs/data.json"), File(args.getOrNull(2) ?: "stubs"))
    println("Server pengganti CekStruk di http://127.0.0.1:${server.address.port}  (CEKSTRUK_SERVER=http://127.0.0.1:${server.address.port})")
}
