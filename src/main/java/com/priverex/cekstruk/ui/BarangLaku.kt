/*
 * One sold item: name, unit, quantity as a Double and value as a Long.
 */
package com.priverex.cekstruk.ui

class BarangLaku(val nama: String, val satuan: String, val qty: Double, val nilai: Long)
