/*
 * Builds receipt text for two kinds of records, a Trx transaction and a Penjualan retail sale, as
 * lists of Baris lines sized to the paper width in AturPrinter. It then encodes those lines to
 * ESC/POS bytes and sends them to the saved printer. Every public print call reads the settings
 * fresh and rejects an empty address before it builds, encodes with escPos and hands the bytes to
 * kirim, which routes on the "com:" or "printer:" prefix. daftarTerpasang produces the same
 * prefixes, so any address picked from its list is one kirim can dispatch. Text goes through ascii
 * first because escPos writes it as US-ASCII.
 */
package com.priverex.cekstruk.data

import com.priverex.cekstruk.platform.Context
import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.text.Normalizer
import java.util.concurrent.TimeUnit
import javax.print.DocFlavor
import javax.print.PrintServiceLookup
import javax.print.SimpleDoc
import javax.print.attribute.HashPrintRequestAttributeSet
import javax.print.attribute.standard.JobName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Cetak struk ke printer thermal dengan data ESC/POS mentah.
 *
 * JALUR UTAMA: driver printer (spooler Windows), alamat "printer:<nama>".
 *
 * JALUR KEDUA: port serial COM lewat \\.\COMn, alamat "com:COMn".
 */
object Printer {

  /** Transliterasi ke ASCII. */
  private fun ascii(t: String): String =
    Normalizer.normalize(t, Normalizer.Form.NFKD)
      .replace(Regex("[\u2212\u2013\u2014]"), "-")          // minus/en-dash/em-dash
      .replace(Regex("[^\\x20-\\x7E]"), "")                 // buang non-ASCII sisanya

  /**
   * Lays out a transaction receipt: a header, the transaction fields, the amounts with an optional
   * status banner, then the cashier. Optional lines appear only when their source value is
   * non-empty or positive.
   */
  private fun susun(r: Trx, a: AturPrinter): List<Baris> {
    val w = a.lebar
    val usaha = ascii(Data.namaUsaha)
    val g = Baris("-".repeat(w))
    // This is null when Data.saldo is null or has no entry for the type; the Jenis line then falls
    // back to the raw r.jenis, and no TOTAL BAYAR line is possible.
    val j = Data.saldo?.jenis(r.jenis)
    val out = mutableListOf<Baris>()
    // Nama usaha dicetak ukuran besar bila lebar ≥ 32 dan nama muat di setengah lebar.
    val fontB = w >= 32 && usaha.length <= w / 2
    out += Baris(usaha, tengah = true, tebal = true, besar = fontB)
    if (a.atas.isNotBlank()) out += Baris(ascii(a.atas), tengah = true)
    out += g
    out += kv(w, "Tanggal", r.waktuTampil)
    out += kv(w, "No.", "#${r.id}")
    if (r.ref.isNotEmpty()) out += kv(w, "Ref", r.ref)
    out += kv(w, "Jenis", j?.nama ?: r.jenis)
    if (r.ket.isNotEmpty()) out += kv(w, "Nama", r.ket)
    out += g
    out += kv(w, "Nominal", Format.rp(r.nom))
    if (r.biayaAdmin > 0L) out += kv(w, "Biaya admin", Format.rp(r.biayaAdmin))
    // A combined total appears only for incoming ("masuk") types with a positive admin fee.
    // copy(tebal = true) bolds the line that kv has already padded.
    if (j?.arah == "masuk" && r.biayaAdmin > 0L)
      out += kv(w, "TOTAL BAYAR", Format.rp(r.nom + r.biayaAdmin)).copy(tebal = true)
    if (r.status == "pending") out += Baris("*** STATUS: PENDING ***", tengah = true, tebal = true)
    if (r.status == "batal") out += Baris("*** DIBATALKAN ***", tengah = true, tebal = true)
    out += g
    out += kv(w, "Kasir", r.namaPengirim)
    if (a.bawah.isNotBlank()) out += Baris(ascii(a.bawah), tengah = true)
    return out
  }

