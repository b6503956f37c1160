/*
 * Runs MainActivity under Robolectric against MemberServer, which is started once as a separate
 * java process that all tests share. The tests drive the dialog through its email, code and error
 * paths. Each test builds a fresh activity and looks up the dialog, its two inputs and its
 * positive button. submit types, clicks and idles the main looper, and codeStep also reads the
 * code the server prints.
 */
package com.github.kr328.clash

import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowDialog.getLatestDialog
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import top.zhiyun2026.xiaoniao.meta.R.string.*

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    companion object {
        val server = ProcessBuilder("java", "stubs/MemberServer.java", "a@b.org=file:pom.xml", "c@b.org=file:-").start()
        /**
         * Reading the first line waits for the server's Listening line. That keeps requests from
         * racing its startup, and later readLine calls see only EMAIL CODE lines.
         */
        val codes = server.inputStream.bufferedReader().apply { readLine() }
        @AfterClass @JvmStatic fun stop() = server.destroy()
    }

    val activity = Robolectric.setupActivity(MainActivity::class.java)
    val dialog = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).performClick().let { getLatestDialog() as AlertDialog }
    val form = dialog.findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as ViewGroup
    val email = form.getChildAt(0) as EditText
    val code = form.getChildAt(1) as EditText
    val positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE)

    fun submit(input: EditText, text: String): String {
        input.setText(text)
        idleMainLooper()
        positive.performClick()
        while (dialog.isShowing && !positive.isEnabled) idleMainLooper()
        // Returns the text "null" when the input has no error.
        return "${input.error}"
    }

    fun codeStep(mail: String) = submit(email, mail).let { codes.readLine().substringAfter(' ') }

    fun text(id: Int) = activity.getString(id)

    @Test fun opensDialog() = assertTrue(dialog.isShowing && !code.isShown)

    @Test fun asksForCode() {
        codeStep("a@b.org")
        assertTrue(code.isShown && !email.isEnabled && "${positive.text}" == text(member_verify_import))
    }

    @Test fun importsSubscription() {
        submit(code, codeStep("a@b.org"))
        assertFalse(dialog.isShowing)
        assertEquals(File("pom.xml").readText(), File(activity.filesDir, "profiles").listFiles()!!.single().readText())
    }

    @Test fun showsErrors() {
        assertEquals(text(member_invalid_email), submit(email, "a@"))
        assertEquals("Unknown email", submit(email, "x@b.org"))
        val right = codeStep("c@b.org")
        assertEquals(text(member_invalid_code), submit(code, "12345"))
        // Adding one modulo a million and padding to six digits always gives a different six-digit
        // code; for example, 999999 becomes 000000.
        assertEquals("Wrong code", submit(code, "%06d".format((right.toInt() + 1) % 1000000)))
        assertEquals(text(member_import_failed), submit(code, right))
    }
}
