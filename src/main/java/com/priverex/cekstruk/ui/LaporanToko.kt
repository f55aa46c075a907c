/*
 * Shows a shop sales report for a chosen period and lets it be shared as text or saved as an Excel
 * workbook. LayarLaporanToko loads sales and expenses once, turns the period code into an ISO date
 * range through rentang, filters both lists to that range and passes them to RingkasToko. The same
 * RingkasToko value feeds the on-screen cards, teksBagikan for the share intent and
 * lembarExcelToko for the four workbook sheets. namaBayar, jumlahTeks and qtyTeks turn single
 * payments and quantities into text for those outputs.
 */
package com.priverex.cekstruk.ui

import androidx.compose.material3.OutlinedButton
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.priverex.cekstruk.data.Api
import com.priverex.cekstruk.data.BayarJual
import com.priverex.cekstruk.data.Data
import com.priverex.cekstruk.data.Excel
import com.priverex.cekstruk.data.Format
import com.priverex.cekstruk.data.angka
import com.priverex.cekstruk.data.benar
import com.priverex.cekstruk.data.daftarObj
import com.priverex.cekstruk.data.teks
import com.priverex.cekstruk.platform.Intent
import com.priverex.cekstruk.platform.LocalContext
import com.priverex.cekstruk.platform.Toast
import org.json.JSONObject
import java.util.Locale
import kotlin.math.floor

@Composable
fun LayarLaporanToko() {
    val ctx = LocalContext.current
    val simpanExcel = rememberSimpanBerkas(
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "Excel tersimpan",
    )
    // This period code goes to rentang. It starts at "hari" and is replaced by the choice made in
    // pilihanPeriode, which recomputes the range and summary on the next composition.
    var kode by remember { mutableStateOf("hari") }
    var pengeluaran by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Keyed on Unit, so loading runs once when the screen enters composition, not on each period
    // change. Changing the period only re-filters what is already loaded.
    LaunchedEffect(Unit) {
        // A failed sales or expense load shows its message in a toast.
        try { Data.muatPenjualan() } catch (e: Exception) { Toast.makeText(ctx, e.message, Toast.LENGTH_LONG).show() }
        try { pengeluaran = daftarObj(Api.arr("/api/pengeluaran")) } catch (e: Exception) { Toast.makeText(ctx, e.message, Toast.LENGTH_LONG).show() }
    }
    // Dates are compared as ISO text, with both bounds inclusive. This ordering holds only because
    // the bounds and every record use the same fixed-width format.
    val (dari, sampai) = rentang(kode)
    // Records without a date are excluded explicitly. Expense dates come from the "tgl" field
    // converted through Format.isoDari.
    val r = RingkasToko(
        Data.penjualan.filter { it.iso.isNotEmpty() && it.iso >= dari && it.iso <= sampai },
        pengeluaran.filter {
            val t = Format.isoDari(teks(it, "tgl"))
            t.isNotEmpty() && t >= dari && t <= sampai
        })
    Layar {
        BarisPilihan(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) { pilihanPeriode(kode) { kode = it } }
        Text(
            "Periode ${tampilIso(dari)} s.d. ${tampilIso(sampai)}",
            color = abu, fontSize = 13.sp,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
        )

        Kartu {
            // Zero net profit counts as non-negative and is drawn green; only a loss turns red.
            val warnaLaba = if (r.laba >= 0) Color(0xFF3B6D11) else Merah
            KV("Penjualan", "${r.jual.size} nota")
            KV("Omzet", Format.rp(r.omzet))
            if (r.diskon > 0) KV("Diskon", Format.rp(r.diskon), warna = Merah)
            KV("Untung kotor", Format.rp(r.untung))
            KV("Pengeluaran usaha", Format.rp(r.biaya), warna = Merah)
            KV("LABA BERSIH", Format.rp(r.laba), tebal = true, warna = warnaLaba)
            // The owner-withdrawal row appears only for a non-zero amount, and its note says it
            // does not reduce profit.
            if (r.prive != 0L) {
                KV(
                    "Diambil pribadi (prive)",
                    Format.rp(r.prive),
                    catatan = "tidak mengurangi laba",
                )
            }
            if (r.batal > 0) KV("Nota dibatalkan", "${r.batal}", warna = abu)
        }

        Kartu {
            JudulBagian("Cara bayar")
            r.perBayar.forEach { (nama, n) -> KV(nama, Format.rp(n)) }
        }

        if (r.perKasir.isNotEmpty()) {
            Kartu {
                JudulBagian("Per kasir")
                r.perKasir.forEach { baris ->
                    KV(
                        kepala = "${baris.nama} (${baris.jml} nota)",
                        catatan = "laba ${Format.rp(baris.laba)}",
                    ) { RataKanan { Teks(Format.rp(baris.omzet)) } }
                }
            }
        }

        if (r.terlaris.isNotEmpty()) {
            Kartu {
                JudulBagian("Terlaris")
                r.terlaris.forEach {
                    // Quantity text comes from jumlahTeks, so qty 2.5 with satuan "kg" shows
                    // "terjual 2.5 kg".
                    KV(kepala = it.nama, catatan = "terjual ${jumlahTeks(it)}") {
                        RataKanan { Teks(Format.rp(it.nilai)) }
                    }
                }
            }
        }

        if (r.pengeluaran.isNotEmpty()) {
            Kartu {
                JudulBagian("Pengeluaran")
                r.pengeluaran.forEach { kv ->
                    val prive = benar(kv, "prive")
                    KV(
                        kepala = (if (prive) "Prive — " else "") + teks(kv, "ket"),
                        catatan = "${teks(kv, "tgl")} - ${teks(kv, "kategori")} (${teks(kv, "dariNama")})",
                    ) { RataKanan { Teks(Format.rp(angka(kv, "nominal"))) } }
                }
            }
        }

        OutlinedButton(
            onClick = {
                val t = Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, teksBagikan(dari, sampai, r))
                ctx.startActivity(Intent.createChooser(t, "Bagikan laporan"))
            },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        ) { Teks("Bagikan laporan", warna = Jingga, tebal = true) }

        OutlinedButton(
            onClick = {
                try {
                    // A single day gives the file name "laporan-penjualan-<dari>.xlsx", and a
                    // longer range adds "-sd-<sampai>". Any exception while building the workbook
                    // is shown in a toast instead of escaping the click handler.
                    simpanExcel(
                        "laporan-penjualan-$dari${if (sampai != dari) "-sd-$sampai" else ""}.xlsx",
                        Excel.buat(lembarExcelToko(dari, sampai, r)),
                    )
                } catch (e: Exception) {
                    Toast.makeText(ctx, "Gagal membuat Excel: ${e.message ?: ""}", Toast.LENGTH_LONG).show()
                }
            },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        ) { Teks("Simpan sebagai Excel (.xlsx)", warna = Jingga, tebal = true) }
    }
}

