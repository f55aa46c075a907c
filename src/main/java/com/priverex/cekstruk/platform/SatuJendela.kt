/*
 * Keeps only one instance running. ambil tries an exclusive lock on a file in the variant's data
 * folder. The winner opens a loopback server on a random port, writes that port to jendela.port,
 * and raises its window whenever a client connects. A loser closes its channel and connects to the
 * stored port to wake the running instance.
 */
package com.priverex.cekstruk.platform

import java.io.File

// Satu jendela: tahan berkas-kunci (FileLock otomatis lepas kalau proses mati).
// Pembuka kedua kirim "bawa ke depan" lewat soket loopback, lalu berhenti.
object SatuJendela {
    /**
     * Channel and lock are kept in fields so the lock stays held until the process ends.
     */
    private var saluran: java.nio.channels.FileChannel? = null
    private var kunci: java.nio.channels.FileLock? = null

    /** Set by the window through [jalankan]; run on the AWT thread after each poke. */
    private var saatDipanggil: (() -> Unit)? = null

    /** Daftarkan cara membawa jendela ini ke depan saat aplikasi dibuka kedua kali. */
    fun jalankan(bawaKeDepan: () -> Unit) { saatDipanggil = bawaKeDepan }

    /**
     * Uses LOCALAPPDATA when it is set, otherwise the home directory, and is recomputed on each
     * access.
     */
    private val folder: File
        get() = File(System.getenv("LOCALAPPDATA") ?: System.getProperty("user.home"),
            com.priverex.cekstruk.data.Varian.folder)

    // true = boleh lanjut (aku satu-satunya), false = aplikasi sudah berjalan.
    fun ambil(): Boolean {
        val filePort = File(folder, "jendela.port")
        return try {
            folder.mkdirs()
            val ch = java.io.RandomAccessFile(File(folder, "jendela.kunci"), "rw").channel
            // tryLock returns null when another process holds the lock. An exception, such as an
            // overlapping lock within this JVM, is treated the same way.
            val k = try { ch.tryLock() } catch (_: Exception) { null }
            if (k == null) {
                ch.close()
                panggilJendelaLama(filePort)
                false
            } else {
                saluran = ch; kunci = k
                try {
                    // Port 0 lets the system choose a free port. Binding to loopback makes it
                    // reachable only from this machine.
                    val server = java.net.ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress())
                    filePort.writeText(server.localPort.toString())
                    kotlin.concurrent.thread(isDaemon = true, name = "satu-jendela") {
                        while (!server.isClosed) {
                            try {
                                server.accept().use { s ->
                                    s.soTimeout = 2000
                                    // A single byte is read and its value ignored; the 2000 ms
                                    // timeout bounds the wait.
                                    s.getInputStream().read()
                                }
                                bawaJendelaKeDepan()
                                saatDipanggil?.let { java.awt.EventQueue.invokeLater(it) }
                            } catch (_: Exception) { }
                        }
                    }
                } catch (_: Exception) { }
                // Still returns true when the server could not be set up, so the app opens without
                // the wake-up channel.
                true
            }
        } catch (_: Exception) { true } // darurat: lebih baik buka daripada tidak
    }

    private fun panggilJendelaLama(filePort: File) {
        // Up to 10 tries 300 ms apart, about 3 s, which covers a running instance that has not
        // written its port yet or a file that cannot be parsed.
        repeat(10) {
            try {
                val port = filePort.readText().trim().toInt()
                java.net.Socket(java.net.InetAddress.getLoopbackAddress(), port)
                    .use { it.getOutputStream().write(1); it.getOutputStream().flush() }
                return
            } catch (_: Exception) { Thread.sleep(300) }
        }
    }
}
