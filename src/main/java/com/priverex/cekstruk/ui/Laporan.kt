/*
 * Builds the report screen: a period code is turned into an inclusive pair of ISO dates, and the
 * loaded transactions and expenses are filtered to that range. The filtered data is totalled into
 * admin fees, bank deductions, business expenses and net profit, and shown as cards. The same
 * filtered lists feed a plain-text share message and a three-sheet xlsx export. Data.trx and
 * Data.saldo are shared state, filled by the loading effect and read by the screen, the Excel
 * builder and the share text. Date filtering relies on comparing yyyy-mm-dd strings, which sort in
 * calendar order.
 */
package com.priverex.cekstruk.ui

import androidx.compose.material3.OutlinedButton
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.priverex.cekstruk.data.Api
import com.priverex.cekstruk.data.Data
import com.priverex.cekstruk.data.Excel
import com.priverex.cekstruk.data.Format
import com.priverex.cekstruk.data.Trx
import com.priverex.cekstruk.data.Saldo
import androidx.compose.foundation.layout.ColumnScope
import com.priverex.cekstruk.data.Varian
import com.priverex.cekstruk.data.angka
import com.priverex.cekstruk.data.benar
import com.priverex.cekstruk.data.daftarObj
import com.priverex.cekstruk.data.teks
import com.priverex.cekstruk.platform.Intent
import com.priverex.cekstruk.platform.LocalContext
import com.priverex.cekstruk.platform.Toast
import org.json.JSONObject
import java.util.Calendar

/** Rentang tanggal berdasarkan pilihan periode. */
fun rentang(kode: String): Pair<String, String> {
    // The calendar starts at the current moment and is changed in place only by the month
    // branches.
    val kal = Calendar.getInstance()
    // Both ends of the range are inclusive. Any unknown code, including "hari", falls through to
    // today-to-today. "7hari" runs from six days back through today, so it covers seven days.
    return when (kode) {
        "kemarin" -> Format.isoHariIni(-1)
            .let { it to it }
        "7hari" -> Format.isoHariIni(-6) to Format.isoHariIni()
        "bulanini" -> {
            // On the 15th of a month, this gives the 1st of that month through today.
            kal[Calendar.DAY_OF_MONTH] = 1
            Format.iso(kal) to Format.isoHariIni()
        }
        "bulanlalu" -> {
            // The day is set to 1 before stepping back so that subtracting one day always lands on
            // the last day of the previous month, whatever that month's length.
            kal[Calendar.DAY_OF_MONTH] = 1
            kal.add(Calendar.DAY_OF_MONTH, -1)
            val akhir = Format.iso(kal)
            // After the end date is taken, resetting the day to 1 gives the first of that same
            // previous month.
            kal[Calendar.DAY_OF_MONTH] = 1
            Format.iso(kal) to akhir
        }
        else -> Format.isoHariIni().let { it to it } // hari ini
    }
}

/** Ubah yyyy-mm-dd menjadi dd/mm/yyyy. */
fun tampilIso(iso: String): String {
    // A string that does not split into exactly three parts, such as an empty one, is returned
    // unchanged.
    val p = iso.split("-")
    return if (p.size == 3) "${p[2]}/${p[1]}/${p[0]}" else iso
}

/**
 * In the pos variant this screen hands off entirely to LayarLaporanToko and computes nothing
 * itself.
 */
