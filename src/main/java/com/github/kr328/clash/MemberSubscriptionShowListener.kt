/*
 * Wires up the dialog's submit button once the dialog is shown, because AlertDialog buttons exist
 * only after show. Setting MemberSubscriptionClickListener on the positive button replaces the
 * default handler, so a click no longer dismisses the dialog automatically. The listener receives
 * the shared flag, the inputs, the API and the import callback.
 */
package com.github.kr328.clash

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import com.github.kr328.clash.util.MemberSubscriptionApi
import kotlin.jvm.internal.Ref

class MemberSubscriptionShowListener(
    private val dialog: AlertDialog,
    private val emailInput: AppCompatEditText,
    private val codeInput: AppCompatEditText,
    private val verificationRequired: Ref.BooleanRef,
    private val activity: MainActivity,
    private val api: MemberSubscriptionApi,
    private val importSubscription: suspend (String) -> Unit
) : DialogInterface.OnShowListener {

        override fun onShow(di: DialogInterface) {
            val submit = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            val cancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            submit.setOnClickListener(
                MemberSubscriptionClickListener(emailInput, codeInput, verificationRequired, activity, submit, cancel, dialog, api, importSubscription)
            )
        }
}
