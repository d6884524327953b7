/*
 * Runs Google sign-in for a Unity game through Credential Manager and reports the result to a
 * Unity object by name. launch records the target object and starts a bottom-sheet request built
 * from GetGoogleIdOption. If that request fails, performSignIn calls itself once with a Sign in
 * with Google button option. If the second request also fails and the SDK is below 30, control
 * passes to LegacyGoogleSignInActivity. Results reach Unity as OnGoogleSignInSuccess with the ID
 * token, or as OnGoogleSignInFailed with an error message.
 */
package co.vallalor.google

import android.app.Activity
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialOption
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.unity3d.player.UnityPlayer

object GoogleSignInLauncher {
    /**
     * Name of the Unity object that every sendUnityMessage call targets. Each launch overwrites
     * it, so a later launch also redirects the replies of an earlier request that is still
     * pending.
     */
    private var unityObjectName: String = "UnityGoogleSignInBridge"

    /**
     * JvmStatic makes this callable as a plain static method from Java or Unity. There is no
     * JvmOverloads, so the default for unityObjectName does not create a two-argument Java
     * overload.
     */
    @JvmStatic
    fun launch(
        activity: Activity,
        webClientId: String,
        unityObjectName: String = "UnityGoogleSignInBridge"
    ) {
        // This must be stored before the request starts, because the asynchronous callbacks read
        // the field, not this parameter.
        this.unityObjectName = unityObjectName
        performSignIn(activity, webClientId)
    }

    /**
     * Initiates the sign-in flow with fallback support.
     * @param fallback If true, uses Sign in with Google button flow. If false, uses bottom drawer flow.
     */
    private fun performSignIn(
        activity: Activity,
        webClientId: String,
        fallback: Boolean = false
    ) {
        // A new CredentialManager is created on each call, including the fallback retry, so no
        // manager state is kept between attempts.
        val credentialManager = CredentialManager.create(activity)

        // Callbacks are delivered on the main thread, so the fallback retry and the legacy
        // startActivity both run on the UI thread.
        val resultExecutor = ContextCompat.getMainExecutor(activity)

        // Choose the appropriate credential option
        val signInOption = if (fallback) {
            // The fallback shows the explicit Sign in with Google flow for the same server client
            // ID, with a newly generated nonce.
            createSignInWithGoogleButtonOption(webClientId)
        } else {
            // The primary option lists every Google account on the device, not only ones already
            // authorized. It never auto-selects and asks for an ID token for webClientId with a
            // fresh nonce.
            createSignInWithGoogleOption(webClientId)
        }

        // Prepare the request
        val request = createCredentialRequest(signInOption)

        // Handle the credential response
        val callback = createCredentialCallback(
            onSuccess = { result ->
                if (fallback) {
                    Log.i(TAG, "Fallback sign-in successful")
                }
                handleSignInSuccess(result)
            },
            onError = { exception ->
                if (fallback) {
                    // Below API 30, a failed fallback moves on to the Play services flow. For
                    // example, API 29 opens LegacyGoogleSignInActivity, while API 33 reports
                    // OnGoogleSignInFailed with the exception message.
                    if (Build.VERSION.SDK_INT < 30) {
                        Log.i(TAG, "Since Android version is less than 30 legacy sign-in is being used")
                        performLegacySignIn(activity, webClientId)
                    } else {
                        Log.e(TAG, "Fallback sign-in also failed", exception)
                        sendUnityMessage("OnGoogleSignInFailed", exception.message ?: "Sign-in failed")
                    }
                } else {
                    Log.w(TAG, "Primary sign-in failed, trying fallback", exception)
                    // Retries at most once: with fallback set to true, the error path above never
                    // reaches this branch again.
                    performSignIn(activity, webClientId, fallback = true)
                }
            }
        )


        // Launch the sign-in flow
        credentialManager.getCredentialAsync(
            context = activity,
            request = request,
            cancellationSignal = null,
            executor = resultExecutor,
            callback = callback,
        )
    }

    private fun performLegacySignIn(
        activity: Activity,
        webClientId: String
    ) {
        // The legacy status code is discarded; only the message is forwarded to Unity.
        LegacyGoogleSignInActivity.launch(
            activity = activity,
            webClientId = webClientId,
            onSuccess = { idToken ->
                sendUnityMessage("OnGoogleSignInSuccess", idToken)
            },
            onError = { _, message ->
                Log.e(TAG, message)
                sendUnityMessage("OnGoogleSignInFailed", message)
            }
        )
    }

    /**
     * Creates the credential request with the given option.
     */
    private fun createCredentialRequest(signInOption: CredentialOption) =
        GetCredentialRequest.Builder()
            .addCredentialOption(signInOption)
            .build()

    /**
     * Creates the credential response callback with success and error handlers.
     */
    private fun createCredentialCallback(
        onSuccess: (GetCredentialResponse) -> Unit,
        onError: (GetCredentialException) -> Unit
    ): CredentialManagerCallback<GetCredentialResponse, GetCredentialException> =
        object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
            // Both overrides only forward to the lambdas, so performSignIn's closures decide what
            // happens next: fallback, legacy sign-in or a failure report.
            override fun onResult(result: GetCredentialResponse) {
                onSuccess(result)
            }

            override fun onError(e: GetCredentialException) {
                onError(e)
            }
        }

    /**
     * Handles a successful sign-in result by extracting the ID token and notifying Unity.
     */
    private fun handleSignInSuccess(response: GetCredentialResponse) {
        // Catching Throwable turns a bad credential type or a parse error into an
        // OnGoogleSignInFailed message, so nothing is thrown on the main-thread callback.
        try {
            val idToken = extractIdToken(response)
            sendUnityMessage("OnGoogleSignInSuccess", idToken)
        } catch (e: Throwable) {
            Log.e(TAG, "Failed to extract ID token", e)
            sendUnityMessage("OnGoogleSignInFailed", e.message ?: "Failed to extract ID token")
        }
    }

    /**
     * Extracts the Google ID Token from the sign-in credential response.
     */
    private fun extractIdToken(response: GetCredentialResponse): String {
        val credential = response.credential
        // Only a CustomCredential of the Google ID token type is accepted. Any other credential
        // type falls through to the exception below.
        if (credential is CustomCredential &&
            credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) {
            // createFrom parses the credential's Bundle. If it throws, handleSignInSuccess catches
            // the error and reports it.
            val googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.data)
            return googleIdTokenCredential.idToken
        }
        throw IllegalStateException("Unexpected or unrecognized credential type")
    }

    /**
     * Build the primary "bottom drawer" sign-in flow option.
     */
    private fun createSignInWithGoogleOption(webClientId: String): GetGoogleIdOption =
        GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId(webClientId)
            .setNonce(createHashedNonce())
            .setAutoSelectEnabled(false)
            .build()

    /**
     * Build the fallback "Sign in with Google" button flow option.
     */
    private fun createSignInWithGoogleButtonOption(webClientId: String): GetSignInWithGoogleOption =
        GetSignInWithGoogleOption.Builder(webClientId)
            .setNonce(createHashedNonce())
            .build()

    /**
     * Sends a message to Unity.
     */
    private fun sendUnityMessage(method: String, message: String) {
        // Any Throwable from the Unity bridge is logged and swallowed, so reporting a result never
        // throws back into the sign-in callbacks.
        try {
            UnityPlayer.UnitySendMessage(
                unityObjectName,
                method,
                message
            )
        } catch (tr: Throwable) {
            Log.e(TAG, "UnitySendMessage failed for $method", tr)
        }
    }
}
