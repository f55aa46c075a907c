/*
 * Akar tampilan: masuk (login), sesi tersimpan, kepala layar dengan pilihan cabang, menu dan
 * halaman. Saat mulai, token & cabang dibaca dari Sesi ke Api; sesudah masuk semua data dimuat,
 * dan dimuat ulang setiap cabang berganti. 401 dari server (Api.saatSesiHabis) dan tombol Keluar
 * menghapus sesi lalu kembali ke layar masuk. Pembaruan wajib (Versi.wajib) menutup semua halaman
 * kecuali panel pembaruan.
 */
package com.priverex.cekstruk

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Savings
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Store
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.priverex.cekstruk.data.Api
import com.priverex.cekstruk.data.Data
import com.priverex.cekstruk.data.Saya
import com.priverex.cekstruk.data.Sesi
import com.priverex.cekstruk.data.Varian
import com.priverex.cekstruk.data.Versi
import com.priverex.cekstruk.data.teks
import com.priverex.cekstruk.platform.BackHandler
import com.priverex.cekstruk.platform.Context
import com.priverex.cekstruk.platform.LocalContext
import com.priverex.cekstruk.platform.Pratinjau
import com.priverex.cekstruk.platform.R
import com.priverex.cekstruk.platform.painterResource
import com.priverex.cekstruk.ui.Abu
import com.priverex.cekstruk.ui.Dropdown
import com.priverex.cekstruk.ui.Emas
import com.priverex.cekstruk.ui.Hijau
import com.priverex.cekstruk.ui.ItemMenu
import com.priverex.cekstruk.ui.Jingga
import com.priverex.cekstruk.ui.Kartu
import com.priverex.cekstruk.ui.Layar
import com.priverex.cekstruk.ui.LayarBeranda
import com.priverex.cekstruk.ui.LayarCatat
import com.priverex.cekstruk.ui.LayarCekHarga
import com.priverex.cekstruk.ui.LayarDataTrx
import com.priverex.cekstruk.ui.LayarKaryawan
import com.priverex.cekstruk.ui.LayarKas
import com.priverex.cekstruk.ui.LayarKasbon
import com.priverex.cekstruk.ui.LayarLaporan
import com.priverex.cekstruk.ui.LayarLaporanToko
import com.priverex.cekstruk.ui.LayarNasabah
import com.priverex.cekstruk.ui.LayarPengaturan
import com.priverex.cekstruk.ui.LayarPrinter
import com.priverex.cekstruk.ui.LayarRiwayatJual
import com.priverex.cekstruk.ui.LayarUsaha
import com.priverex.cekstruk.ui.Merah
import com.priverex.cekstruk.ui.PanelPembaruan
import com.priverex.cekstruk.ui.PilihCabangIsi
import com.priverex.cekstruk.ui.TombolEmas
import com.priverex.cekstruk.ui.navyTua
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Warna dasar tampilan menurut nama. */
fun palet(nama: String): Color = when (nama) {
    "hitam" -> Color(0xFF1B1F27)
    "kepala" -> navyTua
    else -> Abu
}

/** Satu entri per halaman; kode = kode menu Varian.punya dan kunci izin Saya.boleh. */
internal val MENU = listOf(
    ItemMenu("", "Beranda", "Beranda", Icons.Filled.Home, Hijau, "Utama"),
    ItemMenu("catat", "Catat Transaksi", "Catat", Icons.Filled.Edit, Jingga, "Agen"),
    ItemMenu("data", "Data Transaksi", "Data", Icons.Filled.List, navyTua, "Agen"),
    ItemMenu("nasabah", "Nasabah", "Nasabah", Icons.Filled.People, navyTua, "Agen"),
    ItemMenu("kasbon", "Kasbon", "Kasbon", Icons.Filled.AccountBalanceWallet, navyTua, "Agen"),
    ItemMenu("laporan", "Laporan", "Laporan", Icons.Filled.Assessment, Hijau, "Laporan"),
    ItemMenu("laporantoko", "Laporan Toko", "Lap. Toko", Icons.Filled.Store, Hijau, "Laporan"),
    ItemMenu("riwayatjual", "Riwayat Jual", "Riwayat", Icons.Filled.Receipt, navyTua, "Toko"),
    ItemMenu("cekharga", "Cek Harga", "Harga", Icons.Filled.QrCodeScanner, navyTua, "Toko"),
    ItemMenu("kas", "Shift & Tutup Kas", "Kas", Icons.Filled.Savings, Jingga, "Kas"),
    ItemMenu("pengaturan", "Pengaturan", "Atur", Icons.Filled.Settings, Abu, "Pengaturan"),
    ItemMenu("printer", "Printer Struk", "Printer", Icons.Filled.Print, Abu, "Pengaturan"),
    ItemMenu("usaha", "Usaha & Cabang", "Usaha", Icons.Filled.Business, Abu, "Admin"),
    ItemMenu("karyawan", "Karyawan", "Karyawan", Icons.Filled.Badge, Abu, "Admin"),
)

