/*
 * jalankan turns an input directly into a result, which Peluncur then delivers.
 */
package com.priverex.cekstruk.platform

/** Shim ActivityResultContract: di desktop logika aslinya langsung dipanggil lewat Peluncur. */
abstract class Kontrak<I, O> {
    abstract fun jalankan(masukan: I): O
}
