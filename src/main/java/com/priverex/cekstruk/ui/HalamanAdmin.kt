/*
 * Halaman khusus admin: usaha & cabang (info usaha, ubah/hapus cabang, tambah cabang, laporan per
 * cabang, hapus usaha) dan akun karyawan (buat, ganti sandi, izin menu, cabang, hapus).
 */
package com.priverex.cekstruk.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.priverex.cekstruk.MENU
import com.priverex.cekstruk.data.Api
import com.priverex.cekstruk.data.Cabang
import com.priverex.cekstruk.data.Data
import com.priverex.cekstruk.data.Varian
import com.priverex.cekstruk.data.benar
import com.priverex.cekstruk.data.daftarObj
import com.priverex.cekstruk.data.teks
import com.priverex.cekstruk.platform.Context
import com.priverex.cekstruk.platform.LocalContext
import com.priverex.cekstruk.platform.Toast
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// ─────────────────────────── Usaha & cabang ───────────────────────────

@Composable
fun LayarUsaha() {
    // Every card on this screen is handed the same state holders. These are usaha, namaUsaha,
    // cabang and the busy flag proses, so a change made through one card is visible to all the
    // others on the next recomposition.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val proses = remember { mutableStateOf(false) }
    val usaha = remember { mutableStateOf<JSONObject?>(null) }
    val namaUsaha = remember { mutableStateOf("") }
    val cabang = remember { mutableStateOf(listOf<JSONObject>()) }
    val cbNama = remember { mutableStateOf("") }
    val cbAlamat = remember { mutableStateOf("") }
    var kode by remember { mutableStateOf("hari") }
    var lap by remember { mutableStateOf<JSONObject?>(null) }
    // The `Unit` key makes this load run once, when the screen enters composition, and not on
    // later recompositions.
    LaunchedEffect(Unit) { jalankan(scope, proses, ctx) { muatUsaha(usaha, namaUsaha, cabang) } }
    // The period is recomputed from `kode` on every recomposition, and `kode` starts as "hari".
    // Picking another period changes `dari` and `sampai`, which restarts the report effect below.
    val (dari, sampai) = rentang(kode)
    // The report is fetched again when the period changes or when `cabang` is given a new list. It
    // does not go through `proses`, so the form buttons stay usable while it loads. A failure only
    // shows a long Toast, and `lap` keeps its last value.
    LaunchedEffect(dari, sampai, cabang.value) {
        try { lap = Api.obj("/api/laporan/cabang?dari=$dari&sampai=$sampai") } catch (e: Exception) { Toast.makeText(ctx, e.message, Toast.LENGTH_LONG).show() }
    }
    Layar {
        // This card gets the same usaha, namaUsaha and cabang holders that the branch cards below
        // use.
        Kartu { LayarUsahaIsi(scope, ctx, usaha, namaUsaha, proses, cabang) }
        Kartu {
            Judul("Cabang")
            // One edit block is drawn per branch object. Its fields are keyed on that object
            // inside UbahCabangIsi.
            cabang.value.forEach { c -> UbahCabangIsi(c, scope, ctx, proses, usaha, namaUsaha, cabang) }
        }
        Kartu { TambahCabangIsi(scope, ctx, cbNama, cbAlamat, proses, usaha, namaUsaha, cabang) }
        Kartu {
            Judul("Laporan per cabang")
            // Choosing a chip only sets `kode`. The new date range and the refetch follow from the
            // lines above.
            BarisPilihan { pilihanPeriode(kode) { kode = it } }
            Text("Periode ${tampilIso(dari)} s.d. ${tampilIso(sampai)}", color = abu, fontSize = 13.sp)
        }
        // While `lap` is null, before the first successful fetch, no report cards appear. Each
        // object in the "cabang" array gets its own card, followed by a total card only when
        // "total" is present.
        lap?.let { l ->
            l.optJSONArray("cabang").daftarObj().forEach { c -> Kartu { LaporanCabangKasirIsi(c) } }
            l.optJSONObject("total")?.let { t -> Kartu { LaporanCabangTotalIsi(t) } }
        }
        // The delete-business card receives only the `usaha` state and none of the edit holders.
        Kartu { HapusUsahaIsi(usaha) }
    }
}

