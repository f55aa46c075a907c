/*
 * Pulls receipt fields (reference number, date, time, amount, admin fee and name) out of OCR text,
 * each with its own regex search over the whole text. baca runs every search on the same input and
 * collects the results in a Hasil. The date, time and reference searches first repair letters
 * misread between digits with rapikanAngka. Amount and fee captures go through parseNominal. Each
 * search returns the first candidate that passes its checks, or null, and the only shared state is
 * the month table filled once at class load.
 */
package com.priverex.cekstruk.ocr;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parser struk.
 *  Satuan via baca(teks) -> Hasil. */
public final class StrukParser {
    private StrukParser() {}

    /* ---------- angka & tanggal ---------- */
    private static final Map<String, Integer> BULAN = new HashMap<>();
    static {
        // Keys are three lowercase letters, covering Indonesian and English abbreviations plus
        // common spellings; cekBulan looks them up.
        String[][] b = {
            {"jan","1"},{"feb","2"},{"peb","2"},{"mar","3"},{"apr","4"},{"mei","5"},{"may","5"},
            {"jun","6"},{"jul","7"},{"agu","8"},{"aug","8"},{"ags","8"},{"sep","9"},
            {"okt","10"},{"oct","10"},{"nov","11"},{"des","12"},{"dec","12"}};
        for (String[] x : b) BULAN.put(x[0], Integer.parseInt(x[1]));
    }

    static String pad2(int n) { return n < 10 ? "0" + n : String.valueOf(n); }
    /**
     * Pads only one-character strings, so "6" -> "06"; longer input is returned unchanged.
     */
    static String pad2(String s) { return s.length() < 2 ? "0" + s : s; }

    /** O/o di antara angka -> 0 ; l/I di antara angka -> 1 */
    public static String rapikanAngka(String t) {
        // Only a single letter with a digit on both sides changes, so "2O26" -> "2026" while "Okt"
        // and "1OO1" stay as they are.
        return t.replaceAll("(?<=\\d)[Oo](?=\\d)", "0")
                .replaceAll("(?<=\\d)[lI](?=\\d)", "1");
    }

    static Integer cekBulan(String s) {
        if (s.length() < 3) return null;
        // Reads only the first three characters, so "Juni" and "Jun20" both give "jun"; 0 and 1
        // become o and i, so "0kt" -> "okt" and "me1" -> "mei".
        String k = s.substring(0, 3).toLowerCase().replace('0', 'o').replace('1', 'i');
        if (BULAN.containsKey(k)) return BULAN.get(k);
        // Fallback when there is no exact key: the first key differing in exactly one position
        // wins. For "jux", both jun and jul qualify, and HashMap iteration order decides which is
        // returned.
        for (Map.Entry<String, Integer> e : BULAN.entrySet()) {
            String key = e.getKey(); int beda = 0;
            for (int i = 0; i < 3; i++) if (k.charAt(i) != key.charAt(i)) beda++;
            if (beda == 1) return e.getValue();   // toleransi satu huruf salah baca OCR
        }
        return null;
    }

    /**
     * Only checks ranges, so 31/02 passes.
     */
    static boolean tglValid(int h, int b) { return h >= 1 && h <= 31 && b >= 1 && b <= 12; }