/** Entri menu yang boleh dibuka: ada di varian ini, diizinkan, dan halaman admin hanya untuk admin. */
internal fun menuTampil(s: Saya?): List<ItemMenu> = MENU.filter { m ->
    m.kode.isEmpty() || (s != null && Varian.punya(m.kode) && s.boleh(m.kode) &&
        (m.grup != "Admin" || s.admin) && (m.kode != "laporantoko" || Varian.lengkap))
}

/** POST /api/login; token & user disimpan di sesi dan dipakai Api. Isian kosong ditolak di sini. */
internal suspend fun masuk(sesi: Sesi, user: String, pass: String) {
    require(user.isNotBlank() && pass.isNotEmpty()) { "Isi user dan sandi dulu" }
    val r = Api.post("/api/login", JSONObject().put("user", user.trim()).put("pass", pass))
    Api.token = r.teks("token")
    sesi.token = Api.token
    sesi.user = r.teks("user")
}

/** Hapus sesi tersimpan, token, cabang dan semua data. */
internal fun keluar(sesi: Sesi) {
    sesi.hapus()
    Api.token = ""; Api.cabang = ""
    Data.kosongkan()
}

@Composable
fun App() {
    val ctx = LocalContext.current
    val sesi = remember {
        Sesi(Context.aplikasi).also { s ->
            // Pratinjau tidak butuh login: Api.contoh yang menjawab.
            Api.token = if (Pratinjau.aktif) "pratinjau" else s.token
            Api.cabang = if (Pratinjau.aktif) "" else s.cabang
            Data.simpanCabang = { s.cabang = it }
            Data.siapkan(ctx)
        }
    }
    var login by remember { mutableStateOf(Api.token.isNotEmpty()) }
    var pesanLogin by remember { mutableStateOf("") }
    DisposableEffect(Unit) {
        // Dipanggil dari utas IO saat server menjawab 401.
        Api.saatSesiHabis = {
            keluar(sesi)
            pesanLogin = Api.pesanSesiHabis.ifEmpty { "Sesi berakhir. Silakan masuk lagi." }
            Api.pesanSesiHabis = ""
            login = false
        }
        onDispose { Api.saatSesiHabis = null }
    }
    LaunchedEffect(Unit) { Versi.cek() }
    MaterialTheme(colorScheme = lightColorScheme(primary = navyTua, secondary = Emas)) {
        Surface(Modifier.fillMaxSize()) {
            when {
                Versi.wajib -> Layar { Kartu { PanelPembaruan() } }
                !login -> LayarMasuk(sesi, pesanLogin) { pesanLogin = ""; login = true }
                else -> Utama { keluar(sesi); login = false }
            }
        }
    }
}

