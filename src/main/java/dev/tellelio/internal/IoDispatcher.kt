package dev.tellelio.internal

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** The dispatcher for blocking I/O. */
internal val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