/**
 * This edits one branch. The name and address fields are remembered with `c` as the key, so they
 * are seeded again from the server values whenever the branch list is replaced with new objects.
 */
@Composable
private fun ColumnScope.UbahCabangIsi(
    c: JSONObject, scope: CoroutineScope, ctx: Context, proses: MutableState<Boolean>,
    usaha: MutableState<JSONObject?>, namaUsaha: MutableState<String>, cabang: MutableState<List<JSONObject>>,
) {
    val nama = remember(c) { mutableStateOf(c.teks("nama")) }
    val alamat = remember(c) { mutableStateOf(c.teks("alamat")) }
    // Input is cut to 40 characters for names and 150 for addresses, so pasted text over the limit
    // is truncated rather than rejected.
    Isian("Nama cabang", nama.value, { nama.value = it.take(40) })
    Isian("Alamat", alamat.value, { alamat.value = it.take(150) })
    Row {
        // Both buttons pass the screen's three state holders and a success message to `jalankan`
        // along with the edit or delete call. Save stays disabled while the name is blank.
        TextButton({ jalankan(scope, proses, ctx, usaha, namaUsaha, cabang, "Cabang diubah") { ubahCabang(c, nama, alamat) } },
            enabled = !proses.value && nama.value.isNotBlank()) { Text("Simpan") }
        TextButton({ jalankan(scope, proses, ctx, usaha, namaUsaha, cabang, "Cabang dihapus") { hapusCabang(c) } },
            enabled = !proses.value) { Text("Hapus", color = Merah) }
    }
    // The divider separates one branch's block from the next inside the shared card.
    HorizontalDivider(Modifier.padding(vertical = 4.dp))
}

