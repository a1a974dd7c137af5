/*
 * Subclasses IllegalStateException, so handlers catching IllegalStateException also catch it; it
 * carries only a message.
 */
package com.norremex.app.api

class SessionExpiredException(message: String) : IllegalStateException(message)
