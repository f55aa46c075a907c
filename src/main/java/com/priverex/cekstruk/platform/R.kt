/*
 * Supplies the single resource id that Android-style call sites reference.
 */
package com.priverex.cekstruk.platform

// Pengganti sumber-daya Android. Nilainya hanya penanda; gambar ikon dibaca
// lewat painterResource.
object R {
    object mipmap {
        const val ic_launcher = 1
    }
}
