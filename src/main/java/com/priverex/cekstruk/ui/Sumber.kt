/*
 * Pairs an id with a display name as an immutable value.
 */
package com.priverex.cekstruk.ui

data class Sumber(val id: String, val nama: String)
