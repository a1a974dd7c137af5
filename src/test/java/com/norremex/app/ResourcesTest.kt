/*
 * Resolves resources through the committed R ids on the Robolectric application context. Each one
 * is checked against its expected value, entry name or type name.
 */
package com.norremex.app

import android.content.Context
import android.content.res.XmlResourceParser
import androidx.core.content.ContextCompat
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The committed R ids resolve to the resources aapt compiled. */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {

    @Test
    fun committedIdsResolveToCompiledResources() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val res = ctx.resources

        assertEquals("Mitra Sentosa Group", ctx.getString(R.string.app_name))
        // The hex literal exceeds Int's range, so Kotlin types it as Long. toInt() keeps the low
        // 32 bits, which gives the signed ARGB Int that getColor returns.
        assertEquals(0xFF486380.toInt(), ContextCompat.getColor(ctx, R.color.brand_orange))
        assertEquals("ic_logo_kartini", res.getResourceEntryName(R.drawable.ic_logo_kartini))
        assertNotNull(ContextCompat.getDrawable(ctx, R.drawable.ic_logo_kartini))
        assertEquals("mipmap", res.getResourceTypeName(R.mipmap.ic_launcher))
        assertEquals("Theme.NorreMex", res.getResourceEntryName(R.style.Theme_NorreMex))

        val xml: XmlResourceParser = res.getXml(R.xml.file_paths)
        // Steps past the document start to the first element so its tag name can be read.
        while (xml.next() != XmlResourceParser.START_TAG) Unit
        assertEquals("paths", xml.name)
    }
}
