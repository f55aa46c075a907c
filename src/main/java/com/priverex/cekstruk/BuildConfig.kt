/*
 * Reads the app's settings once from a bundled properties resource and falls back to built-in
 * defaults when the resource or a key is missing. A valid local test server from the environment
 * overrides the configured server.
 */
package com.priverex.cekstruk

import java.util.Properties

/**
 * Konfigurasi dari resource `/cekstruk-info.properties`.
 */
object BuildConfig {
    private val info = Properties().apply {
        // A missing resource yields null, so load is skipped and every getProperty below returns
        // its default.
        BuildConfig::class.java.getResourceAsStream("/cekstruk-info.properties")?.use(::load)
    }

    // Server uji lokal lewat variabel lingkungan CEKSTRUK_SERVER.
    // Hanya localhost/127.0.0.1 yang diizinkan.
    private val serverUji = System.getenv("CEKSTRUK_SERVER")
        ?.trim()
        ?.trimEnd('/')
        ?.takeIf { it.matches(Regex("^http://(localhost|127\\.0\\.0\\.1)(:\\d+)?$")) }

    val SERVER: String = serverUji ?: info.getProperty("server", "https://server.example")
    val VERSION_NAME: String = info.getProperty("versi", "1.0.0")
    /**
     * Any other value, for example "pro", falls back to "lengkap".
     */
    val PRODUK: String = info.getProperty("produk", "lengkap")
        .takeIf { it == "lengkap" || it == "link" || it == "pos" } ?: "lengkap"
}
