/*
 * Creates a customer on the server, reloads the customer list into caller state, and reports the
 * outcome through the message callback.
 */
package com.norremex.app.screens.ops

import com.norremex.app.api.ApiClient
import com.norremex.app.api.PosCustomer
import java.util.concurrent.CancellationException

internal suspend fun addCustomer(
    name: String,
    phone: String,
    tier: String,
    dsc: Double,
    api: ApiClient,
    showMessage: (String) -> Unit,
    setCustomers: (List<PosCustomer>) -> Unit,
) {
    try {
        api.createCustomer(name, phone, tier, dsc)
        setCustomers(api.listCustomers())
        showMessage("Pelanggan ditambahkan")
    } catch (e: CancellationException) {
        // Rethrown so a cancelled coroutine stops rather than showing a failure message.
        throw e
    } catch (e: Exception) {
        showMessage(e.message ?: "Gagal menambah pelanggan")
    }
}
