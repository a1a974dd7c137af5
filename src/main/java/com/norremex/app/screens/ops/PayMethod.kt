package com.norremex.app.screens.ops

/** Metode pembayaran dengan [key], [label], [icon] dan kode [backend]. */
internal data class PayMethod(val key: String, val label: String, val icon: String, val backend: String)
