/*
 * Opens streams directly on the file behind a Uri. A Uri with no file yields null.
 */
package com.priverex.cekstruk.platform

import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

class ContentResolver {
    fun openInputStream(u: Uri): InputStream? = u.berkas?.let { FileInputStream(it) }

    fun openOutputStream(u: Uri): OutputStream? = u.berkas?.let { FileOutputStream(it) }
}
