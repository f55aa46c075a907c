package com.priverex.cekstruk.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.awt.Desktop
import java.awt.EventQueue
import java.awt.FileDialog
import java.io.FilenameFilter
import java.awt.Frame
import java.awt.image.BufferedImage
import java.io.File
import java.net.URI
import java.util.Base64
import javax.imageio.ImageIO

// Pengganti urusan-Android untuk versi komputer.

// Jendela utama komputer; dipakai kotak dialog agar muncul di atasnya.
var jendelaUtama: ComposeWindow? = null

// Pengganti LocalContext Android.
val LocalContext: ProvidableCompositionLocal<Context> = staticCompositionLocalOf { Context.aplikasi }

/**
 * Errors from both attempts are swallowed, so a malformed URL or a missing browser simply does
 * nothing.
 */
fun bukaTautan(url: String) {
    // Coba jalur desktop dulu, lalu cadangan untuk Windows.
    try {
        // A malformed string makes URI() throw, which also falls through to the rundll32 fallback.
        Desktop.getDesktop().browse(URI(url))
    } catch (_: Exception) {
        try {
            Runtime.getRuntime().exec(arrayOf("rundll32", "url.dll,FileProtocolHandler", url))
        } catch (_: Exception) {}
    }
}

// Bawa jendela ke depan; pulihkan dulu kalau sedang diperkecil.
fun bawaJendelaKeDepan() {
    // Quietly returns if no main window has been registered yet.
    val w = jendelaUtama ?: return
    // Window state is changed on the AWT event thread, so callers on any thread can use this, such
    // as the socket listener in SatuJendela.
    EventQueue.invokeLater {
        try {
            if (w.extendedState and Frame.ICONIFIED != 0)
                // Clears only the ICONIFIED bit and keeps the others. For example, 7 (ICONIFIED 1
                // plus MAXIMIZED_BOTH 6) becomes 6, so the window comes back maximized.
                w.extendedState = w.extendedState and Frame.ICONIFIED.inv()
            // Briefly setting always-on-top pushes the window above windows of other applications.
            w.isAlwaysOnTop = true
            w.toFront(); w.requestFocus()
            // lepas segera supaya tidak tetap di atas jendela lain
            w.isAlwaysOnTop = false
        } catch (_: Exception) {}
    }
}

/**
 * Matched against lowercased file names, so every entry must be lower-case.
 */
private val AKHIRAN_GAMBAR =
    listOf(".jpg", ".jpeg", ".png", ".bmp", ".gif", ".webp", ".heic", ".jfif")

// Kotak pilih-berkas milik sistem (FileDialog), mirip pemilih foto di HP.
private fun dialog(
    judul: String,
    mode: Int,
    nama: String? = null,
    saring: ((String) -> Boolean)? = null,
): File? {
    // With a null jendelaUtama the dialog has no owner window.
    val d = FileDialog(jendelaUtama, judul, mode)
    nama?.let { d.file = it }
    // Names are lowercased before the test, so "FOTO.JPG" passes the ".jpg" check.
    saring?.let { ok -> d.filenameFilter = FilenameFilter { _, n -> ok(n.lowercase()) } }
    d.isVisible = true // memblokir sampai pilih/batal
    // d.file stays null when the user cancels.
    val berkas = d.file ?: return null
    return File(d.directory, berkas)
}

// Pengganti ambil foto dari galeri Android.
fun pilihGambar(judul: String = "Pilih foto"): File? =
    dialog(judul, FileDialog.LOAD, "*.jpg;*.jpeg;*.png;*.bmp;*.webp") { n ->
        AKHIRAN_GAMBAR.any { n.endsWith(it) }
    }

// Kotak simpan berkas dengan nama awal `nama`.
fun pilihTempatSimpan(nama: String): File? = dialog("Simpan", FileDialog.SAVE, nama)

@Composable
fun <I, O> rememberLauncherForActivityResult(
    k: Kontrak<I, O>,
    selesai: (O) -> Unit,
): Peluncur<I, O> {
    // The launcher always calls the newest selesai, so it does not have to be rebuilt when the
    // lambda changes.
    val terbaru = rememberUpdatedState(selesai)
    // Keyed on the contract's class, not the instance: a new instance of the same class keeps the
    // old Peluncur.
    return remember(k::class) { Peluncur(k) { terbaru.value(it) } }
}

// Pengganti BackHandler Android: aksi "kembali" didaftarkan ke tumpukan Kembali.
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val terbaru = rememberUpdatedState(onBack)
    // The effect restarts whenever enabled changes, which unregisters the previous callback first.
    DisposableEffect(enabled) {
        // A fresh lambda per effect lets remove() drop exactly this registration. When disabled,
        // nothing was added, so the removal finds nothing.
        val f: () -> Unit = { terbaru.value() }
        if (enabled) Kembali.tumpukan.add(f)
        onDispose { Kembali.tumpukan.remove(f) }
    }
}

// Ikon aplikasi, disimpan sebagai base64 di sumber jar. Cari berkas milik
// varian dulu, lalu berkas tanpa-kode.
val gambarIkon: BufferedImage by lazy {
    val kode = com.priverex.cekstruk.data.Varian.kode
    // The variant-specific resource is tried first, then the generic one.
    val b64 = (Context::class.java.getResourceAsStream("/ikon-$kode.png.b64")
        ?: Context::class.java.getResourceAsStream("/ikon.png.b64"))!!
        .use { it.readBytes().toString(Charsets.UTF_8) }
    // The MIME decoder accepts line breaks inside the base64 text.
    ImageIO.read(java.io.ByteArrayInputStream(Base64.getMimeDecoder().decode(b64)))
}
fun BufferedImage.asImageBitmap(): ImageBitmap = toComposeImageBitmap()
@Composable
fun painterResource(id: Int): Painter = remember {
    BitmapPainter(gambarIkon.toComposeImageBitmap())
}
