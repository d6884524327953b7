/*
 * Runs the older Play services Google Sign-In in its own activity and returns the ID token or an
 * error through callbacks stored in the companion. launch saves both callbacks, then starts this
 * activity with the web client ID as an extra. onCreate reuses a cached account's token if it has
 * one that has not expired; otherwise it starts the sign-in intent. The sign-in result and a back
 * press both end in finishWithSuccess or finishWithError, which call the stored callback and then
 * finish.
 */
package co.vallalor.google

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task

/**
 * A helper activity for handling the legacy Google Sign-In flow.
 * It is used as a fallback when the CredentialManager-based sign-in fails
 * on older Android versions.
 */
class LegacyGoogleSignInActivity : AppCompatActivity() {
    companion object {
        private const val TAG = "LegacyGoogleSignInActivity"
        private const val EXTRA_WEB_CLIENT_ID = "web_client_id"

        /**
         * These are static so an activity the system builds from an Intent can reach the caller's
         * lambdas. launch must assign them before the activity runs, because reading an unassigned
         * lateinit throws.
         */
        lateinit var onSuccess: (String) -> Unit
        lateinit var onError: (Int, String) -> Unit

        /**
         * Launches the legacy Google Sign-In flow.
         *
         * @param activity The activity that initiates the sign-in
         * @param webClientId The Web Client ID used to request the ID token
         * @param onSuccess Callback with the ID token on successful sign-in
         * @param onError Callback with error code and message on failure
         */
        fun launch(
            activity: Activity,
            webClientId: String,
            onSuccess: (String) -> Unit = {},
            onError: (Int, String) -> Unit = { _, _ -> }
        ) {
            // Assigning these replaces the callbacks of any earlier launch that has not finished
            // yet.
            this.onSuccess = onSuccess
            this.onError = onError
            val intent = Intent(activity, LegacyGoogleSignInActivity::class.java)
            intent.putExtra(EXTRA_WEB_CLIENT_ID, webClientId)
            activity.startActivity(intent)
        }
    }

    /**
     * This is registered as a property initializer, so registration happens during construction,
     * before the activity reaches STARTED, which the activity result API requires.
     */
    private val signInLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
        handleSignInResult(task)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity waits for the result of the sign-in that its first instance started.
        if (savedInstanceState != null) return

        // Get the web client ID from the intent
        val webClientId = intent.getStringExtra(EXTRA_WEB_CLIENT_ID)
        // -1 is the local code for failures that carry no ApiException status.
        if (webClientId.isNullOrBlank()) {
            Log.e(TAG, "Web Client ID is required but not provided")
            finishWithError(-1, "Web Client ID is required")
            return
        }

        Log.d(TAG, "Initializing Google Sign-In with Web Client ID: $webClientId")

        // Check if user is already signed in
        val account = GoogleSignIn.getLastSignedInAccount(this)
        // A cached account with an unexpired, non-blank ID token finishes at once and never shows
        // the sign-in UI.
        if (account != null && !account.isExpired && !account.idToken.isNullOrBlank()) {
            Log.d(TAG, "User already signed in with valid ID token")
            finishWithSuccess(account.idToken!!)
            return
        }

        // Configure sign-in to request the user's ID, email, and ID token
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(webClientId)
            .requestEmail()
            .build()

        // Build a GoogleSignInClient with the options specified by gso
        val googleSignInClient = GoogleSignIn.getClient(this, gso)

        // Start the sign-in flow
        Log.d(TAG, "Starting sign-in flow")
        signInLauncher.launch(googleSignInClient.signInIntent)
    }

    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            // For a failed task, getResult throws ApiException, which the catch below reports with
            // its status code.
            val account = completedTask.getResult(ApiException::class.java)
            val idToken = account?.idToken

            // A successful account can still lack an ID token. That case is reported as an error
            // rather than as an empty success.
            if (idToken.isNullOrBlank()) {
                Log.e(TAG, "Sign in successful but no ID token received")
                finishWithError(-1, "No ID token received")
            } else {
                Log.d(TAG, "Sign in successful, ID token obtained")
                finishWithSuccess(idToken)
            }
        } catch (e: ApiException) {
            // The ApiException status code indicates the detailed failure reason.
            Log.e(TAG, "Sign in failed with code: ${e.statusCode}", e)
            finishWithError(e.statusCode, e.message ?: "Sign in failed")
        }
    }

    /**
     * A back press reports a cancellation with code -1 to the stored onError.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finishWithError(-1, "User cancelled sign-in")
    }

    /**
     * The callback runs before finish, so the caller receives the token while this activity is
     * still alive.
     */
    private fun finishWithSuccess(idToken: String) {
        // Report the result to the caller
        onSuccess(idToken)
        finish()
    }

    private fun finishWithError(errorCode: Int, errorMessage: String) {
        // Report the error to the caller
        onError(errorCode, errorMessage)
        finish()
    }
}
