package com.priverex.cekstruk.data

/**
 * Error beserta [kode]-nya.
 */
class ApiError(message: String, val kode: Int) : Exception(message)
