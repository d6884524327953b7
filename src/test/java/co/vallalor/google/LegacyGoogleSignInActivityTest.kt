/*
 * Tests LegacyGoogleSignInActivity, which LegacyGoogleSignInActivity.launch starts from a host
 * activity with a token callback and an error callback. Each test builds the activity from the
 * intent the host started. It then answers the sign-in intent that activity started for result,
 * either through SignInService.answer or with hand-made data. The tests check which callback
 * fires, with what code and message, and that the activity finishes every time. One test lowers
 * SDK_INT to drive GoogleSignInLauncher's fallback into this activity.
 */
package co.vallalor.google

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Looper
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.internal.zbn
import com.google.android.gms.common.api.Status
import com.unity3d.player.UnityPlayer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import signinservice.SignInService

@RunWith(RobolectricTestRunner::class)
class LegacyGoogleSignInActivityTest {
    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        .also { zbn.zbc(it).zbd() } // signs out the account that an earlier test cached
    /**
     * The callbacks append here in arrival order, so the assertions can compare whole lists,
     * including the order of failures.
     */
    private val tokens = mutableListOf<String>()
    private val errors = mutableListOf<Pair<Int, String>>()

    private fun addAccount() =
        AccountManager.get(host).addAccountExplicitly(Account("player@example.com", "com.google"), null, null)

    private fun start(webClientId: String): LegacyGoogleSignInActivity {
        LegacyGoogleSignInActivity.launch(host, webClientId, { tokens.add(it) }, { code, message -> errors.add(code to message) })
        return startLegacyActivity()
    }

    /**
     * nextStartedActivity removes the intent it returns, so each call needs a fresh launch before
     * it. The extras that launch put on that intent reach the built activity's onCreate.
     */
    private fun startLegacyActivity() =
        Robolectric.buildActivity(LegacyGoogleSignInActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()

    /** Answers the sign-in intent that the activity started, by the stand-in or with the given data. */
    private fun answer(activity: Activity, data: ((Intent) -> Intent)? = null) {
        val signInIntent = shadowOf(activity).nextStartedActivityForResult.intent
        // The result code is always RESULT_OK. Success or failure is carried by the
        // googleSignInStatus extra in the data, as SignInService.answer sets it when no account
        // exists.
        shadowOf(activity).receiveResult(signInIntent, Activity.RESULT_OK, data?.invoke(signInIntent) ?: SignInService.answer(activity, signInIntent))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun audience(token: String) =
        JSONObject(String(java.util.Base64.getUrlDecoder().decode(token.split(".")[1]))).getString("aud")

    @Test
    fun signInResultReturnsTokenForClientId() {
        addAccount()
        val activity = start("client-1")
        answer(activity)
        assertEquals("client-1", audience(tokens.single()))
        // After delivering the token, the activity must close itself.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun failedFallbackBelowSdk30SignsInThroughLegacyActivity() {
        // SDK_INT is a static field shared by later tests, so the finally block sets it back.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 29)
        try {
            // With no credential service and no account yet, both credential requests fail. Below
            // SDK 30, this test expects the launcher to start the legacy activity instead of
            // reporting the failure.
            org.robolectric.shadows.ShadowServiceManager.setServiceAvailability("credential", false)
            UnityPlayer.messages.clear()
            GoogleSignInLauncher.launch(host, "client-1", "Bridge")
            shadowOf(Looper.getMainLooper()).idle()
            // The account is added only after the credential attempts have failed, so only the
            // legacy sign-in can succeed.
            addAccount()
            answer(startLegacyActivity())
            val message = UnityPlayer.messages.single()
            // Here the token reaches the Unity object named Bridge, not the tokens list.
            assertEquals("client-1", audience(message.removePrefix("Bridge OnGoogleSignInSuccess ")))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }

    @Test
    fun cachedAccountAnswersWithoutSignInScreenUntilItExpires() {
        addAccount()
        answer(start("client-1"))
        // The first answer stored the account, so this start delivers a token and finishes without
        // any sign-in intent to answer. That is why tokens already holds 2.
        val activity = start("client-1")
        assertEquals(2, tokens.size)
        assertTrue(activity.isFinishing)
        // Storing an account with expirationTime 0 makes the stored sign-in stale. The next start
        // must show the sign-in screen again, and the fresh token carries client-1 as its
        // audience.
        val expired = JSONObject().put("id", "1").put("tokenId", "expired").put("expirationTime", 0)
            .put("obfuscatedIdentifier", "1").put("grantedScopes", JSONArray())
        zbn.zbc(host).zbe(GoogleSignInOptions.DEFAULT_SIGN_IN, GoogleSignInAccount.zab(expired.toString())!!)
        answer(start("client-1"))
        assertEquals("client-1", audience(tokens.last()))
    }

    @Test
    fun failuresReachOnErrorAndFinish() {
        // An empty client id fails at once. The no-account answer arrives as code 12500 with the
        // message "12500: ", and back becomes "User cancelled sign-in". Errors must list these
        // four cases in that order.
        val empty = start("")
        val noAccount = start("client-1")
        answer(noAccount)
        val noToken = start("client-1")
        // The status says success, but the account JSON has no tokenId, so no ID token can be
        // delivered.
        answer(noToken) {
            val json = JSONObject().put("id", "1").put("expirationTime", 0).put("obfuscatedIdentifier", "1")
                .put("grantedScopes", JSONArray())
            Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zab(json.toString()))
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
        }
        val back = start("client-1")
        back.onBackPressed()
        assertEquals(
            listOf(-1 to "Web Client ID is required", 12500 to "12500: ", -1 to "No ID token received", -1 to "User cancelled sign-in"),
            errors
        )
        assertTrue(listOf(empty, noAccount, noToken, back).all { it.isFinishing })
        assertTrue(tokens.isEmpty())
    }
}
