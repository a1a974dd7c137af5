/*
 * Holds one record: a JSON payload string plus optional label, cashier and creation text.
 */
package com.norremex.app.api

data class PosHold(val id: String, val label: String?, val cashierName: String?, val payloadJson: String, val createdAt: String?)
