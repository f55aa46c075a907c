/*
 * Checks for, downloads, verifies and launches a newer Windows installer, and exposes its progress
 * as Compose state for the UI. `cek` reads the server's version info and fills `terbaru`, `wajib`,
 * `alamatUnduh` and the expected hash `sidikTerbaru`. It marks an already-present, valid installer
 * as `siap`. `mulaiUnduh` starts `unduh` on a background IO scope, which writes to a `.part` file
 * and renames it. `installerSah` gates both marking a file ready and running it in `pasang`. All
 * files live in one temp folder that `bersihkan` prunes to the current version.
 */
package com.priverex.cekstruk.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.priverex.cekstruk.BuildConfig
import com.priverex.cekstruk.platform.bawaJendelaKeDepan
import com.priverex.cekstruk.platform.gambarIkon
import java.awt.SystemTray
import java.awt.TrayIcon
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Pemeriksa, pengunduh, dan pemasang pembaruan Windows: installer `.exe`
 * diunduh dari server, diverifikasi dengan sidik SHA-256, lalu dijalankan,
 * kemudian aplikasi menutup dirinya sendiri (`System.exit(0)`).
 */
object Versi {
    val sekarang: String get() = BuildConfig.VERSION_NAME

    /**
     * Stays empty unless the server reports a version strictly newer than `sekarang`; every
     * download and notify path keys off this value.
     */
    var terbaru by mutableStateOf("")
        private set
    /**
     * True when the running version is below the server's `versiMinimum` for Windows.
     */
    var wajib by mutableStateOf(false)
        private set
    /**
     * When it equals a version, `beritahu` shows no tray notice for that version at all.
     */
    var ditunda by mutableStateOf("")

    /**
     * -1 means idle; `mulaiUnduh` refuses to start while it is 0 or more. It moves past 0 only
     * when the server sends a content length.
     */
    var persen by mutableStateOf(-1)
        internal set
    /**
     * Set only to a file that passed `installerSah`, or cleared to null.
     */
    var siap by mutableStateOf<File?>(null)
        private set
    var galat by mutableStateOf("")
        private set

    /**
     * Replaced in `cek` only when the server gives a path starting with "/", so the host always
     * stays `BuildConfig.SERVER`.
     */
    var alamatUnduh = BuildConfig.SERVER + "/unduh/" + Varian.awalanUnduh + "windows"
        private set

    /**
     * Written from IO coroutines and read by `pasang` on the caller's thread, hence volatile. Any
     * value that is not 64 lowercase hex characters makes every file fail verification.
     */
    @Volatile internal var sidikTerbaru: String = ""

    // Folder sementara untuk installer yang diunduh.
    internal val folder = File(System.getProperty("java.io.tmpdir"), "${Varian.folder}-pembaruan")
    /**
     * Guards `unduh` itself, separately from the `persen` check in `mulaiUnduh`.
     */
    private val mengunduh = AtomicBoolean(false)
    /**
     * Holds the last notification key ("v" or "v/siap"), so each notice appears once per process.
     */
    private var sudahDiberitahu = ""
    /**
     * SupervisorJob keeps one failed download from cancelling the scope for later retries.
     */
    private val latar = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // --- Verifikasi integritas ---

