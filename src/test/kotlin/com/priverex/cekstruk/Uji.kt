/*
 * Pembantu uji: server pengganti (stubs/) segar di port CEKSTRUK_SERVER dan klien yang kosong.
 */
package com.priverex.cekstruk

import cekstruk.stub.mulai
import com.priverex.cekstruk.data.Api
import com.priverex.cekstruk.data.Data
import com.priverex.cekstruk.data.Sesi
import com.priverex.cekstruk.platform.Context
import com.sun.net.httpserver.HttpServer
import java.io.File
import org.json.JSONObject

object Uji {
    private var server: HttpServer? = null
    val folder = File("target/uji-stub")

    /** Server baru dengan data awal stubs/data.json (diubah dulu oleh [ubah]); token, cabang dan data klien dikosongkan. */
    fun segar(ubah: (JSONObject) -> Unit = {}) {
        server?.stop(0)
        folder.deleteRecursively()
        val data = folder.resolve("data.json").also { it.parentFile.mkdirs() }
        data.writeText(JSONObject(File("stubs/data.json").readText()).also(ubah).toString())
        server = mulai(18765, data, folder)
        Api.token = ""; Api.cabang = ""; Api.saatSesiHabis = null; Api.pesanSesiHabis = ""
        Data.kosongkan()
    }

    /** Masuk seperti layar masuk, lalu muat semua data seperti App. */
    suspend fun masukSebagai(user: String, pass: String) {
        masuk(Sesi(Context.aplikasi), user, pass)
        Data.muatSemua()
    }
}
