package com.alvarex.sudoku.net

/**
 * Thrown when a request fails.
 *
 * Carries the HTTP status code when the failure produced a response; it is
 * `null` for connectivity failures, where no response was ever obtained.
 */
class ApiException(val statusCode: Int?, message: String) : RuntimeException(message)

/**
 * True unless the failure is an [ApiException] carrying an HTTP status code,
 * i.e. the server could not be reached rather than answering with an error status.
 */
fun Throwable.isConnectivityFailure(): Boolean =
    (this as? ApiException)?.statusCode == null
