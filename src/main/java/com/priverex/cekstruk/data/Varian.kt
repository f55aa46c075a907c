/*
 * Derives every variant-dependent switch from the one build-time code in BuildConfig.PRODUK:
 * feature flags, display names and slogans, download and file prefixes, the storage folder, a URL
 * parameter and which menus exist. Every property other than kode is a getter that is recomputed
 * from kode on each read, so they always agree with each other. Any code other than "link" or
 * "pos" gets the default name, slogan and file prefix.
 */
package com.priverex.cekstruk.data

import com.priverex.cekstruk.BuildConfig

/**
 * Penanda varian produk, diambil dari `BuildConfig.PRODUK`.
 */
object Varian {
    /**
     * This is read once, when the object is first used. The flags below compare against it
     * exactly, including case.
     */
    val kode: String = BuildConfig.PRODUK

    /**
     * For the three known codes exactly one of these flags is true. An unrecognised code leaves
     * all three false, which still enables both agent and shop features and gives it a "<kode>-"
     * download prefix.
     */
    val lengkap get() = kode == "lengkap"
    val link get() = kode == "link"
    val pos get() = kode == "pos"

    /** Whether this variant has the agent (agen) features; the POS variant has none. */
    val adaAgen get() = !pos

    /** Whether the shop (Toko) features exist; the Link variant has none. */
    val adaToko get() = !link

    /**
     * "lengkap" and any unknown code share the default name.
     */
    val nama get() = when (kode) {
        "link" -> "CekStruk Link"
        "pos" -> "CekStruk POS"
        else -> "Cek Struk"
    }

    /** Slogan line shown for each variant. */
    val slogan get() = when (kode) {
        "link" -> "TRANSAKSI  •  SALDO  •  KASBON"
        "pos" -> "KASIR  •  STOK  •  LAPORAN"
        else -> "KASIR  •  TRANSAKSI  •  STOK"
    }

    // Awalan nama unduhan: 'lengkap' tanpa awalan, varian lain memakai "<kode>-".
    val awalanUnduh get() = if (lengkap) "" else "$kode-"

    // Awalan nama berkas: bawaan 'CekStruk'; 'link' → 'CekStrukLink'; 'pos' → 'CekStrukPOS'.
    val awalanBerkas get() = when (kode) {
        "link" -> "CekStrukLink"
        "pos" -> "CekStrukPOS"
        else -> "CekStruk"
    }

    // Nama folder berkas dan cache, sama dengan awalan berkas.
    val folder get() = awalanBerkas

    // Parameter tambahan penanda varian; 'lengkap' tanpa penanda.
    val paramGoogle get() = if (lengkap) "" else "&p=$kode"

    /**
     * Apakah menu [kodeMenu] tersedia di varian ini. Menu khusus agen
     * bergantung pada [adaAgen], menu khusus toko pada [adaToko], sisanya selalu ada.
     */
    fun punya(kodeMenu: String): Boolean = when (kodeMenu) {
        "catat", "data", "kasbon", "nasabah" -> adaAgen
        "kasir", "riwayatjual", "produk", "cekharga", "pembelian",
        "pesanan", "pelanggan", "supplier", "kategori", "konsinyasi" -> adaToko
        else -> true
    }
}
