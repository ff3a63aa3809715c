package app.settings2

import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout
import app.settings.SponsorStore
import io.github.selsalin.sponsorskipper.ui.SettingsActivity
import kotlin.jvm.internal.Ref

internal class FilterTextWatcher(
    private val container: LinearLayout,
    private val onFilter: SettingsValueInvoker,
    private val adapter: SettingsViewFactory,
    private val activity: SettingsActivity,
    private val items: List<SearchEntry>,
    private val flag: Ref.BooleanRef,
    private val textRef: Ref.ObjectRef<String>,
    private val listRef: Ref.ObjectRef<*>
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(editable: Editable?) {
        textRef.element = editable?.toString().orEmpty()
        SponsorStore.populateFilterList(
            container,
            onFilter,
            adapter,
            activity,
            items,
            flag,
            textRef,
            listRef
        )
    }
}
