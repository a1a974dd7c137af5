/*
 * Holds two password-state flags for an account; both default to false.
 */
package com.norremex.app.api

data class PasswordStatus(
    val isDefault: Boolean = false,
    val passwordChanged: Boolean = false
)
