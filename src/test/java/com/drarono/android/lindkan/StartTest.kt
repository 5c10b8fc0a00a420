package com.drarono.android.lindkan

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/** Android creates LindkanApplication and MainActivity, which join the channel to TunnelServer. */
class StartTest : AppHarness() {
    @Test
    fun startJoinsTheChannelToTunnelServer() {
        // Android must build the application class the manifest names.
        assertTrue(RuntimeEnvironment.getApplication() is LindkanApplication)
        // An unknown method is answered with null. It is not answered as notImplemented, which
        // call would return as the string.
        assertNull(call("noSuchMethod"))
        login()
        assertEquals(true, call("isLogged"))
    }
}
