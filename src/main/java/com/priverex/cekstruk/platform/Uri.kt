/*
 * Keeps the URI string exactly as given. Only file: URIs yield a File, and encode and decode use
 * UTF-8 percent coding.
 */
package com.priverex.cekstruk.platform

import java.io.File
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder

/** Pengganti android.net.Uri untuk desktop. */
class Uri private constructor(private val s: String) {

    /**
     * Any other scheme gives null. A malformed file URI makes URI or File throw.
     */
    val berkas: File? get() = if (s.startsWith("file:")) File(URI(s)) else null

    override fun toString(): String = s

    companion object {
        fun parse(s: String) = Uri(s)
        fun fromFile(f: File) = Uri(f.toURI().toString())
        /** Pengkodean persen UTF-8, spasi jadi %20. */
        fun encode(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
        fun decode(s: String): String = URLDecoder.decode(s, "UTF-8")
    }
}
