/*
 * Shows a digit string with a dot before each three-digit group from the right, mapping cursor
 * offsets both ways.
 */
package com.priverex.cekstruk.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

// Pemisah ribuan titik saat mengetik
object RibuanVT : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val src = text.text; val n = src.length
        val out = StringBuilder(); val keT = IntArray(n + 1)
        // For "1234567" (n=7), dots precede i=1 and i=4, giving "1.234.567"; keT stores each
        // character's display index.
        for (i in 0 until n) { if (i > 0 && (n - i) % 3 == 0) out.append('.'); keT[i] = out.length; out.append(src[i]) }
        keT[n] = out.length
        val keO = IntArray(out.length + 1); var o = 0
        // keO picks the first source index displayed at or after t, so cursors beside dots land
        // before the next digit.
        for (t in 0..out.length) { while (o < n && keT[o] < t) o++; keO[t] = o }
        return TransformedText(AnnotatedString(out.toString()), object : OffsetMapping {
            override fun originalToTransformed(offset: Int) = keT[offset.coerceIn(0, n)]
            override fun transformedToOriginal(offset: Int) = keO[offset.coerceIn(0, out.length)]
        })
    }
}
