package app.settings2

import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout
import app.settings.SponsorStore
import io.github.selsalin.sponsorskipper.ui.SettingsActivity
import kotlin.jvm.internal.Ref

internal class FilterTextWatcher(
    private val container: LinearLayout,
    private val onPick: SettingsValueInvoker,
    private val factory: SettingsViewFactory,
    private val activity: SettingsActivity,
    private val items: List<SearchEntry>,
    private val expanded: Ref.BooleanRef,
    private val query: Ref.ObjectRef<String>,
    private val dialogRef: Ref.ObjectRef<*>
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(editable: Editable?) {
        query.element = editable?.toString().orEmpty()
        SponsorStore.populateFilterList(
            container,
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
