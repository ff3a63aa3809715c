package app.settings2

import android.app.AlertDialog
import android.view.View
import kotlin.jvm.internal.Ref

internal class DismissDialogClickListener(
    private val dialogRef: Ref.ObjectRef<*>,
    private val onConfirm: SettingsValueInvoker,
    private val value: SearchEntry
) : View.OnClickListener {
    override fun onClick(view: View?) {
        val dialog = dialogRef.element
            ?: throw UninitializedPropertyAccessException("lateinit property dialog has not been initialized")
        (dialog as AlertDialog).dismiss()
        onConfirm.invoke(value)
    }
}
