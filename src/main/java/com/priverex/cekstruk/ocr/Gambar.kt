/*
 * Loads receipt photos from a file, a base64 string, the clipboard or raw bytes, and converts them
 * to int RGB/ARGB images. bacaTeks sends an image to Windows OCR by writing a temporary PNG and
 * running a PowerShell script on it. The script returns fragments as tab-separated lines with top,
 * bottom and left coordinates, which are ordered, merged into lines by vertical position and
 * cleaned of digit-like misreads. The same images can be encoded as a small JPEG or a square PNG
 * data URL, or fingerprinted with dHash and compared with hamming. Every loader passes through
 * normal, so later scaling and rotation keep the alpha choice made by jenis.
 */
package com.priverex.cekstruk.ocr

import com.priverex.cekstruk.data.Varian
import com.priverex.cekstruk.platform.Context
import com.priverex.cekstruk.platform.Uri
import java.awt.Color
import java.awt.RenderingHints
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import java.util.concurrent.TimeUnit
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object Gambar {

    /**
     * The script is copied from the bundled resource on first use, into a folder named by
     * Varian.folder under the system temp directory, and overwrites any copy already there.
     */
    private val skrip: File by lazy {
        File(System.getProperty("java.io.tmpdir"), Varian.folder).apply { mkdirs() }
            .let { folder ->
                val f = File(folder, "ocr-windows.ps1")
                Gambar::class.java.getResourceAsStream("/ocr-windows.ps1")!!.use { f.writeBytes(it.readBytes()) }
                f
            }
    }

    /** Foto dari berkas, diluruskan menurut EXIF lalu diperkecil bila sisi terpanjang melebihi maks. */
    suspend fun buka(context: Context, uri: Uri, maks: Int = 2000): BufferedImage = withContext(Dispatchers.IO) {
        val file = uri.berkas ?: error("Foto tidak bisa dibuka")
        val asli = ImageIO.read(file) ?: error("Format foto tidak didukung (pakai JPG atau PNG)")
        // EXIF is read from the raw file because ImageIO.read returns no metadata. Any read or
        // parse error falls back to 1, meaning no rotation. Values 3, 6 and 8 map to 180, 90 and
        // 270 degrees, and every other value leaves the image as it is.
        val datar = normal(asli).let { b ->
            when (try { orientasiExif(file) } catch (e: Exception) { 1 }) {
                3 -> putar(b, 180)
                6 -> putar(b, 90)
                8 -> putar(b, 270)
                else -> b
            }
        }
        // Example: a 4000×3000 photo with maks 2000 gives scale 0.5 and becomes 2000×1500, while a
        // 1800×1200 photo is returned unscaled.
        val sisi = maxOf(datar.width, datar.height)
        if (sisi > maks) skala(datar, maks.toDouble() / sisi) else datar
    }

    /** Foto dari HP yang diterima sebagai base64 (boleh berawalan data URL). */
    suspend fun dariBase64(b64: String, maks: Int = 2000): BufferedImage = withContext(Dispatchers.IO) {
        // substringAfter returns the whole string when "base64," is absent, so both bare base64
        // and data URLs decode. Unlike buka, no EXIF rotation is applied here.
        val bytes = Base64.getDecoder().decode(b64.substringAfter("base64,"))
        val asli = ImageIO.read(java.io.ByteArrayInputStream(bytes)) ?: error("Foto dari HP tidak bisa dibuka")
        val datar = normal(asli)
        val sisi = maxOf(datar.width, datar.height)
        if (sisi > maks) skala(datar, maks.toDouble() / sisi) else datar
    }

    /** Foto dari papan klip; null bila tidak ada gambar atau gagal dibaca. */
    fun dariPapanKlip(): BufferedImage? = try {
        val papan = Toolkit.getDefaultToolkit().systemClipboard
        if (papan.isDataFlavorAvailable(DataFlavor.imageFlavor)) {
            val img = papan.getData(DataFlavor.imageFlavor) as java.awt.Image
            // The clipboard image is repainted into a new TYPE_INT_RGB buffer, so any transparency
            // is dropped and the result already has a type normal accepts.
            BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_RGB)
                .also { it.createGraphics().let { g -> g.drawImage(img, 0, 0, null); g.dispose() } }
        } else null
    } catch (e: Exception) { null }

    /**
     * One OCR fragment, holding its pixel top and bottom edges and its left edge as printed by the
     * script.
     */
    private data class BarisOcr(val teks: String, val atas: Int, val bawah: Int, val kiri: Int)

    /** Teks struk via OCR Windows (skrip ps1). Melempar galat bila gagal atau terlalu lama. */
    private fun ocrWindows(b: BufferedImage): List<BarisOcr> {
        val png = File.createTempFile("struk", ".png")
        try {
            ImageIO.write(b, "png", png)
            val p = ProcessBuilder(
                "powershell.exe", "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass",
                "-File", skrip.absolutePath, png.absolutePath
            ).start()
            // Closing stdin keeps the script from waiting for input. stderr and stdout are each
            // drained on their own thread, so output on either pipe keeps flowing.
            p.outputStream.close()
            var galat = ""
            val pembacaGalat = Thread { galat = p.errorStream.readBytes().toString(Charsets.UTF_8) }
            pembacaGalat.start()
            var keluar = ""
            val pembacaKeluar = Thread { keluar = p.inputStream.readBytes().toString(Charsets.UTF_8) }
            pembacaKeluar.start()
            // The 60-second wait runs while the pipes are read. On timeout the process is
            // destroyed and the error propagates out of bacaTeks.
            if (!p.waitFor(60, TimeUnit.SECONDS)) {
                p.destroy()
                error("Membaca foto terlalu lama")
            }
            pembacaKeluar.join()
            // This waits at most two seconds for the stderr reader. A nonzero exit code turns the
            // first nonblank stderr line into the error text.
            pembacaGalat.join(2000)
            if (p.exitValue() != 0) error(galat.lineSequence().firstOrNull { it.isNotBlank() }?.trim() ?: "OCR Windows gagal")
            // Tiap baris keluaran: atas \t bawah \t kiri \t teks
            return keluar.lineSequence().mapNotNull { raw ->
                val b = raw.trimStart('\uFEFF').split('\t', limit = 4)
                // A byte-order mark is stripped from each line, and the split limit of 4 keeps
                // tabs inside the text. Lines with fewer than four fields are dropped, and
                // non-numeric coordinates become 0.
                if (b.size < 4) null else BarisOcr(b[3].trim(), b[0].toIntOrNull() ?: 0, b[1].toIntOrNull() ?: 0, b[2].toIntOrNull() ?: 0)
            }.filter { it.teks.isNotEmpty() }.toList()
        } finally {
            // The temporary PNG is deleted whether OCR succeeds, fails or times out.
            png.delete()
        }
    }

    /**
     * Foto → teks lewat OCR Windows. Bila lebar foto di bawah 1200, baca juga versi
     * yang diperbesar ke lebar 1600 lalu gabungkan kedua hasilnya.
     */
    suspend fun bacaTeks(bmp: BufferedImage): String = withContext(Dispatchers.IO) {
        // Example: an 800-wide photo is read once as it is and again at scale 2.0, 1600 wide. Both
        // texts are concatenated before rapikan, so a line found in both passes appears twice.
        val asli = susun(ocrWindows(bmp))
        if (bmp.width >= 1200) rapikan(asli) else {
            val besar = susun(ocrWindows(skala(bmp, 1600.0 / bmp.width)))
            rapikan(asli + "\n" + besar)
        }
    }

    /** Urutkan potongan menurut atas lalu kiri, lalu gabungkan per baris. */
    private fun susun(b: List<BarisOcr>): String {
        // Sorting by top first means each group in gabungBaris is seeded by its highest fragment,
        // and groups come out from top to bottom.
        val urut = b.sortedWith(compareBy({ it.atas }, { it.kiri }))
        return gabungBaris(urut.map { Triple(it.teks, it.atas, it.bawah) }, urut.map { it.kiri })
    }

    /**
     * OCR kerap membaca angka sebagai huruf. Token mirip angka yang memuat minimal
     * dua digit dibersihkan: 'O'/'o' di samping digit atau tanda '.', ',', ':' jadi '0',
     * 'I'/'l' di samping digit jadi '1'.
     */
    internal fun rapikan(t: String): String =
        "[0-9OoIl][0-9OoIl.,:]*[0-9OoIl]".toRegex().replace(t) { m ->
            val s = m.value
            // Tokens with fewer than two real digits, such as "lO" or "I1", are returned unchanged
            // so ordinary words stay untouched.
            if (s.count { it.isDigit() } < 2) s
            else {
                var r = s
                // Each pass matches against the string left by the previous pass, so only letters
                // that already touch a digit or separator are converted. Three passes therefore
                // reach three letters deep: "OOO5" becomes "OO05", then "O005", then "0005".
                // Example: "1O.5O" becomes "10.50" in the first pass.
                repeat(3) {
                    r = r.replace("(?<=[0-9.,:])[Oo]|[Oo](?=[0-9.,:])".toRegex(), "0")
                    r = r.replace("(?<=[0-9])[Il]|[Il](?=[0-9])".toRegex(), "1")
                }
                r
            }
        }

    /**
     * baris and kiri are parallel lists in the same order, so index i in one belongs with index i
     * in the other.
     */
    private fun gabungBaris(baris: List<Triple<String, Int, Int>>, kiri: List<Int>): String {
        val hasil = mutableListOf<MutableList<Pair<Int, String>>>()
        val batas = mutableListOf<Pair<Int, Int>>() // atas..bawah tiap kelompok
        baris.forEachIndexed { i, (t, atas, bawah) ->
            val tengah = (atas + bawah) / 2
            // A fragment joins the first group whose stored top..bottom range contains its
            // vertical midpoint. That range comes from the group's first fragment and never grows.
            // Example: for group 100..120, fragment 104..124 has midpoint 114 and joins, while
            // fragment 118..150 has midpoint 134 and starts a new group.
            val idx = batas.indexOfFirst { (a, b) -> tengah in a..b }
            if (idx >= 0) hasil[idx].add(kiri[i] to t)
            else { hasil.add(mutableListOf(kiri[i] to t)); batas.add(atas to bawah) }
        }
        // Each group is ordered left to right and joined with spaces, giving one output line per
        // group.
        return hasil.joinToString("\n") { g -> g.sortedBy { it.first }.joinToString(" ") { it.second } }
    }

    /** Foto ke data URL JPEG, sisi terpanjang paling banyak 900 piksel, kualitas 0,7. */
    fun jpegBase64(bmp: BufferedImage): String {
        val b = keRgb(bmp)
        // Example: a 1800×1200 image gives scale 0.5 and becomes 900×600. A 600×400 image gives
        // 1.5, which is capped at 1.0, so it is kept as it is.
        val sk = minOf(1.0, 900.0 / maxOf(b.width, b.height))
        val kecil = if (sk < 1.0) skala(b, sk) else b
        val out = ByteArrayOutputStream()
        // The first JPEG writer ImageIO offers is used with explicit compression and disposed
        // after the stream closes.
        val penulis = ImageIO.getImageWritersByFormatName("jpeg").next()
        ImageIO.createImageOutputStream(out).use { s ->
            penulis.output = s
            penulis.defaultWriteParam.apply {
                compressionMode = ImageWriteParam.MODE_EXPLICIT
                compressionQuality = 0.7f
            }.let { penulis.write(null, IIOImage(kecil, null, null), it) }
        }
        penulis.dispose()
        return "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(out.toByteArray())
    }

    /** Foto diletakkan di tengah kanvas PNG transparan berukuran uk × uk. */
    fun pngPersegiBase64(bmp: BufferedImage, uk: Int): String {
        val hasil = BufferedImage(uk, uk, BufferedImage.TYPE_INT_ARGB)
        // Taking the smaller ratio fits the whole photo inside the square. Example: with uk 256,
        // an 800×400 photo gives 0.32 and becomes a 256×128 image drawn at (0, 64), with
        // transparent bands above and below.
        val sk = minOf(uk.toDouble() / bmp.width, uk.toDouble() / bmp.height)
        val w = (bmp.width * sk).toInt()
        val h = (bmp.height * sk).toInt()
        hasil.createGraphics().apply {
            setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
            setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            drawImage(bmp, (uk - w) / 2, (uk - h) / 2, w, h, null)
            dispose()
        }
        val out = ByteArrayOutputStream()
        ImageIO.write(hasil, "png", out)
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray())
    }

    /** dHash: 64 bit perbandingan kecerahan piksel bertetangga; bandingkan dengan hamming. */
    fun dHash(bmp: BufferedImage): String {
        // Nine columns give eight left-to-right comparisons per row, and eight rows give 64 bits.
        val k = BufferedImage(9, 8, BufferedImage.TYPE_INT_RGB)
        k.createGraphics().apply {
            setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            drawImage(bmp, 0, 0, 9, 8, null)
            dispose()
        }
        // Brightness applies the 0.299/0.587/0.114 luma weights to the packed red, green and blue
        // channels.
        fun abu(p: Int) = 0.299 * ((p shr 16) and 0xff) + 0.587 * ((p shr 8) and 0xff) + 0.114 * (p and 0xff)
        val sb = StringBuilder()
        // Bits are appended row by row, and a '1' means a pixel is brighter than its right
        // neighbour.
        repeat(8) { y -> repeat(8) { x -> sb.append(if (abu(k.getRGB(x, y)) > abu(k.getRGB(x + 1, y))) '1' else '0') } }
        return sb.toString()
    }

    /**
     * Counts the positions where the two strings differ. Strings of different lengths return
     * Int.MAX_VALUE, so they never count as close.
     */
    fun hamming(a: String, b: String): Int {
        if (a.length != b.length) return Int.MAX_VALUE
        var n = 0
        for (i in a.indices) if (a[i] != b[i]) n++
        return n
    }

    /** Dari bytes; null bila tidak bisa dibaca sebagai gambar. */
    fun dariBytes(b: ByteArray): BufferedImage? = try {
        // Unlike buka, this applies no EXIF rotation and no size limit. Undecodable bytes and
        // decoding errors both return null.
        ImageIO.read(java.io.ByteArrayInputStream(b))?.let { normal(it) }
    } catch (e: Exception) { null }

    /** Tipe warna yang tepat: transparansi dipertahankan, RGB lain-lain. */
    private fun jenis(b: BufferedImage) =
        if (b.colorModel.hasAlpha()) BufferedImage.TYPE_INT_ARGB else BufferedImage.TYPE_INT_RGB

    /** Ke tipe RGB/ARGB int, transparansi dipertahankan. */
    private fun normal(b: BufferedImage): BufferedImage {
        // Images already of int RGB or ARGB type are returned as the same instance, not a copy.
        // Any other type is redrawn into the type jenis picks.
        if (b.type == BufferedImage.TYPE_INT_RGB || b.type == BufferedImage.TYPE_INT_ARGB) return b
        val r = BufferedImage(b.width, b.height, jenis(b))
        val g = r.createGraphics()
        g.drawImage(b, 0, 0, null)
        g.dispose()
        return r
    }

    /** Ke RGB berlatar putih (buang transparansi) untuk yang butuh foto polos (JPEG). */
    private fun keRgb(b: BufferedImage): BufferedImage {
        if (b.type == BufferedImage.TYPE_INT_RGB) return b
        val r = BufferedImage(b.width, b.height, BufferedImage.TYPE_INT_RGB)
        val g = r.createGraphics()
        g.color = Color.WHITE
        g.fillRect(0, 0, b.width, b.height)
        g.drawImage(b, 0, 0, null)
        g.dispose()
        return r
    }

    private fun skala(b: BufferedImage, s: Double): BufferedImage {
        // Each side is kept at least one pixel, so even a tiny scale factor yields a 1×1 image.
        val w = max(1, (b.width * s).toInt()); val h = max(1, (b.height * s).toInt())
        val r = BufferedImage(w, h, jenis(b))
        val g = r.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
        g.drawImage(b, 0, 0, w, h, null)
        g.dispose()
        return r
    }

    private fun putar(b: BufferedImage, derajat: Int): BufferedImage {
        // Rotations of 90 and 270 degrees swap width and height, while 180 keeps them.
        val tukar = derajat == 90 || derajat == 270
        val r = BufferedImage(if (tukar) b.height else b.width, if (tukar) b.width else b.height, jenis(b))
        val t = AffineTransform()
        // The steps run in reverse order: the source centre moves to the origin, the image
        // rotates, then it moves to the target centre. Example: a 400×300 source at 90 degrees
        // fills a 300×400 target after shifts of (-200, -150) and then (150, 200).
        t.translate(r.width / 2.0, r.height / 2.0)
        t.rotate(Math.toRadians(derajat.toDouble()))
        t.translate(-b.width / 2.0, -b.height / 2.0)
        val g = r.createGraphics()
        g.drawImage(b, t, null)
        g.dispose()
        return r
    }

    /** Baca orientasi dari EXIF JPEG (1/3/6/8). */
    private fun orientasiExif(f: File): Int = f.inputStream().buffered().use { ins ->
        val d = java.io.DataInputStream(ins)
        // Segments are walked from the start of the file. A scan-start or end-of-image marker ends
        // the search with 1, because metadata segments come before them.
        if (d.readUnsignedShort() != 0xFFD8) return 1 // bukan JPEG
        while (true) {
            val penanda = d.readUnsignedShort()
            if (penanda == 0xFFDA || penanda == 0xFFD9) return 1
            // The stored segment length counts its own two bytes, so 2 is subtracted to get the
            // payload that is read or skipped.
            val panjang = d.readUnsignedShort() - 2
            if (penanda == 0xFFE1) { // APP1: EXIF
                val isi = ByteArray(panjang); d.readFully(isi)
                if (panjang < 14 || String(isi, 0, 4, Charsets.US_ASCII) != "Exif") return 1
                // The TIFF header begins after "Exif" and two zero bytes. Its first byte selects
                // little-endian ('II') or big-endian reading for b16 and b32, and all offsets are
                // relative to o.
                val o = 6 // posisi TIFF setelah "Exif\u0000\u0000"
                val intel = isi[o].toInt() == 0x49 // 'II' little-endian
                fun b16(i: Int) = if (intel) (isi[o + i].toInt() and 0xff) or ((isi[o + i + 1].toInt() and 0xff) shl 8)
                                  else ((isi[o + i].toInt() and 0xff) shl 8) or (isi[o + i + 1].toInt() and 0xff)
                fun b32(i: Int) = if (intel) b16(i) or (b16(i + 2) shl 16) else (b16(i) shl 16) or b16(i + 2)
                // The 32-bit value at header offset 4 is the offset of the first IFD, which begins
                // with a 16-bit entry count.
                val ifd = b32(4); val n = b16(ifd)
                for (k in 0 until n) {
                    // Each IFD entry is 12 bytes: tag, type and count, then a value field whose
                    // first two bytes hold the orientation. The loop stops when an entry would run
                    // past the segment.
                    val e = ifd + 2 + k * 12
                    if (o + e + 10 > isi.size) break
                    if (b16(e) == 0x0112) return b16(e + 8) // tag orientasi
                }
                // An EXIF block without the orientation tag yields 1, the same as no rotation.
                return 1
            } else d.skipBytes(panjang)
        }
        @Suppress("UNREACHABLE_CODE") 1
    }
}
