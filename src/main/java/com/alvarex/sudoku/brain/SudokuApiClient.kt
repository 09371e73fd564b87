package com.alvarex.sudoku.brain

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Net
import com.badlogic.gdx.net.HttpRequestBuilder
import com.badlogic.gdx.utils.JsonReader
import com.badlogic.gdx.utils.JsonValue
import com.alvarex.sudoku.net.ApiException
import com.alvarex.sudoku.net.Retry

/**
 * Fetches a puzzle from the Sudoku `/sudoku` endpoint, asynchronously
 * (never blocks the render thread).
 *
 * The request is made with a 15 s timeout and retried up to 10 times with a
 * 1.5 s pause between attempts.
 */
object SudokuApiClient {

    /** Override before first use to point at a different host. */
    var baseUrl: String = "http://localhost:5000"

    private const val MAX_ATTEMPTS = 10
    private const val RETRY_DELAY_SECONDS = 1.5f
    private const val REQUEST_TIMEOUT_MS = 15000

    /**
     * Fetch a random puzzle at [difficulty]. Failures are retried up to
     * [MAX_ATTEMPTS] attempts before [onError] is reported.
     */
    fun fetchPuzzle(
        difficulty: String = Difficulty.DEFAULT,
        onResult: (SudokuGrid) -> Unit,
        onError: (Throwable) -> Unit,
    ) {
        // Retry paces the attempts and reports onError only after the last one. Worst case is 10 ×
        // 15 s timeouts plus 9 × 1.5 s pauses, about 163.5 s.
        Retry.start<SudokuGrid>(
            maxAttempts = MAX_ATTEMPTS,
            delaySeconds = RETRY_DELAY_SECONDS,
            onResult = onResult,
            onError = onError,
        ) { _, success, failure ->
            val request = HttpRequestBuilder()
                .newRequest()
                .method(Net.HttpMethods.GET)
                .url("$baseUrl/sudoku?difficulty=$difficulty")
                .timeout(REQUEST_TIMEOUT_MS)
                .build()

            Gdx.net.sendHttpRequest(request, object : Net.HttpResponseListener {
                override fun handleHttpResponse(httpResponse: Net.HttpResponse) {
                    // Non-200 statuses and malformed bodies go to failure, so they are retried
                    // just like network errors.
                    runCatching {
                        val status = httpResponse.status.statusCode
                        if (status != 200) {
                            throw ApiException(status, "Sudoku request failed with status $status")
                        }
                        success(parsePuzzle(httpResponse.resultAsString))
                    }.onFailure { failure(it) }
                }

                override fun failed(t: Throwable) {
                    failure(t)
                }

                override fun cancelled() {
                    // A cancelled request carries no status and still counts as a failed attempt.
                    failure(ApiException(null, "Sudoku request cancelled"))
                }
            })
        }
    }

    /** Parses the API JSON body into a grid, capturing the server solution when present. */
    private fun parsePuzzle(json: String): SudokuGrid {
        val root = JsonReader().parse(json)
        return gridFromJson(root)
    }
}

/** Reads `{"puzzle": [[..]x9], "solution": [[..]x9]}` into a grid. */
fun gridFromJson(root: JsonValue): SudokuGrid {
    val puzzle = readGrid(root.get("puzzle"))
    // An absent or JSON-null solution reaches fromPuzzle as null.
    val solution = readOptionalGrid(root.get("solution"))
    return SudokuGrid.fromPuzzle(puzzle, solution)
}

fun readOptionalGrid(gridJson: JsonValue?): Array<IntArray>? =
    if (gridJson == null || gridJson.isNull) null else readGrid(gridJson)

/**
 * Reads exactly the first 9 rows and the first 9 values of each row, and any extra entries are
 * ignored.
 */
fun readGrid(gridJson: JsonValue): Array<IntArray> =
    Array(9) { r ->
        val row = gridJson[r]
        IntArray(9) { c -> row.getInt(c) }
    }
