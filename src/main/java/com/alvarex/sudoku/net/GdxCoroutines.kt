package com.alvarex.sudoku.net

import com.badlogic.gdx.Gdx
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/** Runs coroutine blocks on LibGDX's render thread, through Gdx.app.postRunnable. */
object GdxDispatcher : CoroutineDispatcher() {
    override fun dispatch(context: CoroutineContext, block: Runnable) = Gdx.app.postRunnable(block)
}

// Logs failures escaping any `gdxLaunch` body instead of crashing the app.
private val errorHandler = CoroutineExceptionHandler { _, throwable ->
    Gdx.app.error("GdxCoroutines", "Unhandled coroutine failure", throwable)
}

/**
 * The supervisor job keeps one failed launch from cancelling the scope and its other launches.
 * This file never cancels the scope, so a launched block keeps running after its screen is gone
 * unless the caller cancels the returned Job.
 */
private val scope =
    CoroutineScope(GdxDispatcher + SupervisorJob() + errorHandler)

/**
 * Runs [block] on LibGDX's UI thread — see [GdxDispatcher]. A failure
 * in the block is logged by the scope's error handler; thanks to the
 * supervisor job it does not cancel other launched blocks.
 */
fun gdxLaunch(block: suspend CoroutineScope.() -> Unit): Job = scope.launch(block = block)

/**
 * Bridges a two-callback API to a suspend call. Callbacks arriving after
 * the continuation is no longer active are ignored.
 */
suspend fun <T> awaitCallback(
    start: (onSuccess: (T) -> Unit, onError: (Throwable) -> Unit) -> Unit,
): T = suspendCancellableCoroutine { continuation ->
    start(
        { callbackValue -> if (continuation.isActive) continuation.resume(callbackValue) },
        { error -> if (continuation.isActive) continuation.resumeWithException(error) },
    )
}

/** True when the failure is a coroutine cancellation. */
fun Throwable.isCancellation(): Boolean = this is CancellationException