  /**
   * Susun struk penjualan ritel (kasir toko).
   * [ambil] = info tarik tunai yang dicampur ke transaksi ini (opsional).
   */
  private fun susunJual(r: Penjualan, a: AturPrinter, ambil: AmbilCash?): List<Baris> {
    // Unlike susun, it wraps long key/value pairs rather than letting them overflow the width,
    // because item lines can be long.
    val w = a.lebar
    val usaha = ascii(Data.namaUsaha)
    val out = mutableListOf<Baris>()
    val g = Baris("-".repeat(w))
    val fontB = w >= 32 && usaha.length <= w / 2
    out += Baris(usaha, tengah = true, tebal = true, besar = fontB)
    if (a.atas.isNotBlank()) out += Baris(ascii(a.atas), tengah = true)
    out += g
    // This closure appends to out directly. For example, with w = 32, a 28-character key and a
    // 10-character value need 39 columns, so the key gets its own line and the value follows,
    // right-aligned in chunks of at most 32.
    fun kvJual(k: String, v: String, tebal: Boolean = false) {
      val vv = ascii(v); val kk = ascii(k)
      if (kk.length + vv.length + 1 <= w) {
        out += Baris(kk + " ".repeat(w - kk.length - vv.length) + vv, tebal = tebal)
      } else {
        out += Baris(kk, tebal = tebal)
        for (sub in vv.chunked(w)) out += Baris(" ".repeat(w - sub.length) + sub, tebal = tebal)
      }
    }
    kvJual("No.", "J-${r.id}")
    // Commas are dropped, everything after the last '.' is cut, and the remaining dots become
    // colons; for example, "d, 14.05.33" becomes "d 14:05".
    kvJual("Tanggal", r.waktu.replace(",", "").substringBeforeLast('.').replace('.', ':'))
    kvJual("Kasir", r.nama)
    if (r.pelanggan.isNotBlank()) kvJual("Pelanggan", r.pelanggan)
    out += g
    for (item in r.item) {
      val nm = ascii(item.nama)
      // The item name is split into width-sized pieces, so a name never overflows. The quantity
      // line under it is indented two spaces and right-aligns the subtotal.
      for (part in nm.chunked(w)) out += Baris(part)
      kvJual("  ${teksQty(item.qty)}${if (item.satuan.isNotEmpty()) " ${item.satuan}" else ""} x ${Format.rp(item.jual)}",
             Format.rp(item.subtotal))
    }
    out += g
    if (r.diskon > 0L) {
      kvJual("Subtotal", Format.rp(r.subtotal))
      kvJual("Diskon", "-${Format.rp(r.diskon)}")
    }
    kvJual("TOTAL", Format.rp(r.total), tebal = true)
    kvJual("Bayar", r.teksBayar)
    if (r.diterima > 0L) kvJual("Diterima", Format.rp(r.diterima))
    if (r.kembalian > 0L) kvJual("Kembalian", Format.rp(r.kembalian), tebal = true)
    // Cash-withdrawal details print only when ambil belongs to this same sale id; an ambil for
    // another sale is ignored silently.
    if (ambil != null && ambil.jualId == r.id) {
      kvJual("Dibayar ${if (ambil.qris) "QRIS" else "transfer"}", Format.rp(ambil.dibayar))
      if (ambil.admin > 0L) kvJual("Biaya admin", Format.rp(ambil.admin))
      kvJual("KEMBALIAN TUNAI", Format.rp(ambil.cash), tebal = true)
    }
    if (r.utang > 0L) kvJual("SISA UTANG", Format.rp(r.utang), tebal = true)
    if (r.batal) out += Baris("*** DIBATALKAN ***", tengah = true, tebal = true)
    out += g
    if (a.bawah.isNotBlank()) out += Baris(ascii(a.bawah), tengah = true)
    return out
  }

  private fun kv(w: Int, k: String, v: String): Baris {
    val kk = ascii(k); val vv = ascii(v)
    // The gap is clamped to at least one space, so the line overflows when it is too long. For
    // example, with w = 32, "Nominal" (7) and a 9-character value get a 16-space gap, but a
    // 30-character value gets a single space and a 38-character line.
    val sela = maxOf(1, w - kk.length - vv.length)
    return Baris(kk + " ".repeat(sela) + vv)
  }

  private data class Baris(
    val t: String, val tengah: Boolean = false, val tebal: Boolean = false, val besar: Boolean = false,
  )

