package com.norremex.app.screens.ops

import android.app.Application
import android.content.ComponentName
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.norremex.app.api.ApiClient
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.server.StubServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)

class PosShotTmp {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private val rule = createComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() { shadowOf(ctx.packageManager).addActivityIfNotPresent(ComponentName(ctx, ComponentActivity::class.java)) }
    }).around(rule)

    private fun shot(name: String) {
        repeat(5) { rule.waitForIdle(); Thread.sleep(100) }
    }
    private fun wait(t: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun shots() {
        StubServer.start(); StubServer.reset()
        val api = ApiClient(ctx)
        val me = runBlocking { api.login("KSR001", "kasir123"); api.openPosSession(0.0); api.getMe() }
        rule.setContent { PosScreen(api, me, {}) {} }
        wait("Scan Barcode")
        rule.onNodeWithText("Scan Barcode").performClick()
        wait("Barcode / SKU")
        rule.onNodeWithText("Barcode / SKU").performTextReplacement("8990000000028")
        rule.onNodeWithText("Cari").performClick()
        wait("× 1 =")
        shot("kasir")
        rule.onNodeWithText("Scan Barcode").performClick()
        shot("scan")
        rule.onNodeWithText("Batal").performClick()
        rule.onNodeWithText("Bayar").performClick()
        wait("Uang diterima (Rp)")
        rule.onNodeWithText("Uang diterima (Rp)").performTextReplacement("50000")
        shot("bayar")
        rule.onNodeWithText("Proses Pembayaran").performClick()
        wait("Transaksi Berhasil")
        shot("struk")
    }
}
