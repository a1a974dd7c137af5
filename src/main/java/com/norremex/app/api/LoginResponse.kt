/*
 * Result of a login: a token plus the employee's name and code.
 */
package com.norremex.app.api

data class LoginResponse(
    val token: String,
    val employeeName: String,
    val employeeCode: String
)
