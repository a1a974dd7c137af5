/*
 * Update details for an APK; every field except notes is non-null.
 */
package com.norremex.app.api

data class ServerUpdateInfo(
    val available: Boolean,
    val versionName: String,
    val versionCode: Int,
    val apkUrl: String,
    val mandatory: Boolean,
    val notes: String?
)