/** Label cara bayar satu pembayaran, mis. "Transfer · BCA" — dipakai di daftar nota. */
fun namaBayar(b: BayarJual): String = when (b.ke) {
    "dp" -> "Uang muka pesanan (DP)"
    "cash" -> "Tunai"
    "utang" -> "Utang (belum dibayar)"
    else -> {
        // Any payment whose ke is not dp, cash or utang counts as non-cash. A cara of "qris" gets
        // the label "QRIS" and every other value gets "Transfer".
        val cara = if (b.cara == "qris") "QRIS" else "Transfer"
        // The destination name follows a middle dot only when present, so an empty keNama leaves
        // just the method.
        if (b.keNama.isEmpty()) cara else "$cara \u00b7 ${b.keNama}"
    }
}

/** "4 pcs" / "2.5 kg" — banyaknya barang yang terjual. */
fun jumlahTeks(b: BarangLaku): String =
    "${qtyTeks(b.qty)} ${b.satuan}".trim()

/**
 * Whole values print with no decimals, so 3.0 gives "3". Other values are rounded to two places
 * and then lose trailing zeros and the dot: 2.50 gives "2.5", and 2.999 rounds to "3.00" and ends
 * as "3". Locale.US keeps the separator a dot so the trimming works.
 */
fun qtyTeks(q: Double): String =
    if (q == floor(q)) "${q.toLong()}"
    else String.format(Locale.US, "%.2f", q).trimEnd('0').trimEnd('.')