  /**
   * Alignment, bold and size flags are re-sent before every line, so no line inherits formatting
   * from the one before it.
   */
  private fun escPos(baris: List<Baris>, laciPin: Int? = null): ByteArray {
    val o = ByteArrayOutputStream()
    o.write(byteArrayOf(0x1B, 0x40))                        // init
    if (laciPin != null) o.write(kodeLaci(laciPin))         // buka laci sebelum struk
    for (b in baris) {
      o.write(byteArrayOf(0x1B, 0x61, if (b.tengah) 1 else 0))
      o.write(byteArrayOf(0x1B, 0x45, if (b.tebal) 1 else 0))
      o.write(byteArrayOf(0x1D, 0x21, if (b.besar) 0x11 else 0x00))
      o.write(b.t.toByteArray(Charsets.US_ASCII))
      o.write(0x0A)
    }
    /**
     * After the last line, the same three settings go back to their zero values, and a fixed
     * trailing sequence ends the job.
     */
    o.write(byteArrayOf(0x1B, 0x61, 0, 0x1D, 0x21, 0, 0x1B, 0x45, 0, 0x0A, 0x0A, 0x0A, 0x1D, 0x56, 0x42, 0x00))
    return o.toByteArray()
  }

  // ===== Buka laci uang =====
  // Pulsa ESC p lewat printer struk:
  //   pin=1 → byte 27 112 1 25 250
  //   selain itu → byte 27 112 0 25 250
  private fun kodeLaci(pin: Int): ByteArray =
    byteArrayOf(0x1B, 0x70, (if (pin == 1) 1 else 0).toByte(), 25, 250.toByte())

  // ===================== DAFTAR PRINTER =====================

