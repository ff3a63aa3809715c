package app.settings2

import android.view.View
import android.widget.LinearLayout
import app.settings.SponsorStore
import io.github.selsalin.sponsorskipper.ui.SettingsActivity
import kotlin.jvm.internal.Ref

internal class ToggleExpandListener(
    private val expanded: Ref.BooleanRef,
    private val adapter: SettingsViewFactory,
    private val titleHolder: Ref.ObjectRef<*>,
    private val layout: LinearLayout,
    private val dialogHolder: Ref.ObjectRef<*>,
    private val items: List<SearchEntry>,
    private val activity: SettingsActivity,
    private val inputHolder: Ref.ObjectRef<*>,
    private val onChange: SettingsValueInvoker
) : View.OnClickListener {
    override fun onClick(view: View?) {
        expanded.element = !expanded.element
        SponsorStore.updateFilterChip(expanded, adapter, titleHolder)
        SponsorStore.populateFilterList(
            layout,
            onChange,
            adapter,
            activity,
            items,
            expanded,
            dialogHolder,
            inputHolder
        )
    }
}
