/*
 * Implements the activity-result contracts as direct blocking calls. Each jalankan either runs a
 * chooser and wraps the chosen File in a Uri, or returns at once.
 */
package com.priverex.cekstruk.platform

object ActivityResultContracts {
    class GetContent : Kontrak<String, Uri?>() {
        override fun jalankan(masukan: String): Uri? = pilihGambar()?.let { Uri.fromFile(it) }
    }

    class TakePicture : Kontrak<Uri, Boolean>() {
        override fun jalankan(masukan: Uri): Boolean {
            // This returns false without copying if nothing is picked or the target Uri has no
            // file behind it. Otherwise the picked image overwrites the target.
            val berkas = pilihGambar("Pilih foto struk") ?: return false
            val tujuan = masukan.berkas ?: return false
            berkas.copyTo(tujuan, overwrite = true)
            return true
        }
    }

    class CreateDocument(@Suppress("UNUSED_PARAMETER") mime: String) : Kontrak<String, Uri?>() {
        override fun jalankan(masukan: String): Uri? = pilihTempatSimpan(masukan)?.let { Uri.fromFile(it) }
    }

    class RequestPermission : Kontrak<String, Boolean>() {
        /**
         * Always grants the permission.
         */
        override fun jalankan(masukan: String): Boolean = true
    }
}
