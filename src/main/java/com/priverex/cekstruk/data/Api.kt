/*
 * Sends JSON requests to the server at BuildConfig.SERVER and turns the responses into org.json
 * objects. Every public call goes through panggil, which runs on Dispatchers.IO, adds the token,
 * branch and variant headers, and either returns the raw body bytes or throws ApiError. When
 * contoh is set, panggil answers from it and never opens a connection. token and cabang are shared
 * state that every request reads, so set them before the calls that need them.
 */
package com.priverex.cekstruk.data

import com.priverex.cekstruk.BuildConfig
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Klien HTTP ke server CekStruk. Sesi login dikirim lewat header X-Token. */
object Api {
    /**
     * A non-empty value is sent as X-Token, and it is also required before X-Cabang is sent.
     */
    var token: String = ""

    /** Cabang aktif, dikirim sebagai header X-Cabang. */
    var cabang: String = ""

    // Endpoint sebelum/saat login — 401 di sini (mis. sandi salah) tidak memicu penanganan sesi habis.
    private val TANPA_SESI = setOf("/api/login", "/api/daftar", "/api/daftar/kode", "/api/lupa",
        "/api/lupa/kode", "/api/google", "/api/info")

    /** Dipanggil kalau request terautentikasi kena 401. [pesanSesiHabis] = pesan 401 terakhir
     *  yang menyebut "Paket Pro". */
    var saatSesiHabis: (() -> Unit)? = null
    var pesanSesiHabis: String = ""

    /** Rute contoh — kalau diisi, panggil() mengembalikan konten lokal ini alih-alih
     *  menghubungi server. */
    var contoh: ((method: String, path: String) -> String?)? = null

    private suspend fun panggil(metode: String, path: String, isi: String? = null): ByteArray =
        withContext(Dispatchers.IO) {
            val c = contoh
            // If the example route returns null for this method and path, the caller gets an empty
            // JSON object.
            if (c != null) return@withContext (c(metode, path) ?: "{}").toByteArray()
            val con = (URL("${BuildConfig.SERVER}$path").openConnection() as HttpURLConnection).apply {
                requestMethod = metode
                connectTimeout = 15_000
                readTimeout = 60_000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "CekStrukWindows/${BuildConfig.VERSION_NAME} (Windows)")
                // Varian yang tidak lengkap mengirim kodenya lewat X-Produk.
                if (!Varian.lengkap) setRequestProperty("X-Produk", Varian.kode)
                if (token.isNotEmpty()) setRequestProperty("X-Token", token)
                // X-Cabang is left out when the path already carries a cabang= query, so the
                // header cannot override an explicit branch.
                if (token.isNotEmpty() && cabang.isNotEmpty() && !path.contains("cabang=")) setRequestProperty("X-Cabang", cabang)
                if (isi != null) { doOutput = true; setRequestProperty("Content-Type", "application/json; charset=utf-8") }
            }
            try {
                if (isi != null) con.outputStream.use { it.write(isi.toByteArray()) }
                val kode = con.responseCode
                // A failed response may have no error stream, and then the body is treated as
                // empty bytes.
                val teks = (if (kode in 200..299) con.inputStream else con.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
                if (kode !in 200..299) {
                    // Pakai pesan "error" dari server kalau ada.
                    var pesan = "Server menolak permintaan (kode $kode)"; try { val o = JSONObject(String(teks)); if (o.has("error")) pesan = o.getString("error") } catch (_: Exception) { }
                    // 401 di luar endpoint login = sesi tidak berlaku lagi; simpan pesan Paket Pro sebelum saatSesiHabis().
                    if (kode == 401 && path.substringBefore('?') !in TANPA_SESI) { if ("Paket Pro" in pesan) pesanSesiHabis = pesan; saatSesiHabis?.invoke() }
                    throw ApiError(pesan, kode)
                }
                teks
            } catch (e: IOException) {
                // Any IOException from connecting, writing or reading is reported with code 0.
                throw ApiError("Tidak bisa terhubung ke server. Periksa sambungan internet.", 0)
            } finally { con.disconnect() }
        }

    private fun teks(b: ByteArray) = String(b)

    suspend fun obj(path: String) = JSONObject(teks(panggil("GET", path)))
    suspend fun arr(path: String) = JSONArray(teks(panggil("GET", path)))
    suspend fun bytes(path: String) = panggil("GET", path)
    private fun objAtauDaftar(b: ByteArray): JSONObject {
        val t = teks(b).trim()
        // A top-level array is wrapped, so "[1,2]" becomes {"data":[1,2]}. An empty or non-JSON
        // body becomes {}.
        return when { t.startsWith("[") -> JSONObject().put("data", JSONArray(t)); t.startsWith("{") -> JSONObject(t); else -> JSONObject() }
    }
    suspend fun post(path: String, isi: JSONObject = JSONObject()) = objAtauDaftar(panggil("POST", path, isi.toString()))
    suspend fun put(path: String, isi: JSONObject) = objAtauDaftar(panggil("PUT", path, isi.toString()))
    suspend fun delete(path: String) = objAtauDaftar(panggil("DELETE", path))
}
