/*
 * A notification with a required title and kind; body and createdAt may be null.
 */
package com.norremex.app.api

data class ServerNotification(
    val id: String,
    val title: String,
    val body: String?,
    val kind: String,
    val createdAt: String?
)
