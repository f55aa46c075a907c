/*
 * Turns a receipt image from the clipboard, the camera or a picked file into a call to
 * prosesGambar, which gets the shared form states and a lambda yielding the image. The camera path
 * is split in two. bukaKamera stores a cache-file uri in uriKamera before launching, and
 * hasilKamera reads that state when the Boolean result arrives. A cancelled pick, a failed shot or
 * an empty clipboard stops before prosesGambar, so the form states stay unchanged apart from the
 * clipboard message.
 */
package com.priverex.cekstruk.ui

import androidx.compose.runtime.MutableState
import com.priverex.cekstruk.data.Saldo
import com.priverex.cekstruk.ocr.Gambar
import com.priverex.cekstruk.platform.Context
import com.priverex.cekstruk.platform.FileProvider
import com.priverex.cekstruk.platform.Peluncur
import com.priverex.cekstruk.platform.Uri
import java.awt.image.BufferedImage
import java.io.File
import kotlinx.coroutines.CoroutineScope

private fun prosesFoto(
    ctx: Context, cakupan: CoroutineScope, membaca: MutableState<Boolean>,
    pesanOcr: MutableState<String>, hasil: MutableState<HasilCek?>, foto: MutableState<BufferedImage?>,
    ref: MutableState<String>, tgl: MutableState<String>, jam: MutableState<String>,
    nominal: MutableState<String>, biaya: MutableState<String>, biayaOto: MutableState<Boolean>,
    ket: MutableState<String>, saldo: Saldo?, jenis: MutableState<String>, uri: Uri
) {
    // The image is passed as a lambda, so opening the uri through Gambar.buka is left to
    // prosesGambar rather than done here.
    prosesGambar(cakupan, membaca, pesanOcr, hasil, foto, ref, tgl, jam, nominal, biaya, biayaOto, ket, saldo, jenis) { Gambar.buka(ctx, uri) }
}

/** Ambil gambar dari clipboard lalu proses; kalau tidak ada gambar, tampilkan pesan. */
fun tempelFoto(
    pesanOcr: MutableState<String>,
    cakupan: CoroutineScope, membaca: MutableState<Boolean>,
    hasil: MutableState<HasilCek?>, foto: MutableState<BufferedImage?>,
    ref: MutableState<String>, tgl: MutableState<String>, jam: MutableState<String>,
    nominal: MutableState<String>, biaya: MutableState<String>, biayaOto: MutableState<Boolean>,
    ket: MutableState<String>, saldo: Saldo?, jenis: MutableState<String>
) {
    // The clipboard is read here, before prosesGambar, so a missing image can be reported without
    // starting processing.
    val g = Gambar.dariPapanKlip()
    if (g == null) {
        pesanOcr.value = "Tidak ada gambar yang disalin. Salin (Ctrl+C) gambar struknya dulu, lalu tekan Tempel."
        return
    }
    // The lambda only returns the image already read, unlike prosesFoto, where the lambda does the
    // loading.
    prosesGambar(cakupan, membaca, pesanOcr, hasil, foto, ref, tgl, jam, nominal, biaya, biayaOto, ket, saldo, jenis) { g }
}

/** Hasil kamera: kalau foto berhasil diambil, proses gambar di uri yang disiapkan sebelumnya. */
private fun hasilKamera(
    uriKamera: MutableState<Uri?>, ctx: Context, cakupan: CoroutineScope, membaca: MutableState<Boolean>,
    pesanOcr: MutableState<String>, hasil: MutableState<HasilCek?>, foto: MutableState<BufferedImage?>,
    ref: MutableState<String>, tgl: MutableState<String>, jam: MutableState<String>,
    nominal: MutableState<String>, biaya: MutableState<String>, biayaOto: MutableState<Boolean>,
    ket: MutableState<String>, saldo: Saldo?, jenis: MutableState<String>, ok: Boolean
) {
    if (ok) {
        // The uri comes from bukaKamera; if it is null, a successful result is still ignored.
        uriKamera.value?.let {
            prosesFoto(ctx, cakupan, membaca, pesanOcr, hasil, foto, ref, tgl, jam, nominal, biaya, biayaOto, ket, saldo, jenis, it)
        }
    }
}

/** Hasil pemilih gambar: proses gambar yang dipilih, abaikan kalau dibatalkan. */
private fun hasilGaleri(
    ctx: Context, cakupan: CoroutineScope, membaca: MutableState<Boolean>,
    pesanOcr: MutableState<String>, hasil: MutableState<HasilCek?>, foto: MutableState<BufferedImage?>,
    ref: MutableState<String>, tgl: MutableState<String>, jam: MutableState<String>,
    nominal: MutableState<String>, biaya: MutableState<String>, biayaOto: MutableState<Boolean>,
    ket: MutableState<String>, saldo: Saldo?, jenis: MutableState<String>, uri: Uri?
) {
    // A null uri means the picker was cancelled, so nothing is processed.
    uri?.let {
        prosesFoto(ctx, cakupan, membaca, pesanOcr, hasil, foto, ref, tgl, jam, nominal, biaya, biayaOto, ket, saldo, jenis, it)
    }
}

/** Siapkan file foto di cache, simpan uri-nya, lalu buka kamera untuk mengisinya. */
private fun bukaKamera(ctx: Context, kamera: Peluncur<Uri, Boolean>, uriKamera: MutableState<Uri?>) {
    val dir = File(ctx.cacheDir, "foto").apply { mkdirs() }
    // The millisecond timestamp gives each shot its own name, so a new photo normally does not
    // reuse an earlier file.
    val f = File(dir, "struk-" + System.currentTimeMillis() + ".jpg")
    val u = FileProvider.getUriForFile(ctx, ctx.packageName + ".foto", f)
    // The uri is stored before launching because the camera result carries only a Boolean, and
    // hasilKamera needs this state to find the photo.
    uriKamera.value = u
    kamera.launch(u)
}
