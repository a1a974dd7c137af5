package com.norremex.app

import android.app.Application
import android.os.Looper
import java.lang.reflect.Method
import org.robolectric.Shadows.shadowOf
import org.robolectric.TestLifecycleApplication

/**
 * The application under Robolectric (robolectric.properties). Compose's AndroidUiDispatcher.Main
 * lives once per JVM: a dispatch that it has posted to the main looper when a test ends would be
 * dropped by Robolectric's reset, and the dispatcher would never run again. Global snapshot changes
 * would then stay unapplied and Compose would never get idle in the tests that follow. Running the
 * main looper after each test delivers that dispatch.
 */
class TestApplication : Application(), TestLifecycleApplication {
    override fun beforeTest(method: Method) {}

    override fun prepareTest(test: Any) {}

    override fun afterTest(method: Method) {
        shadowOf(Looper.getMainLooper()).idle()
    }
}