/** Laporan penjualan jadi lembar-lembar Excel: ringkasan, nota, barang, pengeluaran. */
fun lembarExcelToko(dari: String, sampai: String, r: RingkasToko): List<Excel.Lembar> {
    // Each sheet is a list of rows whose first row is the header. Amounts go in as raw values, not
    // as Format.rp text.
    val ringkasan = buildList<List<Any?>> {
        add(listOf("Keterangan", "Nilai"))
        add(listOf("Usaha", Data.namaUsaha))
        add(listOf("Periode", "${tampilIso(dari)} s/d ${tampilIso(sampai)}"))
        add(listOf("Jumlah nota", r.jual.size))
        add(listOf("Omzet", r.omzet))
        add(listOf("Diskon", r.diskon))
        add(listOf("Untung kotor", r.untung))
        add(listOf("Pengeluaran usaha", r.biaya))
        add(listOf("LABA BERSIH", r.laba))
        add(listOf("Diambil pribadi (prive)", r.prive))
        add(listOf("Nota dibatalkan", r.batal))
        // An empty row separates the totals from the payment-method breakdown.
        add(listOf("", ""))
        add(listOf("Cara bayar", ""))
        r.perBayar.forEach { (nama, n) -> add(listOf(nama, n)) }
    }
    val penjualan = buildList<List<Any?>> {
        add(listOf("No", "Waktu", "Kasir", "Pelanggan", "Jumlah Barang", "Subtotal", "Diskon", "Total", "Untung", "Cara Bayar"))
        // The cashier column falls back to user when nama is empty. The payment column joins all
        // payment labels of the note with commas.
        r.jual.forEach { p ->
            add(listOf(
                p.id, p.waktu, if (p.nama.isEmpty()) p.user else p.nama, p.pelanggan,
                p.item.size, p.subtotal, p.diskon, p.total, p.laba,
                p.bayar.joinToString(", ") { namaBayar(it) }))
        }
    }
    val barang = buildList<List<Any?>> {
        add(listOf("Barang", "Satuan", "Terjual", "Nilai Jual"))
        r.terlaris.forEach { add(listOf(it.nama, it.satuan, it.qty, it.nilai)) }
    }
    val pengeluaran = buildList<List<Any?>> {
        add(listOf("Tanggal", "Jenis", "Kategori", "Keterangan", "Dibayar Dari", "Jumlah", "Oleh"))
        // The prive flag marks each row as a personal withdrawal or a business cost. The person
        // column uses nama, with user as the fallback.
        r.pengeluaran.forEach { kv ->
            add(listOf(
                teks(kv, "tgl"),
                if (benar(kv, "prive")) "Ambil pribadi" else "Biaya usaha",
                teks(kv, "kategori"), teks(kv, "ket"), teks(kv, "dariNama"),
                angka(kv, "nominal"),
                if (teks(kv, "nama").isEmpty()) teks(kv, "user") else teks(kv, "nama")))
        }
    }
    return listOf(
        Excel.Lembar("Ringkasan", ringkasan),
        Excel.Lembar("Penjualan", penjualan),
        Excel.Lembar("Barang", barang),
        Excel.Lembar("Pengeluaran", pengeluaran))
}

/**
 * The share text is built line by line and joined with newlines. The title and net-profit lines
 * are wrapped in asterisks. The discount, payment and best-seller sections are added only when
 * they have content.
 */
private fun teksBagikan(dari: String, sampai: String, r: RingkasToko): String = buildList {
    add("*LAPORAN PENJUALAN ${Data.namaUsaha}*")
    add("Periode ${tampilIso(dari)} s.d. ${tampilIso(sampai)}")
    add("")
    add("Penjualan: ${r.jual.size} nota, omzet ${Format.rp(r.omzet)}")
    if (r.diskon > 0) add("Diskon: ${Format.rp(r.diskon)}")
    add("Untung kotor: ${Format.rp(r.untung)}")
    add("Pengeluaran: ${Format.rp(r.biaya)}")
    add("*LABA BERSIH: ${Format.rp(r.laba)}*")
    if (r.perBayar.isNotEmpty()) {
        add("")
        add("Cara bayar:")
        r.perBayar.forEach { (nama, n) -> add("- $nama: ${Format.rp(n)}") }
    }
    if (r.terlaris.isNotEmpty()) {
        add("")
        add("Terlaris:")
        // Only the first five entries of terlaris are shared, while the Excel Barang sheet lists
        // them all.
        r.terlaris.take(5).forEach { add("- ${it.nama} (${jumlahTeks(it)})") }
    }
}.joinToString("\n")
