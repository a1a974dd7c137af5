/*
 * Carries an HTTP status code with the message and is caught as IllegalStateException.
 */
package com.norremex.app.api

class HttpStatusException(val code: Int, message: String) : IllegalStateException(message)
