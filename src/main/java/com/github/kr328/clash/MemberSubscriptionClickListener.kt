/*
 * Handles the submit button of a member subscription dialog. It checks the email and, once a code
 * is required, a six-digit code, then locks the dialog and runs the lookup on the activity's
 * lifecycle scope. The lookup result either switches the dialog into code-verification mode
 * through the shared BooleanRef, or imports the returned URL and dismisses the dialog. Errors
 * appear on whichever field was active when the click began.
 */
package com.github.kr328.clash

import android.util.Patterns
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.lifecycle.lifecycleScope
import com.github.kr328.clash.util.MemberSubscriptionApi
import java.util.concurrent.CancellationException
import java.util.regex.Pattern
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import top.zhiyun2026.xiaoniao.meta.R

/**
 * verificationRequired is a mutable flag that persists across clicks, so the click after a
 * VerificationRequired result sends the entered code.
 */
class MemberSubscriptionClickListener(
    private val emailInput: AppCompatEditText, 
    private val codeInput: AppCompatEditText, 
    private val verificationRequired: Ref.BooleanRef, 
    private val activity: MainActivity, 
    private val submit: Button, 
    private val cancel: Button, 
    private val dialog: AlertDialog,
    private val api: MemberSubscriptionApi,
    private val importSubscription: suspend (String) -> Unit
) :View.OnClickListener {

        override fun onClick(view: View?) {
            val email = emailInput.text.toString().trim()
            val emailCode = codeInput.text.toString().trim()
            // Field that shows lookup and import errors for this attempt
            val activeInput = if (verificationRequired.element) codeInput else emailInput

            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                emailInput.error = activity.getString(R.string.member_invalid_email)
                return
            }
            // This check runs only in verification mode. For example, "12345" and "12a456" are
            // rejected, while "123456" passes.
            if (verificationRequired.element && !Pattern.compile("[0-9]{6}").matcher(emailCode).matches()) {
                codeInput.error = activity.getString(R.string.member_invalid_code)
                return
            }

            // Disabling every control and making the dialog non-cancelable stops a second lookup
            // or a dismissal while the coroutine is running.
            submit.isEnabled = false
            cancel.isEnabled = false
            emailInput.isEnabled = false
            codeInput.isEnabled = false
            dialog.setCancelable(false)

            activity.lifecycleScope.launch {
                try {
                    // Until verification is required, an empty string is sent as the code.
                    when (val result = api.lookup(email, if (verificationRequired.element) emailCode else "")) {
                        MemberSubscriptionApi.Lookup.VerificationRequired -> {
                            verificationRequired.element = true
                            codeInput.visibility = View.VISIBLE
                            // Clearing the field keeps leftover text from an earlier attempt out
                            // of the next submit.
                            codeInput.text?.clear()
                            submit.setText(R.string.member_verify_import)
                        }
                        is MemberSubscriptionApi.Lookup.Subscription -> {
                            try {
                                importSubscription(result.url)
                                dialog.dismiss()
                            } catch (e: CancellationException) {
                                // Cancellation is rethrown so that cancelling the lifecycle scope
                                // is not shown to the user as an import failure.
                                throw e
                            } catch (_: Exception) {
                                activeInput.error = activity.getString(R.string.member_import_failed)
                            }
                        }
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: MemberSubscriptionApi.LookupFailure) {
                    activeInput.error = e.message
                } catch (_: Exception) {
                    activeInput.error = activity.getString(R.string.member_lookup_failed)
                } finally {
                    // A successful import dismisses the dialog, so the controls are restored only
                    // when it is still showing. Once a code is expected, the email field stays
                    // locked.
                    if (dialog.isShowing) {
                        submit.isEnabled = true
                        cancel.isEnabled = true
                        emailInput.isEnabled = !verificationRequired.element
                        codeInput.isEnabled = true
                        dialog.setCancelable(true)
                        if (verificationRequired.element) {
                            codeInput.requestFocus()
                        }
                    }
                }
            }
        }
}
