# OCR foto struk dengan mesin Windows.Media.Ocr bawaan Windows 10/11.
# Dipanggil ocr/Gambar.kt: powershell.exe -NoProfile -NonInteractive -ExecutionPolicy Bypass -File ocr-windows.ps1 <png>
# Keluaran UTF-8, satu baris per kata: atas<TAB>bawah<TAB>kiri<TAB>teks. Gagal: kode keluar 1, pesan di stderr.
param([Parameter(Mandatory = $true)][string]$Gambar)
$ErrorActionPreference = 'Stop'
[Console]::OutputEncoding = [Text.Encoding]::UTF8
try {
    Add-Type -AssemblyName System.Runtime.WindowsRuntime
    $null = [Windows.Storage.StorageFile, Windows.Storage, ContentType = WindowsRuntime]
    $null = [Windows.Media.Ocr.OcrEngine, Windows.Foundation, ContentType = WindowsRuntime]
    $null = [Windows.Graphics.Imaging.BitmapDecoder, Windows.Graphics, ContentType = WindowsRuntime]
    $asTask = ([System.WindowsRuntimeSystemExtensions].GetMethods() | Where-Object {
        $_.Name -eq 'AsTask' -and $_.GetParameters().Count -eq 1 -and
        $_.GetParameters()[0].ParameterType.Name -eq 'IAsyncOperation`1' })[0]
    function Tunggu($op, [Type]$jenis) {
        $t = $asTask.MakeGenericMethod($jenis).Invoke($null, @($op)); $t.Wait(-1) | Out-Null; $t.Result
    }
    $berkas = Tunggu ([Windows.Storage.StorageFile]::GetFileFromPathAsync((Resolve-Path $Gambar).Path)) ([Windows.Storage.StorageFile])
    $aliran = Tunggu ($berkas.OpenAsync([Windows.Storage.FileAccessMode]::Read)) ([Windows.Storage.Streams.IRandomAccessStream])
    $dekoder = Tunggu ([Windows.Graphics.Imaging.BitmapDecoder]::CreateAsync($aliran)) ([Windows.Graphics.Imaging.BitmapDecoder])
    $bitmap = Tunggu ($dekoder.GetSoftwareBitmapAsync()) ([Windows.Graphics.Imaging.SoftwareBitmap])
    $mesin = [Windows.Media.Ocr.OcrEngine]::TryCreateFromUserProfileLanguages()
    if ($null -eq $mesin) { throw 'Bahasa OCR Windows belum terpasang' }
    $hasil = Tunggu ($mesin.RecognizeAsync($bitmap)) ([Windows.Media.Ocr.OcrResult])
    foreach ($baris in $hasil.Lines) {
        foreach ($kata in $baris.Words) {
            $r = $kata.BoundingRect
            [Console]::Out.WriteLine(("{0}`t{1}`t{2}`t{3}" -f [int]$r.Y, [int]($r.Y + $r.Height), [int]$r.X, $kata.Text))
        }
    }
    exit 0
} catch {
    [Console]::Error.WriteLine($_.Exception.Message)
    exit 1
}
