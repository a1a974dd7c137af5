package com.norremex.app.ui.components

/** Notice singkat untuk ditampilkan ke pengguna. */
data class AppNotice(
    val id: Long = System.nanoTime(),
    val kind: NoticeKind,
    val title: String,
    val message: String? = null,
)
