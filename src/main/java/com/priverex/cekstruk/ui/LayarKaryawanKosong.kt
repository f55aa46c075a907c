/*
 * Declares a private suspending function whose body is empty.
 */
package com.priverex.cekstruk.ui

private suspend fun layarKaryawanKosong() {}