@Composable
fun LayarLaporan() {
    if (Varian.pos) {
        LayarLaporanToko(); return
    }
    val konteks = LocalContext.current
    val simpanExcel = rememberSimpanBerkas(
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "Excel tersimpan")
    // Changing the period code recomposes the screen, and every total below is recomputed from it.
    var kode by remember { mutableStateOf("hari") }
    var pengeluaran by remember { mutableStateOf<List<JSONObject>>(emptyList()) }

    // The Unit key makes the load run once when the screen enters composition. A failed
    // transaction, balance or expense load shows a toast.
    LaunchedEffect(Unit) {
        try { Data.muatTrx(); Data.muatSaldo() } catch (e: Exception) { Toast.makeText(konteks, e.message, Toast.LENGTH_LONG).show() }
        try { pengeluaran = Api.arr("/api/pengeluaran").daftarObj() } catch (e: Exception) { Toast.makeText(konteks, e.message, Toast.LENGTH_LONG).show() }
    }

    val (dari, sampai) = rentang(kode)
    val saldo = Data.saldo
    // Cancelled and undated transactions are dropped before any total is taken.
    val trxPeriode = Data.trx.filter {
        it.status != "batal" && it.iso.isNotEmpty() && it.iso >= dari && it.iso <= sampai
    }
    val totalAdmin = trxPeriode.sumOf { it.biayaAdmin }
    // This is the part of the admin fees whose charge type is "dalam".
    val adminDalam = trxPeriode.filter { it.biayaJenis == "dalam" }.sumOf { it.biayaAdmin }
    val totalPotongan = trxPeriode.sumOf { it.potongan }
    val pgPeriode = pengeluaran.filter {
        val iso = Format.isoDari(it.teks("tgl")); iso.isNotEmpty() && iso >= dari && iso <= sampai
    }
    // Expenses flagged prive are kept apart from business expenses. For example, with admin fees
    // of 50000, deductions of 5000, business expenses of 10000 and prive of 20000, laba is 35000.
    val pengeluaranUsaha = pgPeriode.filter { !it.benar("prive") }.sumOf { it.angka("nominal") }
    val ambilPribadi = pgPeriode.filter { it.benar("prive") }.sumOf { it.angka("nominal") }
    // laba = biaya admin dikurangi potongan bank dan pengeluaran usaha (prive tidak dihitung)
    val laba = totalAdmin - totalPotongan - pengeluaranUsaha
    // Each entry holds a type's name, its transaction count and its nominal total, and types with
    // no transactions are dropped. The list is empty when saldo is null.
    val perJenis = saldo?.semuaJenis.orEmpty()
        .map { j -> Triple(j.nama, trxPeriode.count { it.jenis == j.id }, trxPeriode.filter { it.jenis == j.id }.sumOf { it.nom }) }
        .filter { it.second > 0 }
    // Transactions are grouped by the recorder's name, and the groups are ordered by transaction
    // count, highest first.
    val perOrang = trxPeriode.groupBy { it.namaPengirim }
        .map { (nama, l) -> Triple(nama, l.size, l.sumOf { it.biayaAdmin }) }
        .sortedByDescending { it.second }

    Layar {
        BarisPilihan(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) { pilihanPeriode(kode) { kode = it } }
        Text("Periode ${tampilIso(dari)} s.d. ${tampilIso(sampai)}",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            color = abu, fontSize = 13.sp)

        Kartu {
            RingkasanLaba(laba, totalAdmin, adminDalam, trxPeriode, totalPotongan, pengeluaranUsaha, ambilPribadi)
        }

        // Rincian per jenis transaksi
        Kartu { JenisTerlaris(perJenis, trxPeriode) }

        // Pencatat paling rajin
        if (perOrang.isNotEmpty()) Kartu { RajinCatat(perOrang) }

        // Rincian pengeluaran
        if (pgPeriode.isNotEmpty()) Kartu { RincianPengeluaran(pgPeriode) }

        // Kondisi saldo saat ini (saldo selalu posisi terkini, bukan menurut periode)
        if (saldo != null) Kartu { SaldoSekarang(saldo) }

        // The share sends the report as plain text through the system chooser, so the user picks
        // the target app.
        OutlinedButton(
            onClick = {
                val pesan = teksBagikan(dari, sampai, trxPeriode, perJenis,
                    totalAdmin, totalPotongan, pengeluaranUsaha, laba, ambilPribadi)
                val kirim = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, pesan)
                konteks.startActivity(Intent.createChooser(kirim, "Bagikan laporan"))
            },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp)
        ) { Text("Bagikan Laporan (WhatsApp, catatan, dll)") }

        OutlinedButton(
            onClick = {
                try {
                    // The export uses the same period-filtered lists as the screen, so the file
                    // matches what is displayed.
                    val lembar = lembarExcel(dari, sampai, trxPeriode, pgPeriode)
                    // A single-day period gives "laporan-brilink-<dari>.xlsx". A range adds
                    // "-sd-<sampai>".
                    val nama = "laporan-brilink-$dari${if (sampai != dari) "-sd-$sampai" else ""}.xlsx"
                    simpanExcel(nama, Excel.buat(lembar))
                } catch (e: Exception) {
                    // Errors from building or saving the workbook end up here, and a null message
                    // is shown as empty.
                    Toast.makeText(konteks, "Gagal membuat Excel: ${e.message ?: ""}", Toast.LENGTH_LONG).show()
                }
            },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp)
        ) { Text("Ekspor ke Excel (.xlsx)") }
    }
}