  /** Port COM dari WMI lewat PowerShell: pasangan (port, nama), urut nomor port. */
  private fun portCom(): List<Pair<String, String>> = try {
    // Both CIM queries print "COMn<TAB>name" lines; the second query pulls the port out of device
    // names that contain "(COMn)".
    val ps = ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive", "-Command",
      "[Console]::OutputEncoding=[Text.Encoding]::UTF8; " +
      "Get-CimInstance Win32_SerialPort | ForEach-Object { \$_.DeviceID + \"`t\" + \$_.Name }; " +
      "Get-CimInstance Win32_PnPEntity -Filter \"Name LIKE '%(COM%'\" | ForEach-Object { if (\$_.Name -match '\\((COM\\d+)\\)') { \$matches[1] + \"`t\" + \$_.Name } }"
    ).start()
    // Closing stdin means PowerShell cannot sit waiting for input. Output is read in full before
    // waitFor, so a full pipe cannot stall the wait.
    ps.outputStream.close()
    val out = ps.inputStream.readBytes().toString(Charsets.UTF_8)
    ps.waitFor(20, TimeUnit.SECONDS)
    out.lineSequence().mapNotNull {
      val p = it.split('\t')
      if (p.size == 2 && p[0].startsWith("COM")) p[0].trim() to p[1].trim() else null
    }.distinctBy { it.first }.sortedBy { it.first.drop(3).toIntOrNull() ?: 0 }.toList()
  } catch (e: Exception) {
    // Any failure, such as PowerShell being absent, just leaves the list without COM ports.
    emptyList()
  }

  /**
   * Semua printer yang terpasang: driver (spooler) + port COM.
   * Nilai format "printer:<nama>" atau "com:COM3".
   */
  fun daftarTerpasang(ctx: Context): List<Pair<String, String>> {
    // Names containing PDF, XPS or OneNote, in any case, or exactly "Fax", are left out of the
    // list.
    val win = PrintServiceLookup.lookupPrintServices(null, null).map { it.name }
      .filterNot { it.contains("PDF", true) || it.contains("XPS", true) ||
                   it.contains("OneNote", true) || it.equals("Fax", true) }
    // Each pair is (label shown, stored address). Driver printers show their own name, and COM
    // ports show "COMn  •  device name".
    return win.map { it to "printer:$it" } + portCom().map { (c, k) -> "$c  •  $k" to "com:$c" }
  }

  // ===================== CETAK =====================

  private suspend fun kirim(ctx: Context, alamat: String, data: ByteArray) {
    withContext(Dispatchers.IO) {
      when {
        alamat.startsWith("com:") -> {
          // Port COM: buka \\.\COMn lalu tulis bytes.
          val port = alamat.removePrefix("com:")
          try {
            FileOutputStream("""\\.\$port""").use { out ->
              var off = 0
              // Data goes out in chunks of at most 256 bytes. Each chunk is flushed and followed
              // by a 15 ms pause, and a 300 ms pause follows the last chunk.
              while (off < data.size) {
                val n = minOf(256, data.size - off)
                out.write(data, off, n); out.flush(); off += n
                Thread.sleep(15)                            // tulis per 256 byte dengan jeda
              }
            }
            Thread.sleep(300)
          } catch (e: Exception) {
            // Every exception from opening or writing is replaced by this one
            // IllegalStateException message, so the original cause is not passed on.
            error("Port $port tidak bisa dibuka. Pastikan printer menyala & sudah dipasangkan di Pengaturan Bluetooth Windows.")
          }
        }
        alamat.startsWith("printer:") -> {
          val nama = alamat.removePrefix("printer:")
          // The printer is matched by exact name each time, so a renamed or removed driver causes
          // an error here instead of printing elsewhere.
          val svc = PrintServiceLookup.lookupPrintServices(null, null)
            .firstOrNull { it.name == nama } ?: error("Printer \"$nama\" tidak ditemukan di Windows")
          val job = svc.createPrintJob()
          val attr = HashPrintRequestAttributeSet().apply { add(JobName("Struk Cek Struk", null)) }
          // AUTOSENSE passes the ESC/POS bytes through as a raw document, with no text layout by
          // the print service.
          val doc = SimpleDoc(data, DocFlavor.BYTE_ARRAY.AUTOSENSE, null)
          job.print(doc, attr)
        }
        else -> error("Pilih printer lagi di menu Printer Struk")
      }
    }
  }

  suspend fun cetak(ctx: Context, r: Trx) {
    val a = AturPrinter(ctx)
    if (a.alamat.isEmpty()) error("Pilih printer dulu di menu Printer Struk")
    kirim(ctx, a.alamat, escPos(susun(r, a)))
  }

  /** Cetak struk penjualan ritel. Kalau [bukaLaci] & laci aktif di pengaturan → laci terbuka duluan. */
  suspend fun cetakJual(ctx: Context, r: Penjualan, ambil: AmbilCash? = null, bukaLaci: Boolean = false) {
    val a = AturPrinter(ctx)
    if (a.alamat.isEmpty()) error("Pilih printer dulu di menu Printer Struk")
    // The drawer opens only when the caller asks and the setting a.laci is on; otherwise laciPin
    // is null and no drawer bytes are written.
    kirim(ctx, a.alamat, escPos(susunJual(r, a, ambil), laciPin = if (bukaLaci && a.laci) a.laciPin else null))
  }

  /** Buka laci uang saja (tanpa struk) lewat printer struk. */
  suspend fun bukaLaci(ctx: Context) {
    val a = AturPrinter(ctx)
    if (a.alamat.isEmpty()) error("Laci uang dibuka lewat printer struk: pilih printernya dulu di menu Printer Struk")
    // Only the init bytes and the drawer pulse are sent, without the line formatting or trailing
    // sequence that escPos adds.
    kirim(ctx, a.alamat, byteArrayOf(0x1B, 0x40) + kodeLaci(a.laciPin))
  }

  suspend fun tes(ctx: Context) {
    val a = AturPrinter(ctx)
    if (a.alamat.isEmpty()) error("Pilih printer dulu")
    val w = a.lebar
    // The test page uses escPos without a drawer pin and never prints the business name large,
    // whatever the width.
    kirim(ctx, a.alamat, escPos(listOf(
      Baris(ascii(Data.namaUsaha), tengah = true, tebal = true),
      Baris("-".repeat(w)),
      Baris("Tes cetak berhasil", tengah = true),
      Baris(Format.tglHariIni() + " " + Format.jamSekarang(), tengah = true),
      Baris("-".repeat(w)),
    )))
  }
}
