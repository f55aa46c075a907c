/*
 * Serves canned JSON replies so the app's screens can run in preview mode without a backend. jawab
 * drops any query string, matches the path against a fixed set of endpoints and returns a JSON
 * string built from inline sample rows. The transaction, product and sale lists are built once and
 * reused. Date fields are taken from the current clock. Unknown GET paths that look like lists get
 * an empty array, and every other path gets an empty object.
 */
package com.priverex.cekstruk.platform

import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

/**
 * Data contoh statis untuk MODE PRATINJAU (tanpa backend).
 * Hanya diisi nilai contoh yang masuk akal.
 */
object DataContoh {

    /**
     * Formats today shifted by geser days as zero-padded day/month/year; Calendar months start at
     * 0, hence the +1, and Calendar.add rolls over month ends, so geser -1 on the first of a month
     * gives the previous month's last day.
     */
    private fun tgl(geser: Int = 0): String {
        val c = Calendar.getInstance(); c.add(Calendar.DATE, geser)
        return "%02d/%02d/%d".format(c.get(Calendar.DATE), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR))
    }
    /**
     * Uses the same date as tgl(), but day and month are unpadded and the caller's time is
     * appended after a comma, e.g. "08.15.10".
     */
    private fun waktuJual(jam: String): String {
        val c = Calendar.getInstance(); return "${c.get(Calendar.DATE)}/${c.get(Calendar.MONTH)+1}/${c.get(Calendar.YEAR)}, $jam"
    }

    /**
     * Built on first access and then kept, so the dates from tgl() stay fixed at that day for the
     * rest of the process.
     */
    private val trx: JSONArray by lazy {
        val a = JSONArray()
        // Each row is kind, counterparty, amount, admin fee, time and status; ids start at 1000,
        // ref appends 10121410010 + i*7919 to a fixed prefix so every row differs, namaPengirim
        // alternates on even and odd index, and hp is filled only for i = 0, 3 and 6.
        listOf(
            listOf("tarik", "Siti Aminah", 1500000, 10000, "08:12", "sukses"),
            listOf("transfer", "Budi Santoso", 2750000, 7500, "08:40", "sukses"),
            listOf("setor", "Rina Wati", 500000, 5000, "09:05", "sukses"),
            listOf("tagihan", "PLN 5321xxxx", 312000, 3000, "09:31", "pending"),
            listOf("topup", "Dedi K", 100000, 2000, "10:02", "sukses"),
            listOf("tarik", "Ahmad Fauzi", 1000000, 10000, "10:47", "sukses"),
            listOf("transfer", "Lina M", 3200000, 7500, "11:20", "batal"),
            listOf("tarik", "Yusuf", 600000, 6000, "11:53", "sukses"),
        ).forEachIndexed { i, b ->
            a.put(JSONObject()
                .put("id", 1000 + i).put("jenis", b[0]).put("ket", b[1])
                .put("rek", "1").put("nom", b[2]).put("ref", "20261208" + (10121410010L + i * 7919L))
                .put("tgl", tgl()).put("jam", b[4]).put("biayaAdmin", b[3])
                .put("status", b[5]).put("user", "kasir1")
                .put("namaPengirim", if (i % 2 == 0) "Kasir Depan" else "Pemilik")
                .put("waktu", "${tgl()}, ${b[4]}").put("hp", if (i % 3 == 0) "081234567890" else ""))
        }
        a
    }

    /**
     * Built eagerly when the object initialises, unlike trx; rows are name, category, cost, price,
     * stock and minimum stock, digital is true only for category "Digital", and the barcode for
     * index 3 is 8991000003.
     */
    private val produk = JSONArray().also { arr ->
        listOf(
            listOf("Indomie Goreng", "Makanan", 2800, 3500, 48, 10), listOf("Aqua 600 ml", "Minuman", 2500, 3500, 6, 12),
            listOf("Kopi Kapal Api", "Minuman", 1200, 1500, 120, 20), listOf("Gula Pasir 1 kg", "Sembako", 15500, 17500, 3, 5),
            listOf("Beras 5 kg", "Sembako", 68000, 74000, 14, 4), listOf("Pulsa 10rb", "Digital", 10200, 12000, 0, 0),
            listOf("Sabun Lifebuoy", "Kebersihan", 3200, 4000, 22, 6), listOf("Teh Pucuk", "Minuman", 3000, 4000, 30, 10),
        ).forEachIndexed { i, p -> arr.put(JSONObject()
            .put("id", 200 + i).put("nama", p[0]).put("kategori", p[1])
            .put("modal", p[2]).put("jual", p[3]).put("stok", p[4])
            .put("stokMin", p[5]).put("digital", p[1] == "Digital").put("barcode", "899${1000000 + i}")) }
    }

    /**
     * Rows are time, total and profit; total is reused as subtotal and as one cash payment, while
     * every sale carries the same single item line whatever its total.
     */
    private val penjualan = JSONArray().also { arr ->
        listOf(
            listOf("08.15.10", 52500, 7400), listOf("09.42.31", 17500, 2000), listOf("11.05.02", 148000, 12000),
        ).forEachIndexed { i, p -> arr.put(JSONObject()
            .put("id", 500 + i).put("waktu", waktuJual(p[0] as String)).put("user", "kasir1")
            .put("nama", "Kasir Depan").put("total", p[1]).put("subtotal", p[1]).put("laba", p[2])
            .put("item", JSONArray().put(JSONObject().put("id", 200).put("nama", "Indomie Goreng").put("qty", 3).put("jual", 3500).put("subtotal", 10500)))
            .put("bayar", JSONArray().put(JSONObject().put("ke", "cash").put("nominal", p[1])))) }
    }

    /** Balas contoh untuk (metode, path). */
    fun jawab(metode: String, path: String): String? {
        // Lets "/api/trx?x=1" match the same branch as "/api/trx".
        val p = path.substringBefore('?')
        // Exact paths are tried first; only then does a GET whose path ends in "s" or contains
        // "daftar" get "[]".
        return when {
            p == "/api/login" -> JSONObject().put("token", "pratinjau").put("user", "demo").toString()
            p == "/api/saya" -> JSONObject().put("user", "demo").put("nama", "Pemilik Contoh").put("admin", true).toString()
            p == "/api/brand" -> JSONObject().put("nama", "MAJU BRILink").toString()
            // batasMin is keyed by account id as a string, so only account 3 has an entry.
            p == "/api/saldo" -> JSONObject().put("cash", 8450000)
                .put("rekening", JSONArray()
                    .put(JSONObject().put("id", 1).put("nama", "BRI Utama").put("saldo", 12350000))
                    .put(JSONObject().put("id", 2).put("nama", "BCA").put("saldo", 4120000))
                    .put(JSONObject().put("id", 3).put("nama", "DANA").put("saldo", 780000)))
                .put("batasMin", JSONObject().put("3", 1000000)).toString()
            p == "/api/trx" -> trx.toString()
            // Built fresh on each call, so its date tracks the current day.
            p == "/api/pengeluaran" -> JSONArray().put(JSONObject().put("tgl", tgl()).put("nominal", 25000).put("ket", "Plastik & lakban")).toString()
            p == "/api/produk" -> produk.toString()
            p == "/api/penjualan" -> penjualan.toString()
            // GET ke daftar lain: balas array kosong
            metode == "GET" && (p.endsWith("s") || p.contains("daftar")) -> "[]"
            else -> "{}"
        }
    }
}
