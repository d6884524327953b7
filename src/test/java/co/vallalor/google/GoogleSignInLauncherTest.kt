/*
 * Tests GoogleSignInLauncher.launch under Robolectric. Each test sets SignInService's switches and
 * the device's accounts, then calls launch. It then drains the main looper and reads what
 * UnityPlayer.messages recorded. A success message carries the ID token, and claims() decodes that
 * token to check the audience and nonce.
 */
package co.vallalor.google

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.os.Looper
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.unity3d.player.UnityPlayer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import signinservice.SignInService
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class GoogleSignInLauncherTest {
    /**
     * JUnit makes a new instance for each test, so this block runs before every test. It resets
     * the static flags and the recorded messages, which would otherwise carry over from earlier
     * tests.
     */
    private val activity = run {
        // a device without the framework credential service, where androidx.credentials asks the stand-in
        ShadowServiceManager.setServiceAvailability("credential", false)
        UnityPlayer.messages.clear()
        SignInService.failBottomSheet = false
        SignInService.credentialType = GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    private fun addAccount() =
        AccountManager.get(activity).addAccountExplicitly(Account("player@example.com", "com.google"), null, null)

    private fun launch(unityObjectName: String = "Bridge") {
        GoogleSignInLauncher.launch(activity, "client-1", unityObjectName)
        // Idling the main looper lets queued work, including the credential result, finish before
        // the assertions read messages.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * single() throws unless exactly one message arrived. The success prefix is stripped, and
     * index 1 of the dot-split token is its claims segment, decoded from base64url to JSON.
     */
    private fun claims() = JSONObject(String(Base64.getUrlDecoder().decode(
        UnityPlayer.messages.single().removePrefix("Bridge OnGoogleSignInSuccess ").split(".")[1])))

    @Test
    fun bottomSheetSignInSendsTokenForClientIdAndNonce() {
        addAccount()
        launch()
        assertEquals("client-1", claims().getString("aud"))
        assertTrue(claims().getString("nonce").matches(Regex("[0-9a-f]{64}")))
    }

    @Test
    fun failedBottomSheetFallsBackToButtonOptionOnce() {
        addAccount()
        // SignInService now rejects only the GetGoogleIdOption request. A single success message
        // therefore shows that launch retried with the other option exactly once.
        SignInService.failBottomSheet = true
        launch()
        assertEquals("client-1", claims().getString("aud"))
    }

    @Test
    fun failedFallbackSendsExceptionMessage() {
        // With no account added, SignInService fails both requests, and the exception's message
        // follows the failure prefix.
        launch()
        assertEquals(listOf("Bridge OnGoogleSignInFailed No credentials available"), UnityPlayer.messages)
    }

    @Test
    fun credentialOfAnotherTypeIsRejected() {
        addAccount()
        // SignInService still answers, but under a credential type the launcher does not accept.
        SignInService.credentialType = "other"
        launch()
        assertEquals(listOf("Bridge OnGoogleSignInFailed Unexpected or unrecognized credential type"), UnityPlayer.messages)
    }

    @Test
    fun secondLaunchRedirectsReplies() {
        addAccount()
        // This launch is not idled, so it is still pending when the second one starts. The
        // assertion expects two replies, both addressed to Second, the most recent object name.
        GoogleSignInLauncher.launch(activity, "client-1", "First")
        launch("Second")
        assertEquals(listOf("Second", "Second"), UnityPlayer.messages.map { it.substringBefore(" ") })
    }

    @Test
    fun noncesAreFreshSha256Hex() {
        // A SHA-256 digest in hex is 64 lowercase characters, and two nonces made in a row must
        // differ.
        val nonces = List(2) { createHashedNonce() }
        assertTrue(nonces.all { it.matches(Regex("[0-9a-f]{64}")) })
        assertNotEquals(nonces[0], nonces[1])
    }
}
