package com.alvarex.sudoku.auth

private const val REFRESH_TOKEN_KEY = "refresh_token"
private const val DEVICE_ID_KEY = "device_id"

// Backend health-check retries
private const val HEALTH_MAX_ATTEMPTS = 5
/**
 * With a delay between each of 5 attempts, waiting totals 12 seconds.
 */
private const val HEALTH_RETRY_DELAY_MS = 3_000L

private const val SERVER_WARM_WINDOW_MS = 30_000L