    private fun sidik(f: File): String {
        // Streams the file in 256 KiB chunks, so large installers are never fully loaded into
        // memory.
        val md = java.security.MessageDigest.getInstance("SHA-256")
        f.inputStream().use { masuk ->
            val buf = ByteArray(256 * 1024)
            while (true) {
                val n = masuk.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        // "%02x" gives two lowercase digits per byte (byte 10 becomes "0a"). This matches the
        // lowercased server key character for character.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** File adalah installer `.exe` Windows resmi: minimal 1 MiB, berawalan
     *  header PE ("MZ"), dan sidik SHA-256 cocok dengan kunci dari server
     *  (dibandingkan lewat `MessageDigest.isEqual`). */
    internal fun installerSah(f: File): Boolean {
        val harap = sidikTerbaru
        // Rejects an empty or malformed key before touching the disk.
        if (!harap.matches(Regex("^[0-9a-f]{64}$"))) return false
        if (!f.isFile || f.length() < 1024 * 1024) return false
        return try {
            val awal = ByteArray(2)
            f.inputStream().use { it.read(awal) }
            if (awal[0] != 'M'.code.toByte() || awal[1] != 'Z'.code.toByte()) return false
            // Compares the UTF-8 bytes of both hex strings rather than using `==`.
            java.security.MessageDigest.isEqual(
                sidik(f).toByteArray(Charsets.UTF_8),
                harap.toByteArray(Charsets.UTF_8)
            )
        } catch (e: Exception) {
            false
        }
    }

    /** Periksa server: cari versi terbaru, alamat unduh, kunci sidik, dan jika
     *  installer versi itu sudah ada dan cocok kuncinya, tandai siap. */
    suspend fun cek() {
        try {
            val info = Api.obj("/api/info")
            val versi = info.optJSONObject("versi")?.optJSONObject("windows")
            val baru = versi?.optString("versi").orEmpty()
            // Absolute URLs from the server are ignored; only server-relative paths change the
            // download address.
            versi?.optString("unduh")?.let { if (it.startsWith("/")) alamatUnduh = BuildConfig.SERVER + it }

            // Kunci sidik hanya dipakai bila kolom "nama" kosong atau persis sama
            // dengan nama berkas versi terbaru; selain itu kunci kosong sehingga
            // tak ada berkas yang lolos verifikasi.
            val namaW = versi?.optString("nama").orEmpty()
            val sha256 = versi?.optString("sha256").orEmpty().lowercase()
            // For example, if `baru` is "2.1.0", the key is kept only when "nama" is empty or
            // equals the `awalanBerkas` prefix plus "-Setup-2.1.0.exe".
            sidikTerbaru = if (namaW.isEmpty() || namaW == "${Varian.awalanBerkas}-Setup-$baru.exe") sha256 else ""

            // Example: "2.10" against "2.9" gives 10 - 9 = 1, so "2.10" counts as newer.
            terbaru = if (baru.isNotEmpty() && banding(baru, sekarang) > 0) baru else ""

            val min = info.optJSONObject("versiMinimum")?.optString("windows").orEmpty()
            wajib = min.isNotEmpty() && banding(sekarang, min) < 0
        } catch (e: Exception) {
            // Fields assigned before the failure keep their new values, while `siap` and
            // notifications are left untouched.
            return // tak ada jaringan atau respons rusak: diam
        }

        val v = terbaru
        if (v.isEmpty()) {
            // Clearing `siap` disables `pasang` until a newer version appears.
            siap = null
            // Tak ada versi lebih baru: installer lama tak berguna lagi, hapus.
            bersihkan(null)
            return
        }
        val nama = "${Varian.awalanBerkas}-Setup-$v.exe"
        val ada = File(folder, nama)
        // Installer versi ini sudah ditandai siap: cukup beritahu.
        if (siap?.name == nama) { beritahu(v); return }
        // Verifikasi berkas yang mungkin sudah ada, di IO karena membaca disk.
        val tersedia = withContext(Dispatchers.IO) { installerSah(ada) }
        // A file that exists but fails verification is not deleted here; `unduh` verifies it again
        // later.
        siap = if (tersedia) ada else null
        beritahu(v)
    }

    /** Mulai mengunduh installer (dipanggil saat pengguna menekan tombol). */
    fun mulaiUnduh() {
        val v = terbaru
        // Does nothing when there is no newer version or a download is already running.
        if (v.isEmpty() || persen >= 0) return
        galat = ""
        persen = 0
        // `persen` is set before launching, so a second tap is rejected even before the coroutine
        // runs.
        latar.launch { unduh(v) }
    }

    internal suspend fun unduh(v: String) {
        val nama = "${Varian.awalanBerkas}-Setup-$v.exe"
        // Sudah pernah diunduh lengkap: lompati unduh.
        siap?.let { if (it.name == nama && it.isFile) { persen = -1; return } }
        // Only one download runs at a time; a concurrent call returns without touching `galat`.
        if (!mengunduh.compareAndSet(false, true)) return
        try {
            val tujuan = File(folder, nama)
            try {
                withContext(Dispatchers.IO) {
                    folder.mkdirs()
                    // Keeps only this version's installer and its `.part` file; everything else in
                    // the folder is deleted.
                    bersihkan(nama) // hapus versi lama yang sudah diganti
                    // Berkas sudah ada: lewati unduhan, tetap diverifikasi di bawah.
                    if (!tujuan.isFile || tujuan.length() == 0L) {
                        val sementara = File(folder, "$nama.part")
                        // `kon.url` read below reflects the final address after any redirect the
                        // connection followed.
                        val kon = URL(alamatUnduh).openConnection() as HttpURLConnection
                        kon.connectTimeout = 15000; kon.readTimeout = 60000
                        kon.setRequestProperty("User-Agent", "CekStrukWindows/${BuildConfig.VERSION_NAME} (Windows)")
                        try {
                            if (kon.responseCode !in 200..299)
                                throw Exception("Server menolak unduhan (kode ${kon.responseCode})")
                            // Server bisa mengalihkan ke berkas lain: tolak bila nama
                            // akhirnya installer yang berbeda.
                            val urlFinal = kon.url
                            val namaFinal = urlFinal.path.substringAfterLast('/')
                            // Example: a request for "...-Setup-2.1.exe" that ends at
                            // "...-Setup-2.0.exe" is refused. Final names that are not `.exe`
                            // files pass.
                            if (namaFinal.isNotEmpty() && namaFinal != nama && namaFinal.endsWith(".exe"))
                                throw Exception("Versi di server berubah, dicoba lagi nanti")
                            val total = kon.contentLengthLong
                            var dapat = 0L
                            persen = 0
                            kon.inputStream.use { masuk ->
                                sementara.outputStream().use { keluar ->
                                    val buf = ByteArray(64 * 1024)
                                    while (true) {
                                        val n = masuk.read(buf)
                                        if (n < 0) break
                                        keluar.write(buf, 0, n)
                                        dapat += n
                                        // Example: 512 KiB received of 2 MiB gives (524288 × 100)
                                        // / 2097152 = 25.
                                        if (total > 0) persen = ((dapat * 100) / total).toInt()
                                    }
                                }
                            }
                            // A shorter body than the declared length means the stream ended
                            // early.
                            if (total > 0 && dapat != total) throw Exception("Unduhan terputus")
                            // Berkas di bawah 1 MiB dianggap tidak lengkap.
                            if (dapat < 1024 * 1024) throw Exception("File pembaruan tidak lengkap")
                            tujuan.delete()
                            // Renaming only after a complete transfer means `tujuan` never holds a
                            // partial download.
                            if (!sementara.renameTo(tujuan)) // siap dipasang (hash dicek di bawah)
                                throw Exception("Tidak bisa menyimpan file pembaruan")
                        } finally {
                            kon.disconnect()
                            // After a successful rename the `.part` file no longer exists, so this
                            // deletes only leftovers from failures.
                            sementara.delete() // unduhan putus/gagal: jangan sisakan .part
                        }
                    }
                    // `cek()` mungkin belum mengisi `sidikTerbaru` (mis. jaringan
                    // gagal): ambil sendiri di sini.
                    if (sidikTerbaru.isEmpty()) {
                        try {
                            // The fallback key is accepted only when the server still reports
                            // exactly version `v`.
                            val w = Api.obj("/api/info").optJSONObject("versi")
                                ?.optJSONObject("windows")
                            if (w != null && w.optString("versi") == v)
                                sidikTerbaru = w.optString("sha256").lowercase()
                        } catch (e: Exception) {}
                    }
                    // Tanpa kunci yang sah, berkas tak pernah dianggap installer resmi.
                    if (!installerSah(tujuan)) {
                        // The deleted file forces a fresh download on the next attempt.
                        tujuan.delete() // bukan installer resmi atau rusak/diganti: jangan sisakan
                        throw Exception(
                            if (sidikTerbaru.isEmpty())
                                "Server belum menyiapkan kode pengaman pembaruan, coba lagi beberapa menit lagi"
                            else
                                "File pembaruan tidak cocok dengan yang resmi (rusak atau diubah), sudah dihapus"
                        )
                    }
                }
                // Reached only when the IO block finished without throwing, so `siap` always
                // points at a verified file.
                galat = ""; siap = tujuan; beritahu(v, selesaiUnduh = true)
            } catch (e: Exception) {
                // Every failure message ends with the same retry hint, which is shown as it is to
                // the user.
                galat = (e.message ?: "Gagal mengunduh pembaruan") + ". Tekan Unduh pembaruan untuk mencoba lagi."
            }
        } finally {
            // Runs on success, failure and early skip alike, so the button is re-enabled in every
            // case.
            persen = -1
            mengunduh.set(false)
        }
    }

    /** Jalankan installer lalu tutup aplikasi. False bila gagal dijalankan. */
    fun pasang(): Boolean {
        // Without a ready file, nothing is run.
        val f = siap ?: return false
        // Verifikasi lagi tepat sebelum dieksekusi (file bisa saja diubah di antara).
        if (!installerSah(f)) {
            try { f.delete() } catch (_: Exception) {}
            siap = null
            galat = "File pembaruan tidak cocok dengan yang resmi, sudah dihapus. Tekan Unduh pembaruan untuk mengunduh ulang."
            return false
        }
        return try {
            // The installer runs with its own folder as working directory. `exitProcess` ends the
            // JVM, so `true` is never returned.
            ProcessBuilder(f.absolutePath).directory(f.parentFile).start()
            // Tutup aplikasi setelah installer berjalan.
            exitProcess(0)
        } catch (e: Exception) {
            galat = "Installer tidak bisa dijalankan. Unduh manual dari halaman unduhan."; false
        }
    }

    // --- Pembantu ---

    internal fun bersihkan(simpan: String?) {
        // With `simpan` null, every file is deleted except one literally named "null.part".
        try { folder.listFiles()?.forEach { if (it.name != simpan && it.name != "$simpan.part") it.delete() } }
        catch (e: Exception) {}
    }

    // Notifikasi nampan sistem, sekali per versi (dan sekali lagi saat unduhan selesai).
    private fun beritahu(v: String, selesaiUnduh: Boolean = false) {
        // Splitting the key lets the "ready" notice appear even after the "available" notice for
        // the same version.
        val kunci = if (selesaiUnduh) "$v/siap" else v
        if (sudahDiberitahu == kunci || ditunda == v) return
        // Once the installer is already downloaded, only the download-finished notice is shown.
        if (!selesaiUnduh && siap != null) return // sudah diunduh: jangan ganggu pengguna
        sudahDiberitahu = kunci
        val (judul, isi) = if (selesaiUnduh)
            "Pembaruan ${Varian.nama} $v siap dipasang" to "Buka ${Varian.nama} lalu tekan \"Pasang sekarang\"."
        else
            "Versi baru ${Varian.nama} $v tersedia" to "Buka ${Varian.nama} lalu tekan \"Unduh pembaruan\" untuk mengunduhnya."
        try {
            // Without tray support, no notice appears, but `sudahDiberitahu` is already set, so it
            // is not retried.
            if (!SystemTray.isSupported()) return
            val tray = SystemTray.getSystemTray()
            val ikon = TrayIcon(gambarIkon, Varian.nama)
            ikon.isImageAutoSize = true
            ikon.addActionListener { bawaJendelaKeDepan() } // klik notifikasi → kembali ke aplikasi
            tray.add(ikon)
            ikon.displayMessage(judul, isi, TrayIcon.MessageType.INFO)
            // Bersihkan ikon nampan setelah notifikasi hilang agar tak menumpuk.
            Timer(true).schedule(object : TimerTask() {
                // A daemon timer removes the icon after 20 seconds without keeping the JVM alive.
                override fun run() { try { tray.remove(ikon) } catch (e: Exception) {} }
            }, 20_000)
        } catch (e: Exception) {}
    }

    /**
     * Returns the difference of the first unequal numeric part; parts that are missing or not
     * numeric count as 0. "1.2" equals "1.2.0", and "1.2" against "1.10" gives 2 - 10 = -8.
     */
    fun banding(a: String, b: String): Int {
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
            if (d != 0) return d
        }
        return 0
    }
}
