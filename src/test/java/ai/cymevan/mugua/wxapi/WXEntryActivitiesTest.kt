/*
 * Resolves WXEntryActivity and WXPayEntryActivity by explicit component under the app's package.
 * For each one it checks that the entry is declared under its own class name and is exported. It
 * then sets the activity up with that intent and expects it to be finishing at once. The app_name
 * check first confirms that the resources under test belong to this application.
 */
package ai.cymevan.mugua.wxapi

import ai.cymevan.mugua.R
import android.content.ComponentName
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WXEntryActivitiesTest {
    @Test
    fun weChatIntentsStartExportedEntriesThatFinish() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals("mugua", app.getString(R.string.app_name))
        for (entry in listOf(WXEntryActivity::class.java, WXPayEntryActivity::class.java)) {
            val intent = Intent().setComponent(ComponentName("ai.cymevan.mugua", entry.name))
            // resolveActivity gives null for a component that is not declared, so the !! turns a
            // missing manifest entry into a test error.
            val info = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
            assertEquals(entry.name, info.name)
            assertTrue(info.exported)
            assertTrue(Robolectric.buildActivity(entry, intent).setup().get().isFinishing)
        }
    }
}
