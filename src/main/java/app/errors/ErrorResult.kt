/*
 * Defines failures that carry their own message and a cause; GenericFailure uses the cause's
 * message, or its toString when that message is null.
 */
package app.errors

/** A failure that a plugin call can report; other failures are wrapped into one by `wrapResult`. */
abstract class ErrorResult(message: String, cause: Throwable?) : Exception(message, cause)

class FileNotFoundFailure(cause: Throwable) : ErrorResult("File does not exist: ${cause.message}", cause)

class ActivityNotFoundFailure(cause: Throwable) : ErrorResult("No activity can handle the request", cause)

class GenericFailure(cause: Throwable) : ErrorResult(cause.message ?: cause.toString(), cause)