    /**
     * Four layouts are tried in order and the first valid match wins; the result is always
     * dd/MM/yyyy.
     */
    public static String cariTanggal(String t) {
        t = rapikanAngka(t);
        Matcher m;
        // 2026-06-10 / 2026/06/10 / 2026.06.10
        m = Pattern.compile("(?<!\\d)(\\d{4})[/\\-.](\\d{1,2})[/\\-.](\\d{1,2})(?!\\d)").matcher(t);
        // Year first, so group 3 is the day: "2026.6.1" -> "01/06/2026".
        while (m.find())
            if (tglValid(Integer.parseInt(m.group(3)), Integer.parseInt(m.group(2))))
                return pad2(m.group(3)) + "/" + pad2(m.group(2)) + "/" + m.group(1);

        // 10/06/2026, 10-06-26, 10 06 2026
        m = Pattern.compile("(?<!\\d)(\\d{1,2})[/\\-.\\s](\\d{1,2})[/\\-.\\s](\\d{4}|\\d{2})(?!\\d)").matcher(t);
        // Day is always read before month, and a two-digit year gets "20" in front: "10-06-26" ->
        // "10/06/2026".
        while (m.find())
            if (tglValid(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))))
                return pad2(m.group(1)) + "/" + pad2(m.group(2)) + "/" + (m.group(3).length() == 2 ? "20" + m.group(3) : m.group(3));

        // 10 Jun 2026 / 10Jun2026
        m = Pattern.compile("(?<!\\d)(\\d{1,2})\\s*([0-9A-Za-z]{3,})\\.?\\s*[, ]*\\s*(\\d{4}|\\d{2})(?!\\d)").matcher(t);
        while (m.find()) {
            Integer b = cekBulan(m.group(2));
            if (b != null && tglValid(Integer.parseInt(m.group(1)), b))
                return pad2(m.group(1)) + "/" + pad2(b) + "/" + (m.group(3).length() == 2 ? "20" + m.group(3) : m.group(3));
        }
        // Jun 10, 2026 (format Inggris)
        m = Pattern.compile("(?<!\\d)([A-Za-z]{3,})\\.?\\s+(\\d{1,2})(?:st|nd|rd|th)?\\s*,?\\s*(\\d{4})(?!\\d)").matcher(t);
        while (m.find()) {
            Integer b = cekBulan(m.group(1));
            if (b != null && tglValid(Integer.parseInt(m.group(2)), b))
                return pad2(m.group(2)) + "/" + pad2(b) + "/" + m.group(3);
        }
        return null;
    }

    static boolean jamValid(int h, int mnt) { return h >= 0 && h <= 23 && mnt >= 0 && mnt <= 59; }

    public static String cariJam(String t) {
        t = rapikanAngka(t);
        Matcher m;
        // Prioritas: label waktu/jam/pukul lalu angka jamnya. Digits followed by another digit or
        // by a year part such as ".2026" belong to a date and are skipped.
        m = Pattern.compile("(?:waktu(?:\\s*transaksi)?|jam|pukul|time).{0,30}?(\\d{1,2})[.:\uff1ah](\\d{2})(?::\\d{2})?(?!\\d|[./\\-]\\d{4})",
                Pattern.CASE_INSENSITIVE).matcher(t);
        while (m.find())
            if (jamValid(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))))
                return pad2(m.group(1)) + ":" + m.group(2);
        // Cadangan: pola HH:MM yang bukan bagian tanggal
        m = Pattern.compile("(?<![\\d.])(\\d{1,2})[.:\uff1a](\\d{2})(?::\\d{2})?(?![\\d./\\-])").matcher(t);
        while (m.find())
            if (jamValid(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))))
                return pad2(m.group(1)) + ":" + m.group(2);
        return null;
    }

    /** Rupiah bisa memakai "." ribuan ATAU "," desimal.
     *  "100.000,00" & "100.000" -> "100000" ; "100000.00" -> "100000" */
    public static String parseNominal(String s) {
        // Null becomes "", which callers treat as no value.
        String x = s == null ? "" : s.trim();
        // Only a final separator followed by exactly two digits is cut, so the ".000" of "100.000"
        // stays and then loses its dot in the next step.
        x = x.replaceAll("[.,]\\d{2}$", "");   // buang sen: ,00 / .00
        return x.replaceAll("\\D", "");        // sisa hanya angka (titik ribuan hilang)
    }

    /**
     * The order sets priority: specific labels first, then a bare Rp/IDR, then generic words.
     * Labels allow up to 10 non-digit characters on the same line before the number.
     */
    private static final Pattern[] POLA_NOMINAL = {
        Pattern.compile("jumlah\\s*transfer[^\\d\\n]{0,10}([\\d.,]+)", Pattern.CASE_INSENSITIVE),
        Pattern.compile("(?:kirim\\s*uang|jumlah\\s*kirim|send\\s*money)[^\\d\\n]{0,10}([\\d.,]+)", Pattern.CASE_INSENSITIVE),
        Pattern.compile("nominal[^\\d\\n]{0,15}([\\d.,]+)", Pattern.CASE_INSENSITIVE),
        Pattern.compile("(?:jumlah\\s*total|total(?:\\s*(?:bayar|transaksi|pembayaran))?|jumlah\\s*pembayaran)[^\\d\\n]{0,10}([\\d.,]+)", Pattern.CASE_INSENSITIVE),
        Pattern.compile("(?:rp\\.?|idr)\\s*([\\d.,]+)", Pattern.CASE_INSENSITIVE),
        Pattern.compile("(?:jumlah|bayar|amount|jml)[^\\d\\n]{0,10}([\\d.,]+)", Pattern.CASE_INSENSITIVE),
    };

    public static String cariNominal(String t) {
        for (Pattern p : POLA_NOMINAL) {
            Matcher m = p.matcher(t);
            // Only the first match of each pattern is checked; a capture with no digits, such as
            // ".", moves on to the next pattern.
            if (m.find()) {
                String v = parseNominal(m.group(1));
                if (!v.isEmpty()) return v;
            }
        }
        return null;
    }

    /* ---------- Biaya admin, Nama ---------- */
    public static String cariBiayaAdmin(String t) {
        Matcher m = Pattern.compile("biaya\\s*admin[^\\d\\n]{0,12}([\\d.,]+)", Pattern.CASE_INSENSITIVE).matcher(t);
        if (m.find()) {
            String v = parseNominal(m.group(1));
            // "0,00" reduces to "0" and is rejected, so a zero fee reads the same as a missing
            // one.
            if (!v.isEmpty() && !v.equals("0")) return v;
        }
        return null;               // tidak ada / 0 -> kosong
    }

    public static String cariNama(String t) {
        Matcher m = Pattern.compile("nama\\s*(?:pelanggan|nasabah|penerima)[ \\t]*[:\\-]?[ \\t]*([^\\n]{2,50})",
                Pattern.CASE_INSENSITIVE).matcher(t);
        if (m.find()) {
            String v = m.group(1).trim();
            if (v.length() > 50) v = v.substring(0, 50);
            // A capture that was only spaces trims to empty and gives null.
            return v.isEmpty() ? null : v;
        }
        return null;
    }

    /* ---------- Nomor referensi ---------- */
    /** Kata jadi nomor ref kalau huruf+angka, panjang>=6, angka >=6. */
    static String tokenRef(String tok) {
        // Punctuation is stripped first, so "TRX-123456" -> "TRX123456". At least six digits are
        // needed, and an all-digit token also qualifies.
        String t = tok == null ? "" : tok.replaceAll("[^A-Za-z0-9]", "");
        if (t.length() < 6) return null;
        int digit = 0;
        for (int i = 0; i < t.length(); i++) if (Character.isDigit(t.charAt(i))) digit++;
        return digit >= 6 ? t : null;
    }

    /** Tolak kata yang bukan nomor: jam/tanggal/rupiah/751.100 dst. */
    static boolean tolakBentuk(String tok) {
        // Catches shapes that would otherwise pass tokenRef, e.g. "751.100" has six digits but is
        // a grouped amount, with or without cents (",00"); dates like "10/06/2026" and times are
        // rejected too. A colon without digits on both sides, as in ":123456789", is only the
        // label's and does not reject.
        return tok.toLowerCase().startsWith("rp")
            || tok.matches(".*\\d:\\d.*")
            || tok.matches("^\\d{1,4}[.\\-/]\\d{1,2}[.\\-/]\\d{2,4}$")
            || tok.matches("^\\d{1,3}(\\.\\d{3})+(,\\d{2})?$");
    }

    static String tokenNomor(String s) {
        String x = s == null ? "" : s.trim();
        if (x.isEmpty()) return null;
        // The first acceptable whitespace-separated token wins.
        for (String tok : x.split("\\s+")) {
            if (tolakBentuk(tok)) continue;
            String v = tokenRef(tok);
            if (v != null) return v;
        }
        return null;
    }

    private static final Pattern LABEL = Pattern.compile(
        "(?:id|no\\.?|nomor|kode)?\\s*(?:transaksi|transaction|trx|ref(?:erensi)?|reff|resi|bukti|rrn|rn|ntb|ntr|invoice|order)(?:\\s*(?:id|no|sn|number))?\\b",
        Pattern.CASE_INSENSITIVE);

    /**
     * Lines starting with another field's label end the look-ahead below the reference label.
     */
    private static final Pattern BARIS_LAIN = Pattern.compile(
        "^(nama|nomor|no\\.?|briva|instansi|jenis|biaya|total|nominal|metode|akun|kategori|keterangan|catatan|"
        + "waktu|tanggal|jam|pelanggan|penerima|admin|saldo|bayar)\\b", Pattern.CASE_INSENSITIVE);

    /** Nomor ref sering turun baris / terpotong. Kalau baris berikutnya
     *  berbentuk potongan nomor (4-20 huruf/angka, minimal 4 angka),
     *  sambungkan ke nomor yang sudah ditemukan. */
    private static String sambung(String v, String[] baris, int pos) {
        String bnext = pos + 1 < baris.length ? baris[pos + 1].trim() : "";
        // The fragment line must be a whole trimmed line of 4-20 alphanumerics with at least four
        // digits. A token of 16 or more characters is returned unchanged only when that line has
        // 12 or more characters; a shorter fragment is still appended.
        if (v.length() >= 16 && bnext.length() >= 12) return v;  // pasti nomor penuh
        if (bnext.matches("^[A-Za-z0-9]{4,20}$")) {
            int d = 0;
            for (int i = 0; i < bnext.length(); i++) if (Character.isDigit(bnext.charAt(i))) d++;
            if (d >= 4) return v + bnext;
        }
        return v;
    }

    public static String cariRef(String teks) {
        teks = rapikanAngka(teks);
        // The limit of -1 keeps trailing empty lines, so the i+1 and i+2 lookups stay aligned with
        // the text.
        String[] baris = teks.split("\\r?\\n", -1);

        // Cara 1: label ref (trx/ref/reff/invoice/...) lalu nomor di belakang
        for (int i = 0; i < baris.length; i++) {
            Matcher m = LABEL.matcher(baris[i]);
            while (m.find()) {
                // Only the text after the label on the same line is searched, and every label
                // match in the line is tried.
                String v = tokenNomor(baris[i].substring(m.end()));
                if (v != null) return sambung(v, baris, i).toUpperCase();
            }
        }
        // Cara 2: label berdiri sendiri -> cek 1-2 baris sesudahnya
        for (int i = 0; i < baris.length; i++) {
            Matcher m = LABEL.matcher(baris[i]);
            while (m.find()) {
                // This pass uses only labels with nothing but a colon after them on their line.
                if (!baris[i].substring(m.end()).replace(":", "").trim().isEmpty()) continue;
                // Looks at most two lines down, stopping early at a line that starts with another
                // field label.
                for (int j = i + 1; j <= i + 2 && j < baris.length; j++) {
                    if (BARIS_LAIN.matcher(baris[j].trim()).find()) break;
                    String v = tokenNomor(baris[j]);
                    if (v != null) return sambung(v, baris, j).toUpperCase();
                }
            }
        }
        return null;
    }

    /* ---------- Satuan: satu panggilan -> hasil lengkap ---------- */
    public static final class Hasil {
        /**
         * Fields the searches could not find stay null; teks keeps the unmodified input.
         */
        public String ref, tanggal, jam, nominal, biayaAdmin, nama, teks;
    }
    /**
     * Every search gets the original text; a null input fails in cariRef, because rapikanAngka
     * calls replaceAll on it.
     */
    public static Hasil baca(String teks) {
        Hasil h = new Hasil();
        h.teks = teks;
        h.ref = cariRef(teks);
        h.tanggal = cariTanggal(teks);
        h.jam = cariJam(teks);
        h.nominal = cariNominal(teks);
        h.biayaAdmin = cariBiayaAdmin(teks);
        h.nama = cariNama(teks);
        return h;
    }
}
