/*
 * Returns a save function that holds the bytes, opens a create-document picker with a suggested
 * name, then writes the held bytes to the chosen location and toasts the outcome.
 */
package com.priverex.cekstruk.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.priverex.cekstruk.platform.ActivityResultContracts
import com.priverex.cekstruk.platform.Toast
import com.priverex.cekstruk.platform.LocalContext
import com.priverex.cekstruk.platform.rememberLauncherForActivityResult

/** Peluncur penyimpan berkas ke lokasi yang dipilih pengguna. */
@Composable
fun rememberSimpanBerkas(mime: String, pesanBerhasil: String? = "File tersimpan"): (nama: String, isi: ByteArray) -> Unit {
    val ctx = LocalContext.current
    // Data ditunda: peluncur dapat suapin satu args doang (kontrak cm bawa
    // nama saran), jadi isi berkas ditahan dulu sampai lokasi dipilih.
    val tunda = remember { arrayOf<ByteArray?>(null) }
    val peluncur = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument(mime)
    ) { uri ->
        val isi = tunda[0]
        // Cleared before writing so later results never reuse old bytes.
        tunda[0] = null
        // A null uri, such as when the picker is cancelled, skips writing without any toast.
        if (uri != null && isi != null) {
            try {
                // A null stream turns into an error, so the catch below reports it.
                ctx.contentResolver.openOutputStream(uri)?.use { it.write(isi) }
                    ?: error("tempat penyimpanan tidak bisa dibuka")
                if (pesanBerhasil != null) Toast.makeText(ctx, pesanBerhasil, Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(ctx, "Gagal menyimpan: ${e.message ?: ""}", Toast.LENGTH_LONG).show()
            }
        }
    }
    return { nama, isi ->
        tunda[0] = isi
        // The bytes are stored before launch because the result callback reads them from tunda.
        peluncur.launch(nama)
    }
}
