/*
 * Entry point and window setup for the desktop app. Command-line flags pick an OCR test, a printer
 * listing or a preview mode before the Compose window opens. The OCR test and printer listing exit
 * early. Preview mode instead fills Pratinjau and Api with sample data and then launches normally.
 * Once the window is running, a window-wide key dispatcher feeds keystrokes to ScannerAlat, and
 * PesanBawah shows PesanSingkat's short messages.
 */
package com.priverex.cekstruk

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState

import com.priverex.cekstruk.data.Api
import com.priverex.cekstruk.data.Printer
import com.priverex.cekstruk.ocr.Gambar
import com.priverex.cekstruk.ocr.StrukParser
import com.priverex.cekstruk.platform.Context
import com.priverex.cekstruk.platform.DataContoh
import com.priverex.cekstruk.platform.PesanSingkat
import com.priverex.cekstruk.platform.Pratinjau
import com.priverex.cekstruk.platform.SatuJendela
import com.priverex.cekstruk.platform.Uri
import com.priverex.cekstruk.platform.jendelaUtama
import com.priverex.cekstruk.platform.Kembali
import com.priverex.cekstruk.platform.R
import com.priverex.cekstruk.platform.painterResource
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.priverex.cekstruk.ui.ScannerAlat

import java.awt.KeyboardFocusManager
import java.awt.event.KeyEvent
import java.io.File

import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) {
    // Mode pengujian OCR: `--uji-ocr <berkas>` mencetak hasil pembaca struk
    if (args.size >= 2 && args[0] == "--uji-ocr") {
        // runBlocking lets the suspending image and OCR calls run from plain main before it
        // returns.
        runBlocking {
            // The file path from the second argument is wrapped as a file Uri. The raw text is
            // printed above the separator and the parsed fields below it.
            val gbr = Gambar.buka(Context.aplikasi, Uri.fromFile(File(args[1])))
            val teks = Gambar.bacaTeks(gbr)
            val hasil = StrukParser.baca(teks)
            println(teks)
            println("---")
            println("ref=${hasil.ref} tanggal=${hasil.tanggal} jam=${hasil.jam} nominal=${hasil.nominal} admin=${hasil.biayaAdmin} nama=${hasil.nama}")
        }
        return
    }

    // Prints each installed printer as a name and code pair, then exits without opening a window.
    if (args.isNotEmpty() && args[0] == "--uji-printer") {
        Printer.daftarTerpasang(Context.aplikasi).forEach { (nama, kode) ->
            println("$nama  ->  $kode")
        }
        return
    }

    // Pratinjau: `--pratinjau [halaman] [menu]` membuka halaman itu dengan data contoh.
    if (args.isNotEmpty() && args[0] == "--pratinjau") {
        Pratinjau.aktif = true
        // "beranda" maps to an empty page name. With no second argument, halaman stays null.
        Pratinjau.halaman = args.getOrNull(1)?.let { if (it == "beranda") "" else it }
        Pratinjau.menuTerbuka = args.getOrNull(2) == "menu"
        // There is no return here, so preview mode falls through and always launches the app,
        // skipping SatuJendela.ambil.
        Api.contoh = DataContoh::jawab
    }

    // Di luar mode pratinjau, aplikasi hanya dijalankan bila SatuJendela.ambil() berhasil.
    if (Pratinjau.aktif || SatuJendela.ambil()) jalankanAplikasi()
}

/**
 * Tangkap alat pemindai USB di level jendela. Setiap huruf diteruskan ke ScannerAlat
 * tanpa ditahan; Enter yang dikenali ScannerAlat sebagai akhir pindaian ditelan
 * bersama event ketik dan lepas tombolnya.
 */
private fun pasangScannerAlat() {
    // Shared across dispatcher calls. It is set when a scanner Enter press is consumed, so that
    // the matching typed newline and key release are consumed as well.
    var telanEnter = false
    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher { ev ->
        when (ev.id) {
            KeyEvent.KEY_TYPED -> {
                val ch = ev.keyChar
                // A true result consumes the event. Newline characters are swallowed only while
                // telanEnter is set.
                if (ch == '\n' || ch == '\r') telanEnter else {
                    // Characters are forwarded with their event time whatever component has focus.
                    // Returning false still delivers them to that component.
                    if (ch != KeyEvent.CHAR_UNDEFINED && !ev.isControlDown && !ev.isAltDown) {
                        ScannerAlat.huruf(ch, ev.`when`)
                    }
                    false
                }
            }
            KeyEvent.KEY_PRESSED -> {
                // Enter is consumed only when ScannerAlat.enter, given the event time, returns true.
                if (ev.keyCode == KeyEvent.VK_ENTER && ScannerAlat.enter(ev.`when`)) { telanEnter = true; true } else false
            }
            KeyEvent.KEY_RELEASED -> {
                // Clearing the flag on release lets the next ordinary Enter through untouched.
                if (ev.keyCode == KeyEvent.VK_ENTER && telanEnter) { telanEnter = false; true } else false
            }
            else -> false
        }
    }
}

/** Menjalankan aplikasi Compose Desktop. */
private fun jalankanAplikasi() = application {
    // The Unit key runs this once for the application's composition, so only one dispatcher is
    // added.
    LaunchedEffect(Unit) { pasangScannerAlat() }

    val tampil = remember { mutableStateOf(true) }
    // A close request flips tampil, which removes the Window; with no window left the application
    // ends.
    if (tampil.value) Window(
        onCloseRequest = { tampil.value = false },
        title = "CekStruk",
        state = rememberWindowState(width = 1200.dp, height = 780.dp),
        icon = painterResource(R.mipmap.ic_launcher),
        // Esc runs the newest "kembali" action that a page registered with BackHandler.
        onKeyEvent = { it.key == Key.Escape && it.type == KeyEventType.KeyDown && Kembali.jalankan() },
    ) {
        val jendela = window
        LaunchedEffect(Unit) {
            // The window is captured before the effect so that SatuJendela's callback can bring
            // this same window to the front.
            jendelaUtama = jendela
            SatuJendela.jalankan { jendela.toFront() }
        }
        Box(Modifier.fillMaxSize()) {
            App()
            PesanBawah(Modifier.align(Alignment.BottomCenter))
        }
    }
}

@Composable
private fun PesanBawah(modifier: Modifier) {
    var tampil by remember { mutableStateOf(false) }
    // Keyed on nomor, so each new number restarts the effect. This cancels a pending hide, and the
    // latest message then gets its full display time.
    LaunchedEffect(PesanSingkat.nomor) {
        // Nomor 0 shows nothing, for example at first composition.
        if (PesanSingkat.nomor == 0) return@LaunchedEffect
        tampil = true
        // Pesan bertanda `lama` tampil 4 detik, lainnya 2,2 detik.
        kotlinx.coroutines.delay(if (PesanSingkat.lama) 4000 else 2200)
        tampil = false
    }
    AnimatedVisibility(
        visible = tampil,
        modifier = modifier.padding(bottom = 90.dp),
        enter = fadeIn(),
        exit = fadeOut(),
    ) {
        // A dark palette colour at 82% opacity keeps the white text readable over the content.
        Surface(shape = RoundedCornerShape(24.dp), color = palet("hitam").copy(alpha = .82f)) {
            Text(
                PesanSingkat.teks,
                color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 11.dp),
            )
        }
    }
}
