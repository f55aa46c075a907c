/*
 * Models an Intent on desktop as an action, an optional URI, a string-only extras map and a type.
 * The setters return the same instance so they can be chained, and createChooser hands back the
 * intent unchanged.
 */
package com.priverex.cekstruk.platform

/**
 * Shim Android Intent untuk desktop.
 */
class Intent(
    val action: String = "",
    val data: Uri? = null,
) {
    val extras = mutableMapOf<String, String>()
    var type: String? = null

    fun putExtra(k: String, v: String): Intent { extras[k] = v; return this }
    fun setType(t: String): Intent { type = t; return this }

    companion object {
        const val ACTION_VIEW = "view"
        const val ACTION_SEND = "send"
        const val EXTRA_TEXT = "text"

        fun createChooser(i: Intent, judul: String): Intent = i
    }
}
