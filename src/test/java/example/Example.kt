/*
 * The example: does Unity's part under Robolectric. It puts the account given on the command line
 * on the device (none when -Daccount is left out) and starts UnityActivity, which calls
 * GoogleSignInLauncher.launch as Unity does; the UnityPlayer stand-in prints what reaches the
 * Unity object. -DfailBottomSheet=true makes the sign-in service stand-in fail the first option.
 */
package example

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.os.Bundle
import android.os.Looper
import co.vallalor.google.GoogleSignInLauncher
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import signinservice.SignInService

@RunWith(RobolectricTestRunner::class)
class Example {
    class UnityActivity : Activity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            val webClientId = System.getProperty("webClientId", "")
            val unityObjectName = System.getProperty("unityObjectName")
            if (unityObjectName == null) GoogleSignInLauncher.launch(this, webClientId)
            else GoogleSignInLauncher.launch(this, webClientId, unityObjectName)
        }
    }

    @Test
    fun run() {
        // a device without the framework credential service, where androidx.credentials asks the stand-in
        ShadowServiceManager.setServiceAvailability("credential", false)
        System.getProperty("account")?.let {
            AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(Account(it, "com.google"), null, null)
        }
        SignInService.failBottomSheet = System.getProperty("failBottomSheet") == "true"
        Robolectric.buildActivity(UnityActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
