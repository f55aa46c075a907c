/*
 * Pure helpers for number, money, date and phone text. Dates come from Calendar.getInstance() on
 * every call, so they follow the device's default time zone. Calendar months start at 0, so they
 * are shifted by one for output and used as-is to index month names.
 */
package com.priverex.cekstruk.data

import java.util.Calendar

/**
 * Helper format: angka ribuan, rupiah, tanggal, nomor HP. Murni Kotlin
 * (tanpa android.*).
 */
object Format {

    /** Format angka pakai pemisah ribuan berupa titik (gaya Indonesia): 1.500.000 */
    fun ribuan(n: Long): String {
        // Digits are taken from the absolute value and the sign is added back at the end. For
        // example, 1500000 has length 7, so dots go before indexes 1 and 4, giving 1.500.000.
        val s = Math.abs(n).toString()
        val sb = StringBuilder()
        s.forEachIndexed { i, c ->
            if (i > 0 && (s.length - i) % 3 == 0) sb.append('.')
            sb.append(c)
        }
        return (if (n < 0) "-" else "") + sb
    }

    /** Format rupiah: Rp 1.500.000 */
    fun rp(n: Long): String = (if (n < 0) "-Rp " else "Rp ") + ribuan(Math.abs(n))

    /** Buang semua selain digit, jadikan Long. String kosong → 0. */
    fun angka(s: String): Long =
        s.filter { it.isDigit() }.take(15).toLongOrNull() ?: 0L

    /**
     * Pads to two digits, for example 7 becomes "07" and 12 stays "12".
     */
    private fun pad2(n: Int) = if (n < 10) "0$n" else n.toString()

    /**
     * Ubah tanggal "d/M/yyyy" ke ISO "yyyy-MM-dd".
     * Mengembalikan string kosong kalau format tidak cocok.
     */
    fun isoDari(t: String): String {
        // Day and month take one or two digits and the year exactly four, and no range check is
        // done. For example, "5/3/2024" gives "2024-03-05" and "31/2/2024" gives "2024-02-31".
        val m = Regex("^(\\d{1,2})/(\\d{1,2})/(\\d{4})$").find(t.trim()) ?: return ""
        // Groups arrive in day, month, year order.
        val (h, b, th) = m.destructured
        return "$th-${pad2(b.toInt())}-${pad2(h.toInt())}"
    }

    /** Tanggal ISO (yyyy-MM-dd) untuk sebuah tanggal kalender. */
    fun iso(c: Calendar): String =
        "${c.get(Calendar.YEAR)}-${pad2(c.get(Calendar.MONTH) + 1)}-${pad2(c.get(Calendar.DAY_OF_MONTH))}"

    /** Tanggal ISO hari ini, opsional digeser [geser] hari (negatif = ke belakang). */
    fun isoHariIni(geser: Int = 0): String {
        val c = Calendar.getInstance()
        // Calendar.add carries across month and year boundaries, so geser -1 on 1 March gives the
        // last day of February.
        c.add(Calendar.DAY_OF_MONTH, geser)
        return iso(c)
    }

    /** Tanggal hari ini format "dd/MM/yyyy". */
    fun tglHariIni(): String {
        val c = Calendar.getInstance()
        // For example, 5 March 2024 gives "05/03/2024".
        return "${pad2(c.get(Calendar.DAY_OF_MONTH))}/${pad2(c.get(Calendar.MONTH) + 1)}/${c.get(Calendar.YEAR)}"
    }

    /** Waktu sekarang format "HH:mm". */
    fun jamSekarang(): String {
        val c = Calendar.getInstance()
        return "${pad2(c.get(Calendar.HOUR_OF_DAY))}:${pad2(c.get(Calendar.MINUTE))}"
    }

    /**
     * Starts at Minggu because DAY_OF_WEEK runs from 1 for Sunday to 7, hence the -1 when
     * indexing.
     */
    private val HARI = arrayOf("Minggu", "Senin", "Selasa", "Rabu", "Kamis", "Jumat", "Sabtu")
    private val BULAN = arrayOf(
        "Januari", "Februari", "Maret", "April", "Mei", "Juni",
        "Juli", "Agustus", "September", "Oktober", "November", "Desember"
    )

    /** Tanggal panjang: "<hari>, <tanggal> <bulan> <tahun>". */
    fun tanggalPanjang(): String {
        val c = Calendar.getInstance()
        return "${HARI[c.get(Calendar.DAY_OF_WEEK) - 1]}, ${c.get(Calendar.DAY_OF_MONTH)} " +
            "${BULAN[c.get(Calendar.MONTH)]} ${c.get(Calendar.YEAR)}"
    }

    /**
     * Nomor HP ke format WhatsApp internasional.
     * "0812..." → "62812..."; "812..." → "62812..."; lainnya dibiarkan digit-digitnya saja.
     */
    fun nomorWA(hp: String): String {
        // Keeps digits only, so "+62 812-34" becomes "6281234". That starts with 6 and is left
        // unchanged, while "0812" becomes "62812".
        val d = hp.filter { it.isDigit() }
        return when {
            d.startsWith("0") -> "62" + d.substring(1)
            d.startsWith("8") -> "62$d"
            else -> d
        }
    }
}
