/*
 * Process-wide mutable preview flags; the defaults mean preview is off.
 */
package com.priverex.cekstruk.platform

// Status mode pratinjau: aktif atau tidak, halaman yang dibuka, dan apakah
// menu sedang terbuka.
object Pratinjau {
    var aktif = false
    var halaman: String? = null
    var menuTerbuka = false
}
