/*
 * Komponen tampilan bersama: layar bergulir, kartu, judul, baris nilai, isian, pilihan dan tombol.
 * Semua isian angka memakai RibuanVT sehingga 1500000 tampil 1.500.000, sedangkan nilainya tetap
 * digit saja.
 */
package com.priverex.cekstruk.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.DropdownMenuItem
import com.priverex.cekstruk.data.Format

/**
 * The scroll state can be passed in by the caller. By default, a remembered one keeps the scroll
 * position across recompositions.
 */
@Composable
fun Layar(scroll: ScrollState = rememberScrollState(), isi: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxSize().verticalScroll(scroll).padding(vertical = 8.dp), content = isi)
}

/**
 * The card fills the width, and its children are spaced 6 dp apart inside 14 dp of padding.
 */
@Composable
fun Kartu(isi: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = isi)
    }
}

/**
 * This is the single heading style. JudulBagian below draws exactly the same thing.
 */
@Composable
fun Judul(teks: String) = Text(teks, fontSize = 16.sp, fontWeight = FontWeight.Bold)

@Composable
fun JudulBagian(teks: String) = Judul(teks)

/**
 * `tebal` switches between bold and normal weight only. The color defaults to unspecified, so the
 * theme color applies.
 */
@Composable
fun Teks(teks: String, warna: Color = Color.Unspecified, tebal: Boolean = false) =
    Text(teks, color = warna, fontWeight = if (tebal) FontWeight.Bold else FontWeight.Normal)

/** Baris kepala-nilai; [catatan] tampil kecil di bawah kepala, [kanan] di ujung kanan. */
@Composable
fun KV(
    kepala: String, nilai: String = "", warna: Color = Color.Unspecified, tebal: Boolean = false,
    catatan: String = "", kanan: @Composable () -> Unit = {},
) {
    // One weight is applied to both the heading and the value.
    val berat = if (tebal) FontWeight.Bold else FontWeight.Normal
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The weight takes all the leftover width, which pushes the value and `kanan` to the right
        // edge.
        Column(Modifier.weight(1f)) {
            Text(kepala, fontWeight = berat)
            if (catatan.isNotEmpty()) Text(catatan, color = Abu, fontSize = 12.sp)
        }
        // An empty value is not drawn at all, but `kanan` is always called.
        if (nilai.isNotEmpty()) Text(nilai, color = warna, fontWeight = berat)
        kanan()
    }
}

@Composable
fun RataKanan(isi: @Composable () -> Unit) = Box(contentAlignment = Alignment.CenterEnd) { isi() }

/**
 * This is KV without a note or right-hand slot.
 */
@Composable
fun BarisNilai(label: String, nilai: String, warna: Color = Color.Unspecified, tebal: Boolean = false) =
    KV(label, nilai, warna, tebal)

/**
 * The row scrolls sideways, so a long set of chips is not squeezed or wrapped.
 */
@Composable
fun BarisPilihan(modifier: Modifier = Modifier, isi: @Composable RowScope.() -> Unit) {
    Row(modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), content = isi)
}

/**
 * The placeholder slot is null when `contoh` is empty, so no empty placeholder is drawn.
 */
@Composable
fun Isian(label: String, nilai: String, saatUbah: (String) -> Unit, contoh: String = "") {
    OutlinedTextField(
        nilai, saatUbah, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true,
        placeholder = if (contoh.isEmpty()) null else { { Text(contoh) } },
    )
}

@Composable
fun IsianTeks(label: String, nilai: String, saatUbah: (String) -> Unit) = Isian(label, nilai, saatUbah)

