/*
 * Shows one button that opens a member-subscription dialog with an email field and a hidden code
 * field. The dialog's behaviour comes from MemberSubscriptionShowListener, which receives the
 * dialog, both inputs, a fresh BooleanRef, the activity, a MemberSubscriptionApi and
 * importSubscription as its callback. importSubscription downloads the found subscription into the
 * profiles folder.
 */
package com.github.kr328.clash

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import com.github.kr328.clash.util.MemberSubscriptionApi
import java.io.File
import java.net.URL
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.zhiyun2026.xiaoniao.meta.R

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(Button(this).apply { setText(R.string.member_subscription); setOnClickListener { showMemberDialog() } })
    }

    private fun showMemberDialog() {
        val emailInput = AppCompatEditText(this)
        val codeInput = AppCompatEditText(this).apply { visibility = View.GONE }
        val dialog = AlertDialog.Builder(this).setTitle(R.string.member_subscription)
            .setView(LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; addView(emailInput); addView(codeInput) })
            .setPositiveButton(R.string.member_import, null).setNegativeButton(android.R.string.cancel, null).create()
        // lookup appends member/subscription straight onto this string, so the resource must end
        // in a slash: a base ending in /api/ gives /api/member/subscription.
        val api = MemberSubscriptionApi(getString(R.string.member_api_url))
        dialog.setOnShowListener(MemberSubscriptionShowListener(dialog, emailInput, codeInput, Ref.BooleanRef(), this, api, ::importSubscription))
        dialog.show()
    }

    private suspend fun importSubscription(url: String) = withContext(Dispatchers.IO) {
        // A millisecond timestamp names each file, so a later import adds a new profile rather
        // than replacing an earlier one. mkdirs creates the folder on first use.
        File(filesDir, "profiles").apply { mkdirs() }.resolve("${System.currentTimeMillis()}.yaml").writeText(URL(url).readText())
    }
}
