package co.vallalor.google

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LegacyGoogleSignInActivityTest {
    private val errors = mutableListOf<Pair<Int, String>>()

    private fun start(webClientId: String): LegacyGoogleSignInActivity {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        LegacyGoogleSignInActivity.launch(host, webClientId, onError = { code, message -> errors.add(code to message) })
        val intent = shadowOf(host).nextStartedActivity
        return Robolectric.buildActivity(LegacyGoogleSignInActivity::class.java, intent).setup().get()
    }

    @Test
    fun emptyWebClientIdFailsAndFinishes() {
        val activity = start("")
        assertEquals(listOf(-1 to "Web Client ID is required"), errors)
        assertTrue(activity.isFinishing)
    }
}
