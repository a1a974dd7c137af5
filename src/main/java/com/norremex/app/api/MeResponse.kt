/*
 * Holds a user's profile, shift and leave data plus a role list, with role checks over that list
 * that ignore letter case.
 */
package com.norremex.app.api

data class MeResponse(
    val fullName: String,
    val position: String?,
    val employeeCode: String,
    val companyName: String?,
    val phone: String?,
    val shiftName: String?,
    val shiftStart: String?,
    val shiftEnd: String?,
    val leaveQuota: Int?,
    val isOffToday: Boolean = false,
    val defaultShiftName: String? = null,
    val photoBase64: String? = null,
    val roles: List<String> = emptyList(),
) {
    fun hasRole(key: String): Boolean = roles.any { it.equals(key, ignoreCase = true) }
    val hasAnyOpsRole: Boolean get() = roles.any {
        // Each role is uppercased before matching, so "kasir" counts; an empty list gives false.
        it.uppercase() in listOf("DRIVER", "PRAMUNIAGA", "KEPALA_GUDANG", "KASIR")
    }
}
