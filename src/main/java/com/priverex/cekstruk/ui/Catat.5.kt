package com.priverex.cekstruk.ui

import java.awt.image.BufferedImage

// Callback for a picked image: hands the bitmap to the image-processing step
// (prosesGambar) as a suspending source that yields it.
private fun layarCatatGambar(
    prosesGambar: (suspend () -> BufferedImage) -> Unit
): (BufferedImage) -> Unit = { bmp ->
    prosesGambar { bmp }
}
