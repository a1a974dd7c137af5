package com.norremex.app.api

/** Sesi opname terkirim + ringkasan review admin. */
data class OpnameSession(
    val id: String,
    val employeeName: String?,
    val kind: String,
    val area: String?,
    val note: String?,
    val totalItems: Int,
    val totalDiff: Int,
    val status: String,
    val reviewedBy: String?,
    val reviewNote: String?,
    val createdAt: String?,
)
