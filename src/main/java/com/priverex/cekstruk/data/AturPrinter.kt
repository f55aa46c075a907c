/*
 * Exposes a SharedPreferences store named "printer" as typed properties. Each getter reads its key
 * on every access and falls back to a default: empty text, width 32, footer "Terima kasih",
 * laciOtomatis true, other flags false and pin 0. Each setter writes its one key through
 * edit().apply(). Nothing is cached in this object, so separate instances built from the same
 * context see the same values.
 */
package com.priverex.cekstruk.data

import com.priverex.cekstruk.platform.Context
import com.priverex.cekstruk.platform.SharedPreferences

/**
 * Pengaturan printer. Disimpan di preferensi lokal.
 */
class AturPrinter(context: Context) {
    /**
     * MODE_PRIVATE is passed with the store name, and every property below reads and writes this
     * one store.
     */
    private val sp: SharedPreferences = context.getSharedPreferences("printer", Context.MODE_PRIVATE)

    /** Alamat printer. Kosong = belum diatur. */
    var alamat: String
        get() = sp.getString("alamat", "") ?: ""
        set(v) = sp.edit().putString("alamat", v).apply()

    /** Nama printer. */
    var nama: String
        get() = sp.getString("nama", "") ?: ""
        set(v) = sp.edit().putString("nama", v).apply()

    /** Lebar karakter per baris, bawaan 32. */
    var lebar: Int
        get() = sp.getInt("lebar", 32)
        set(v) = sp.edit().putInt("lebar", v).apply()

    /** Teks tambahan atas-bawah struk. */
    var atas: String
        get() = sp.getString("atas", "") ?: ""
        set(v) = sp.edit().putString("atas", v).apply()
    /**
     * This is the only text setting with a non-empty default, "Terima kasih", which is used when
     * no value is stored; a null result becomes an empty string.
     */
    var bawah: String
        get() = sp.getString("bawah", "Terima kasih") ?: ""
        set(v) = sp.edit().putString("bawah", v).apply()

    /** Otomatis cetak saat transaksi dicatat. */
    var otomatis: Boolean
        get() = sp.getBoolean("otomatis", false)
        set(v) = sp.edit().putBoolean("otomatis", v).apply()

    /** Otomatis cetak saat penjualan dicatat. */
    var otomatisJual: Boolean
        get() = sp.getBoolean("otomatisJual", false)
        set(v) = sp.edit().putBoolean("otomatisJual", v).apply()

    /** Buka laci uang lewat printer. */
    var laci: Boolean
        get() = sp.getBoolean("laci", false)
        set(v) = sp.edit().putBoolean("laci", v).apply()

    /** Buka laci otomatis. */
    var laciOtomatis: Boolean
        get() = sp.getBoolean("laciOtomatis", true)
        set(v) = sp.edit().putBoolean("laciOtomatis", v).apply()

    /** Pilihan pin laci. */
    var laciPin: Int
        get() = sp.getInt("laciPin", 0)
        set(v) = sp.edit().putInt("laciPin", v).apply()
}