/** Hanya digit yang diterima; tampil dengan titik ribuan. */
@Composable
fun IsianAngka(label: String, nilai: String, saatUbah: (String) -> Unit, modifier: Modifier = Modifier) {
    // Non-digits are dropped and the result is capped at 15 characters before the caller sees it.
    // For example, pasting "Rp 1.500.000" yields "1500000". RibuanVT adds the dots only on screen.
    OutlinedTextField(
        nilai, { saatUbah(it.filter { c -> c.isDigit() }.take(15)) }, modifier.fillMaxWidth(),
        label = { Text(label) }, singleLine = true, visualTransformation = RibuanVT,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
}

/**
 * This only appends " (Rp)" to the label. It has the same digit rules as IsianAngka.
 */
@Composable
fun IsianRupiah(label: String, nilai: String, saatUbah: (String) -> Unit) = IsianAngka("$label (Rp)", nilai, saatUbah)

/**
 * Digits, "/" and "-" are allowed, up to 10 characters, which is the length of the pattern. The
 * date itself is not checked.
 */
@Composable
fun IsianDate(label: String, nilai: String, saatUbah: (String) -> Unit, modifier: Modifier = Modifier) =
    IsianPola(label, nilai, saatUbah, modifier, "dd/mm/yyyy", "0123456789/-")

/**
 * Digits, ":" and "." are allowed, up to 5 characters.
 */
@Composable
fun IsianWaktu(label: String, nilai: String, saatUbah: (String) -> Unit, modifier: Modifier = Modifier) =
    IsianPola(label, nilai, saatUbah, modifier, "jj:mm", "0123456789:.")

/**
 * `pola` serves both as the placeholder and as the length cap. For example, with "jj:mm", typing
 * "12:305" is cut to "12:30".
 */
@Composable
private fun IsianPola(label: String, nilai: String, saatUbah: (String) -> Unit, modifier: Modifier, pola: String, boleh: String) {
    OutlinedTextField(
        nilai, { saatUbah(it.filter { c -> c in boleh }.take(pola.length)) }, modifier.fillMaxWidth(),
        label = { Text(label) }, placeholder = { Text(pola) }, singleLine = true,
    )
}

@Composable
fun SebarisTerbagi(isi: @Composable RowScope.() -> Unit) =
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), content = isi)

/** Tombol yang membuka menu; [isi] menerima fungsi penutup menu. */
@Composable
fun Dropdown(label: String, nilai: String, isi: @Composable (tutup: () -> Unit) -> Unit) {
    // The open flag is local to each dropdown. Tapping outside closes the menu through the dismiss
    // callback.
    var buka by remember { mutableStateOf(false) }
    Column {
        Text(label, color = Abu, fontSize = 12.sp)
        Box {
            OutlinedButton({ buka = true }, Modifier.fillMaxWidth()) { Text("$nilai  ▾") }
            // `isi` receives the closing function, so each item decides when to close the menu.
            DropdownMenu(buka, { buka = false }) { isi { buka = false } }
        }
    }
}

/**
 * A chip is selected when its value equals `nilai`. Tapping an already selected chip calls
 * `saatPilih` again and never clears the choice.
 */
@Composable
fun <T> Toggle(label: String, opsi: List<Pair<T, String>>, nilai: T, saatPilih: (T) -> Unit) {
    Column {
        Text(label, color = Abu, fontSize = 12.sp)
        BarisPilihan {
            opsi.forEach { (v, teks) -> FilterChip(v == nilai, { saatPilih(v) }, label = { Text(teks) }) }
        }
    }
}

/**
 * A null selection shows "— Pilih —". Choosing an item calls `saatPilih` first and then closes the
 * menu.
 */
@Composable
fun <T> Pilihan(label: String, dipilih: T?, opsi: List<T>, teks: (T) -> String, saatPilih: (T) -> Unit) {
    Dropdown(label, dipilih?.let(teks) ?: "— Pilih —") { tutup ->
        opsi.forEach { DropdownMenuItem(text = { Text(teks(it)) }, onClick = { saatPilih(it); tutup() }) }
    }
}

/**
 * `loading` disables the button even when `enabled` is true, and it swaps the label for a small
 * spinner.
 */
@Composable
fun TombolEmas(teks: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, loading: Boolean = false) {
    Button(
        onClick, modifier.fillMaxWidth(), enabled = enabled && !loading,
        colors = ButtonDefaults.buttonColors(containerColor = Emas, contentColor = navyTua),
    ) {
        if (loading) CircularProgressIndicator(Modifier.size(18.dp), color = navyTua, strokeWidth = 2.dp)
        else Text(teks, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun TombolSekunder(teks: String, onClick: () -> Unit, enabled: Boolean = true) =
    OutlinedButton(onClick, Modifier.fillMaxWidth(), enabled = enabled) { Text(teks) }

/**
 * Plain rupiah formatting is left to Format.rp. The signed variant below adds "+" only for
 * positive values.
 */
fun rp(n: Long): String = Format.rp(n)

/** Rupiah bertanda: lebih diberi "+", kurang "-". */
fun rpTanda(n: Long): String = (if (n > 0) "+" else "") + Format.rp(n)