/** Hapus usaha beserta semua datanya; nama usaha harus diketik persis dulu. Sesudahnya kembali ke layar masuk. */
@Composable
fun ColumnScope.HapusUsaha(namaUsaha: String) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val proses = remember { mutableStateOf(false) }
    var ketik by remember { mutableStateOf("") }
    Judul("Hapus usaha")
    Text("Semua cabang, akun dan transaksi usaha ini terhapus selamanya. Ketik \"$namaUsaha\" untuk memastikan.", color = Merah, fontSize = 13.sp)
    Isian("Nama usaha", ketik, { ketik = it })
    // The button turns on only when nothing is running, `namaUsaha` is not empty, and the trimmed
    // input equals it exactly, including letter case. For example, with the name "Toko A", typing
    // " Toko A " enables it, but "toko a" does not. An empty business name keeps it disabled, so
    // an empty field can never match.
    Button(
        onClick = {
            jalankan(scope, proses, ctx) {
                // The steps run in order. If the delete call throws, neither the Toast nor the
                // session callback runs.
                Api.delete("/api/usaha")
                Toast.makeText(ctx, "Usaha dihapus", Toast.LENGTH_LONG).show()
                // This is skipped silently when no session-end handler is set.
                Api.saatSesiHabis?.invoke()
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !proses.value && namaUsaha.isNotEmpty() && ketik.trim() == namaUsaha,
        colors = ButtonDefaults.buttonColors(containerColor = Merah, contentColor = Color.White),
    ) { Text("Hapus usaha") }
}

// ─────────────────────────── Karyawan ───────────────────────────

@Composable
fun LayarKaryawan() {
    // The branch list is read from `Data.saya` on each recomposition and is an empty list when
    // `Data.saya` or its branches are null.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val proses = remember { mutableStateOf(false) }
    val akun = remember { mutableStateOf(listOf<JSONObject>()) }
    val user = remember { mutableStateOf("") }
    val pass = remember { mutableStateOf("") }
    val nama = remember { mutableStateOf("") }
    val admin = remember { mutableStateOf(false) }
    val cabangBaru = remember { mutableStateOf<Cabang?>(null) }
    val daftarCabang = Data.saya?.cabang.orEmpty()
    // Setiap aksi memuat ulang daftar akun sesudahnya.
    val aksi: (suspend () -> Unit) -> Unit = { blok -> jalankan(scope, proses, ctx) { blok(); akun.value = Api.arr("/api/akun").daftarObj() } }
    // The empty block makes this effect do only the account-list load that `aksi` appends.
    LaunchedEffect(Unit) { aksi {} }
    Layar {
        Kartu {
            Judul("Akun baru")
            // Trimming on every keystroke means spaces can never appear at either end of the user
            // name.
            Isian("User (untuk masuk)", user.value, { user.value = it.trim() })
            Isian("Sandi", pass.value, { pass.value = it })
            Isian("Nama", nama.value, { nama.value = it })
            Toggle("Jenis akun", listOf(false to "Karyawan", true to "Admin"), admin.value) { admin.value = it }
            // The branch picker is hidden for admins. However, the last picked branch stays in
            // `cabangBaru` and is still passed to `buatAkun` together with the admin flag.
            if (!admin.value) Pilihan("Cabang", cabangBaru.value, daftarCabang, { it.nama }) { cabangBaru.value = it }
            // `loading` both disables the button and swaps its text for a spinner while `proses`
            // is true.
            TombolEmas("Buat akun", onClick = { aksi { buatAkun(ctx, user, pass, nama, admin, cabangBaru) } }, loading = proses.value)
        }
        // Each account card receives `aksi`, so every change made from a card reloads the whole
        // list afterwards.
        akun.value.forEach { a -> Kartu { KartuAkun(a, daftarCabang, ctx, aksi) } }
    }
}

/** Kunci izin = kode menu yang diperiksa menu dengan Saya.boleh. */
private val KUNCI_IZIN get() = MENU.filter { it.kode.isNotEmpty() && it.grup != "Admin" && Varian.punya(it.kode) }

/**
 * This shows one account. The sandi field is remembered with the user name `u` as the key, so it
 * is reset when a different account is drawn in this position.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ColumnScope.KartuAkun(a: JSONObject, daftarCabang: List<Cabang>, ctx: Context, aksi: (suspend () -> Unit) -> Unit) {
    val u = a.teks("user")
    val sandi = remember(u) { mutableStateOf("") }
    Judul("${a.teks("nama").ifEmpty { u }} ($u)")
    // Admins show "Admin", with " • pemilik" added for the owner. Other accounts show "Karyawan"
    // plus their branch name, or "belum ada cabang" when the name is empty.
    Text(if (a.benar("admin")) "Admin" + (if (a.benar("pemilik")) " • pemilik" else "") else "Karyawan • ${a.teks("cabangNama").ifEmpty { "belum ada cabang" }}",
        color = abu, fontSize = 13.sp)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Box(Modifier.weight(1f)) { Isian("Sandi baru", sandi.value, { sandi.value = it }) }
        // The field is cleared only after `gantiSandi` returns normally, because the clearing runs
        // later in the same block.
        TextButton({ aksi { gantiSandi(u, sandi.value, ctx); sandi.value = "" } }) { Text("Ganti sandi") }
    }
    if (!a.benar("admin")) {
        // A missing "izin" object is treated as empty, so every chip shows as off.
        val izin = a.optJSONObject("izin") ?: JSONObject()
        Text("Izin menu", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each chip copies `izin` through a `toString` round trip, flips one key in the copy
            // and sends the whole map. The drawn object is never changed, and the reload shows the
            // result. For example, with {"x":true}, tapping chip "y" sends {"x":true,"y":true}.
            KUNCI_IZIN.forEach { m ->
                FilterChip(izin.benar(m.kode), { aksi { gantiIzin(u, JSONObject(izin.toString()).put(m.kode, !izin.benar(m.kode))) } }, label = { Text(m.judul) })
            }
        }
        // The current branch is found by matching its id against the account's "cabang" text. When
        // nothing matches, the picker shows "— Pilih —".
        Pilihan("Cabang", daftarCabang.find { it.id == a.teks("cabang") }, daftarCabang, { it.nama }) { c -> aksi { gantiCabang(u, c) } }
    }
    // The delete button is hidden for the owner and for the account of the user who is signed in.
    if (!a.benar("pemilik") && u != Data.saya?.user) TextButton({ aksi { hapusAkun(u) } }) { Text("Hapus akun", color = Merah) }
}
