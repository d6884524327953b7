/*
 * Stand-in for Google's sign-in service (its servers, the Play services app and the device's
 * accounts), which is not on these machines. SignInService is the credential provider that
 * androidx.credentials builds from the manifest's CREDENTIAL_PROVIDER_KEY entry on a device without
 * the framework credential service; answer does the Play services sign-in screen's part for the
 * intent that LegacyGoogleSignInActivity starts. Both sign in the first "com.google" account that
 * AccountManager holds, with an unsigned JWT whose audience is the requested server client id and
 * whose nonce is the request's; with no such account they fail as the service does.
 * failBottomSheet fails the GetGoogleIdOption request alone; credentialType is the type answered.
 */
package signinservice

import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.auth.api.signin.internal.SignInConfiguration
import com.google.android.gms.auth.api.signin.internal.zbn
import com.google.android.gms.common.api.Status
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONArray
import org.json.JSONObject
import java.util.Base64
import java.util.concurrent.Executor

class SignInService(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {
    companion object {
        var failBottomSheet = false
        var credentialType = GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL

        private fun account(context: Context) =
            AccountManager.get(context).getAccountsByType("com.google").firstOrNull()?.name

        private fun idToken(email: String, audience: String?, nonce: String?): String {
            val now = System.currentTimeMillis() / 1000
            val claims = JSONObject().put("iss", "https://accounts.google.com").put("aud", audience)
                .put("sub", userId(email)).put("email", email).put("nonce", nonce)
                .put("iat", now).put("exp", now + 3600)
            val encoder = Base64.getUrlEncoder().withoutPadding()
            return listOf("""{"alg":"none","typ":"JWT"}""", claims.toString())
                .joinToString(".", postfix = ".") { encoder.encodeToString(it.toByteArray()) }
        }

        private fun userId(email: String) = email.hashCode().toUInt().toString()

        /** The sign-in screen's result for a Play services sign-in intent. */
        fun answer(context: Context, signInIntent: Intent): Intent {
            val config = signInIntent.getBundleExtra("config")!!
                .getParcelable<SignInConfiguration>("config")!!.zba()
            val email = account(context) ?: return Intent()
                .putExtra("googleSignInStatus", Status(GoogleSignInStatusCodes.SIGN_IN_FAILED))
            val json = JSONObject().put("id", userId(email)).put("email", email)
                .put("tokenId", idToken(email, config.serverClientId, null))
                .put("expirationTime", System.currentTimeMillis() / 1000 + 3600)
                .put("obfuscatedIdentifier", userId(email)).put("grantedScopes", JSONArray())
            val account = GoogleSignInAccount.zab(json.toString())!!
            zbn.zbc(context).zbe(config, account)
            return Intent().putExtra("googleSignInAccount", account)
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
        }
    }

    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>
    ) {
        val option = request.credentialOptions[0]
        val email = account(context)
        executor.execute {
            if (email == null || failBottomSheet && option is GetGoogleIdOption) {
                callback.onError(NoCredentialException("No credentials available"))
            } else {
                val token = if (option is GetGoogleIdOption) idToken(email, option.serverClientId, option.nonce)
                else (option as GetSignInWithGoogleOption).let { idToken(email, it.serverClientId, it.nonce) }
                val credential = GoogleIdTokenCredential.Builder().setId(email).setIdToken(token).build()
                callback.onResult(GetCredentialResponse(CustomCredential(credentialType, credential.data)))
            }
        }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>
    ) = throw UnsupportedOperationException()

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>
    ) = throw UnsupportedOperationException()
}

