/*
 * Summarises one delivery note; only id and status are required, destination and vehicle default
 * to null.
 */
package com.norremex.app.api

data class DeliveryNote(
    val id: String,
    val code: String?,
    val driverName: String?,
    val recipientName: String?,
    val address: String?,
    val status: String,
    val totalItems: Int,
    val destination: String? = null,
    val vehicle: String? = null,
    val createdAt: String?
)
