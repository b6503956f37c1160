/*
 * Posts the email and code as a JSON body to member/subscription on the IO dispatcher and turns
 * the reply into a Lookup. HTTP 200 gives VerificationRequired or a Subscription URL. Any other
 * status throws LookupFailure carrying the server's message.
 */
package com.github.kr328.clash.util

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MemberSubscriptionApi(private val baseUrl: String) {
    sealed class Lookup {
        object VerificationRequired : Lookup()
        class Subscription(val url: String) : Lookup()
    }

    class LookupFailure(message: String) : Exception(message)

    suspend fun lookup(email: String, code: String): Lookup = withContext(Dispatchers.IO) {
        val connection = URL(baseUrl + "member/subscription").openConnection() as HttpURLConnection
        /**
         * Enabling output makes HttpURLConnection send the request as a POST.
         */
        connection.doOutput = true
        connection.outputStream.use { it.write(JSONObject().put("email", email).put("code", code).toString().toByteArray()) }
        val ok = connection.responseCode == HttpURLConnection.HTTP_OK
        val body = JSONObject((if (ok) connection.inputStream else connection.errorStream).bufferedReader().readText())
        when {
            !ok -> throw LookupFailure(body.getString("message"))
            // optBoolean reads a missing flag as false, so a 200 reply without the flag must carry
            // url.
            body.optBoolean("verification_required") -> Lookup.VerificationRequired
            else -> Lookup.Subscription(body.getString("url"))
        }
    }
}
