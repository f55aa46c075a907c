/*
 * Runs the update flow: Versi.cek reads the newest version and the key of the installer, and
 * Versi.unduh downloads it and accepts it only if the file matches that key. The stub serves the
 * installer from Uji.folder/unduh, so the test can replace the file between the two calls. The
 * state is read back from Versi.terbaru, Versi.siap and Versi.galat.
 */
package com.priverex.cekstruk.data

import com.priverex.cekstruk.Uji
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class VersiTest {
    @Test fun `versi baru diunduh dan siap dipasang hanya bila sidiknya cocok`() = runBlocking<Unit> {
        Uji.segar { it.getJSONObject("info").put("versi", "1.1.0") }
        val nama = "${Varian.awalanBerkas}-Setup-1.1.0.exe"
        val diServer = Uji.folder.resolve("unduh/$nama").also { it.parentFile.mkdirs() }
        // The file starts with the bytes 'M' and 'Z' followed by 1 MiB filled with isi, so writing
        // 1 and then 2 changes the content but keeps the size.
        fun tulis(isi: Byte) = diServer.writeBytes(byteArrayOf('M'.code.toByte(), 'Z'.code.toByte()) + ByteArray(1024 * 1024) { isi })
        tulis(1)
        Versi.folder.deleteRecursively()
        Versi.cek()
        assertEquals("1.1.0", Versi.terbaru)
        // cek alone only reports the version; nothing is downloaded, so siap stays null.
        assertNull(Versi.siap)
        // Berkas di server berganti setelah kuncinya dibaca: unduhan ditolak dan dihapus.
        tulis(2)
        Versi.unduh("1.1.0")
        assertNull(Versi.siap)
        assertTrue(Versi.galat.contains("tidak cocok"), Versi.galat)
        assertFalse(Versi.folder.resolve(nama).exists())
        // Kunci baru dari server: unduhan lolos dan installer siap.
        Versi.cek()
        Versi.unduh("1.1.0")
        assertEquals("", Versi.galat)
        assertEquals(nama, Versi.siap!!.name)
    }
}
