package app.settings2

import android.view.View
import android.widget.LinearLayout
import app.settings.SponsorStore
import io.github.selsalin.sponsorskipper.ui.SettingsActivity
import kotlin.jvm.internal.Ref

internal class ToggleExpandListener(
    private val expanded: Ref.BooleanRef,
    private val factory: SettingsViewFactory,
    private val chipRef: Ref.ObjectRef<*>,
    private val layout: LinearLayout,
    private val query: Ref.ObjectRef<*>,
    private val items: List<SearchEntry>,
    private val activity: SettingsActivity,
    private val dialogRef: Ref.ObjectRef<*>,
    private val onPick: SettingsValueInvoker
) : View.OnClickListener {
    override fun onClick(view: View?) {
        expanded.element = !expanded.element
        SponsorStore.updateFilterChip(expanded, factory, chipRef)
        SponsorStore.populateFilterList(
            layout,
            onPick,
            factory,
            activity,
            items,
            expanded,
            query,
            dialogRef
        )
    }
}