// ─────────────────────────── Excel & bagikan ───────────────────────────

/** Bangun 3 lembar Excel: Ringkasan, Transaksi, dan Pengeluaran. */
private fun lembarExcel(
    dari: String, sampai: String,
    trx: List<Trx>, pengeluaran: List<JSONObject>
): List<Excel.Lembar> {
    // When saldo is null, the type column falls back to the raw type id and the account column is
    // left blank.
    val saldo = Data.saldo
    // The first row is the header, followed by one row per transaction. The row's Laba is admin
    // fee minus bank deduction and does not account for expenses.
    val lembarTrx = listOf(listOf<Any?>("No", "Status", "Tanggal", "Jam", "Jenis", "Rekening",
        "Nama Nasabah", "No. HP", "No. Ref", "Nominal", "Biaya Admin", "Biaya Masuk", "Potongan Bank",
        "Laba", "Dicatat Oleh", "Waktu Dicatat")) + trx.map { r ->
        listOf<Any?>(r.id, r.statusTampil.uppercase(), r.tgl, r.jam,
            saldo?.namaJenis(r.jenis) ?: r.jenis, (saldo?.namaRek(r.rek) ?: "").let { if (it == "-") "" else it },
            r.ket, r.hp, r.ref, r.nom, r.biayaAdmin,
            if (r.biayaJenis == "dalam") "Di dalam" else if (r.biayaJenis == "luar") "Di luar" else "",
            r.potongan, r.biayaAdmin - r.potongan, r.namaPengirim, r.waktu)
    }
    // The "Oleh" column uses the recorder's name and falls back to the user field when the name is
    // empty.
    val lembarPg = listOf(listOf<Any?>("Tanggal", "Jenis", "Kategori", "Keterangan",
        "Dibayar Dari", "Jumlah", "Oleh")) + pengeluaran.map {
        val nama = it.teks("nama")
        listOf<Any?>(it.teks("tgl"),
            if (it.benar("prive")) "Ambil pribadi" else "Biaya usaha",
            it.teks("kategori"), it.teks("ket"), it.teks("dariNama"),
            it.angka("nominal"), nama.ifEmpty { it.teks("user") })
    }
    // The totals are recomputed from the passed lists with the same formula the screen uses, so
    // the summary sheet agrees with the on-screen figures.
    val totalAdmin = trx.sumOf { it.biayaAdmin }
    val totalPotongan = trx.sumOf { it.potongan }
    val pengeluaranUsaha = pengeluaran.filter { !it.benar("prive") }.sumOf { it.angka("nominal") }
    val ambilPribadi = pengeluaran.filter { it.benar("prive") }.sumOf { it.angka("nominal") }
    val lembarRingkasan = ArrayList<List<Any?>>().apply {
        add(listOf("Keterangan", "Nilai"))
        add(listOf("Usaha", Data.namaUsaha))
        add(listOf("Periode", "${tampilIso(dari)} s/d ${tampilIso(sampai)}"))
        add(listOf("Jumlah transaksi", trx.size))
        add(listOf("Total nominal", trx.sumOf { it.nom }))
        add(listOf("Pendapatan biaya admin", totalAdmin))
        add(listOf("Potongan bank", totalPotongan))
        add(listOf("Pengeluaran usaha", pengeluaranUsaha))
        add(listOf("LABA BERSIH", totalAdmin - totalPotongan - pengeluaranUsaha))
        add(listOf("Diambil pribadi (prive)", ambilPribadi))
        // Rows with empty strings act as visual separators between sections of the summary sheet.
        add(listOf("", ""))
        // Only transaction types with at least one transaction in the period get a count row.
        saldo?.semuaJenis.orEmpty().forEach { j ->
            val n = trx.count { it.jenis == j.id }
            if (n > 0) add(listOf("Jumlah ${j.nama}", n))
        }
        add(listOf("", ""))
        add(listOf("Saldo saat diunduh", ""))
        // The balances reflect the moment of export, not the selected period.
        saldo?.rekening.orEmpty().forEach { add(listOf(it.nama, it.saldo)) }
        if (saldo != null) add(listOf("Uang cash", saldo.cash))
    }
    return listOf(Excel.Lembar("Ringkasan", lembarRingkasan),
        Excel.Lembar("Transaksi", lembarTrx), Excel.Lembar("Pengeluaran", lembarPg))
}

