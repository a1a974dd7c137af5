/*
 * Holds one customer's phone, tier, discount percent and points; points default to zero.
 */
package com.norremex.app.api

data class PosCustomer(val id: String, val name: String, val phone: String?, val tier: String, val discountPercent: Double, val points: Int = 0)
