package io.github.selsalin.sponsorskipper.ui

import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import app.settings.SponsorStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.json.JSONObject

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private fun page(activity: SettingsActivity): ViewGroup =
        (activity.contentContainer.getChildAt(0) as ScrollView).getChildAt(0) as ViewGroup

    private fun findRow(root: View, title: String): View = root.findViewWithTag(title)
        ?: error("no row $title")

    @Test
    fun togglingARuleIsSavedAndSurvivesRestart() {
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val activity = controller.get()
        assertEquals("home", activity.currentPage)
        SettingsActivity.rootPageAction2(activity)
        assertEquals("rules", activity.currentPage)
        val row = findRow(page(activity), "启用跳过")
        row.performClick()
        val saved = SponsorStore.getPrefs(activity).getString("settings_json", null)
        assertFalse(JSONObject(saved!!).getBoolean("enabled"))

        controller.pause().stop().destroy()
        val again = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertFalse(again.settings.enabled)
        SettingsActivity.rootPageAction2(again)
        val toggle = ((findRow(page(again), "启用跳过").parent as ViewGroup).getChildAt(1)) as Switch
        assertFalse(toggle.isChecked)
    }
}
