/*
 * Turns the file straight into a file URI; the context and authority are ignored.
 */
package com.priverex.cekstruk.platform

import java.io.File

/** Pengganti FileProvider Android: di desktop langsung URI file. */
object FileProvider {
    fun getUriForFile(ctx: Context, wewenang: String, f: File): Uri = Uri.fromFile(f)
}