/** Teks ringkasan laporan untuk dibagikan. */
private fun teksBagikan(
    dari: String, sampai: String, trx: List<Trx>,
    perJenis: List<Triple<String, Int, Long>>,
    totalAdmin: Long, totalPotongan: Long, pengeluaranUsaha: Long,
    laba: Long, ambilPribadi: Long
): String = buildList {
    // Lines are joined with newlines. The asterisks mark bold text in chat apps that use that
    // convention.
    add("*LAPORAN ${Data.namaUsaha}*")
    add("Periode ${tampilIso(dari)} s.d. ${tampilIso(sampai)}")
    add("")
    add("Transaksi: ${trx.size} (perputaran ${Format.rp(trx.sumOf { it.nom })})")
    perJenis.forEach { add("- ${it.first}: ${it.second} (${Format.rp(it.third)})") }
    add("")
    add("Biaya admin: ${Format.rp(totalAdmin)}")
    add("Potongan bank: ${Format.rp(totalPotongan)}")
    add("Pengeluaran: ${Format.rp(pengeluaranUsaha)}")
    add("*LABA BERSIH: ${Format.rp(laba)}*")
    // The prive line is added only when some amount was withdrawn for personal use.
    if (ambilPribadi > 0) add("Ambil pribadi: ${Format.rp(ambilPribadi)}")
}.joinToString("\n")

/** Chip periode laporan; kodenya dipakai [rentang]. */
@Composable
fun pilihanPeriode(kode: String, pilih: (String) -> Unit) {
    listOf("hari" to "Hari ini", "kemarin" to "Kemarin", "7hari" to "7 Hari",
        "bulanini" to "Bulan ini", "bulanlalu" to "Bulan lalu").forEach { (k, label) ->
        FilterChip(selected = kode == k, onClick = { pilih(k) }, label = { Text(label) })
    }
}

// ─────────────────────────── Kartu laporan ───────────────────────────

@Composable
private fun RingkasanLaba(
    laba: Long, totalAdmin: Long, adminDalam: Long, trx: List<Trx>,
    totalPotongan: Long, pengeluaranUsaha: Long, ambilPribadi: Long,
) {
    Judul("Laba bersih")
    KV("LABA BERSIH", Format.rp(laba), if (laba >= 0) Hijau else Merah, tebal = true)
    KV("Transaksi", "${trx.size}", catatan = "perputaran ${Format.rp(trx.sumOf { it.nom })}")
    KV("Biaya admin", Format.rp(totalAdmin),
        catatan = if (adminDalam > 0) "termasuk ${Format.rp(adminDalam)} dipotong di dalam nominal" else "")
    if (totalPotongan > 0) KV("Potongan bank", Format.rp(totalPotongan), Merah)
    KV("Pengeluaran usaha", Format.rp(pengeluaranUsaha), Merah)
    if (ambilPribadi > 0) KV("Diambil pribadi (prive)", Format.rp(ambilPribadi), catatan = "tidak mengurangi laba")
}

@Composable
private fun JenisTerlaris(perJenis: List<Triple<String, Int, Long>>, trx: List<Trx>) {
    Judul("Per jenis transaksi")
    if (trx.isEmpty()) Text("Belum ada transaksi di periode ini.", color = abu)
    perJenis.sortedByDescending { it.second }.forEach { (nama, n, nom) -> KV(nama, Format.rp(nom), catatan = "$n transaksi") }
}

@Composable
private fun RajinCatat(perOrang: List<Triple<String, Int, Long>>) {
    Judul("Pencatat paling rajin")
    perOrang.forEach { (nama, n, admin) -> KV(nama, "$n trx", catatan = "biaya admin ${Format.rp(admin)}") }
}

@Composable
private fun RincianPengeluaran(pg: List<JSONObject>) {
    Judul("Pengeluaran")
    pg.forEach {
        KV((if (it.benar("prive")) "Prive — " else "") + it.teks("ket"), Format.rp(it.angka("nominal")),
            catatan = "${it.teks("tgl")} - ${it.teks("kategori")} (${it.teks("dariNama")})")
    }
}

@Composable
private fun ColumnScope.SaldoSekarang(saldo: Saldo) = with(SaldoKartuIsi(saldo)) { invoke() }