@Composable
private fun LayarMasuk(sesi: Sesi, pesanAwal: String, berhasil: () -> Unit) {
    val scope = rememberCoroutineScope()
    var user by remember { mutableStateOf(sesi.user) }
    var pass by remember { mutableStateOf("") }
    var pesan by remember(pesanAwal) { mutableStateOf(pesanAwal) }
    var proses by remember { mutableStateOf(false) }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(Modifier.width(360.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Image(painterResource(R.mipmap.ic_launcher), null, Modifier.size(64.dp))
            Text(Varian.nama, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Text(Varian.slogan, color = Abu, fontSize = 12.sp)
            OutlinedTextField(user, { user = it }, Modifier.fillMaxWidth(), label = { Text("User") }, singleLine = true)
            OutlinedTextField(pass, { pass = it }, Modifier.fillMaxWidth(), label = { Text("Sandi") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation())
            if (pesan.isNotEmpty()) Text(pesan, color = Merah)
            TombolEmas("Masuk", onClick = {
                proses = true
                scope.launch {
                    try { masuk(sesi, user, pass); berhasil() } catch (e: Exception) { pesan = e.message ?: "Gagal masuk" }
                    finally { proses = false }
                }
            }, loading = proses)
        }
    }
}

@Composable
private fun Utama(saatKeluar: () -> Unit) {
    var halaman by remember { mutableStateOf(Pratinjau.halaman ?: "") }
    var menuBuka by remember { mutableStateOf(Pratinjau.menuTerbuka) }
    var galat by remember { mutableStateOf("") }
    var muatLagi by remember { mutableStateOf(0) }
    LaunchedEffect(Data.versiCabang, muatLagi) {
        galat = ""
        try { Data.muatSemua() } catch (e: Exception) { galat = e.message ?: "Gagal memuat data" }
    }
    BackHandler(enabled = halaman.isNotEmpty() || menuBuka) { if (menuBuka) menuBuka = false else halaman = "" }
    val saya = Data.saya
    val menu = menuTampil(saya)
    Column(Modifier.fillMaxSize()) {
        Kepala(saya, { menuBuka = !menuBuka }, saatKeluar)
        if (galat.isNotEmpty()) Row(Modifier.fillMaxWidth().background(Merah.copy(alpha = .1f)).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(galat, color = Merah, modifier = Modifier.weight(1f))
            TextButton({ muatLagi++ }) { Text("Muat ulang") }
        }
        Row(Modifier.fillMaxSize()) {
            if (menuBuka) Column(Modifier.width(230.dp).fillMaxHeight().background(Color(0xFFF1F3F6)).verticalScroll(rememberScrollState()).padding(6.dp)) {
                menu.forEach { m ->
                    Row(Modifier.fillMaxWidth().clickable { halaman = m.kode; menuBuka = false }
                        .background(if (m.kode == halaman) m.warna.copy(alpha = .15f) else Color.Transparent).padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Icon(m.ikon, null, tint = m.warna, modifier = Modifier.size(20.dp))
                        Spacer(Modifier.width(10.dp))
                        Text(m.judul, fontWeight = if (m.kode == halaman) FontWeight.Bold else FontWeight.Normal)
                    }
                }
            }
            Box(Modifier.weight(1f).fillMaxHeight()) {
                // A page the menu does not offer (or not yet, before saya loads) falls back to home.
                val kode = if (menu.any { it.kode == halaman }) halaman else ""
                val pilihCabang = saya != null && Data.semuaCabang && (kode == "catat" || kode == "kas")
                when {
                    pilihCabang -> Layar { Kartu { PilihCabangIsi(saya) } }
                    kode == "catat" -> LayarCatat()
                    kode == "data" -> LayarDataTrx()
                    kode == "nasabah" -> LayarNasabah()
                    kode == "kasbon" -> LayarKasbon()
                    kode == "laporan" -> LayarLaporan()
                    kode == "laporantoko" -> LayarLaporanToko()
                    kode == "riwayatjual" -> LayarRiwayatJual()
                    kode == "cekharga" -> LayarCekHarga()
                    kode == "kas" -> LayarKas()
                    kode == "pengaturan" -> LayarPengaturan()
                    kode == "printer" -> LayarPrinter()
                    kode == "usaha" -> LayarUsaha()
                    kode == "karyawan" -> LayarKaryawan()
                    else -> LayarBeranda()
                }
            }
        }
    }
}

@Composable
private fun Kepala(saya: Saya?, saatMenu: () -> Unit, saatKeluar: () -> Unit) {
    Row(Modifier.fillMaxWidth().background(palet("kepala")).padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        TextButton(saatMenu) { Text("☰ Menu", color = Color.White) }
        Column(Modifier.weight(1f)) {
            Text(Data.namaUsaha, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 17.sp)
            val cabang = if (Data.semuaCabang) "Semua cabang" else saya?.cabangAktifNama.orEmpty()
            Text(listOf(cabang, saya?.nama.orEmpty()).filter { it.isNotEmpty() }.joinToString(" • "), color = Color.White.copy(alpha = .8f), fontSize = 12.sp)
        }
        if (saya != null && saya.admin && saya.cabang.isNotEmpty()) Box(Modifier.width(220.dp).background(Color.White).padding(4.dp)) {
            Dropdown("Cabang aktif", if (Data.semuaCabang) "Semua cabang" else saya.cabangAktifNama.ifEmpty { "—" }) { tutup ->
                (saya.cabang.map { it.id to it.nama } + ("semua" to "Semua cabang")).forEach { (id, nama) ->
                    DropdownMenuItem(text = { Text(nama) }, onClick = { tutup(); Data.gantiCabang(id) })
                }
            }
        }
        TextButton(saatKeluar) { Text("Keluar", color = Emas) }
    }
}
