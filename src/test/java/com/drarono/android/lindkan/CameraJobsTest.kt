package com.drarono.android.lindkan

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Login, devices, connection, sensor, video, pan-tilt head, music and event lists, each from the Dart side through MainActivity to the camera stand-in. */
class CameraJobsTest : AppHarness() {
    @Test
    fun loginIsPushedAndAnswered() {
        login()
        assertEquals(true, call("isLogged"))
        // With the camera file gone, the app reports being logged out, both as a push and in the
        // next answer.
        camera.delete()
        assertEquals(false, push("isLogged").arguments)
        assertEquals(false, call("isLogged"))
    }

    @Test
    fun deviceListIsPushedWhileLoggedIn() {
        login()
        // These two uids are the devices listed in the camera template.
        assertEquals(listOf("CAM-1", "CAM-2"), push("deviceList").arguments)
    }

    @Test
    fun connectionFollowsTheDevice() {
        login()
        // An unknown uid and a missing uid both answer false without throwing.
        assertEquals(false, call("connectDevice", mapOf("uid" to "CAM-9")))
        assertEquals(false, call("connectDevice", emptyMap<String, Any>()))
        assertEquals(true, call("connectDevice", mapOf("uid" to "CAM-1")))
        // disconnectDevice answers null. The camera log confirms it, and a new device can connect
        // afterwards.
        assertNull(call("disconnectDevice"))
        cameraSays("disconnected")
        assertEquals(true, call("connectDevice", mapOf("uid" to "CAM-2")))
        // Removing the connected device's line makes the app notice it is gone and push
        // deviceDisconnect.
        editCamera { it.replace("device CAM-2\n", "") }
        push("deviceDisconnect")
    }

    @Test
    fun dhtIsReadAndPushed() {
        connect()
        // refreshDht answers null. The reading comes later as a push, with Float values.
        assertNull(call("refreshDht"))
        assertEquals(mapOf("temperature" to 21.5f, "humidity" to 40f), push("dht").arguments)
        // Editing the file makes the next push carry the new values, with no further refresh call.
        editCamera { it.replace("dht 21.5 40.0", "dht 25.0 55.5") }
        assertEquals(mapOf("temperature" to 25f, "humidity" to 55.5f), push("dht").arguments)
    }

    @Test
    fun liveVideoGoesThroughTheDecoderOfEachNewSurface() {
        connect()
        showSurface()
        assertEquals(true, call("startVideo"))
        // The test first waits for more than 3 frames through the decoder.
        await("decoded frames") { decodedFrames.get().takeIf { it > 3 } }
        showSurface()
        val before = decodedFrames.get()
        // More than 3 frames past the count taken before must go through after the second
        // showSurface, so decoding goes on after the surface is replaced.
        await("frames after the new surface") { decodedFrames.get().takeIf { it > before + 3 } }
        assertNull(call("stopVideo"))
        cameraSays("live video stopped")
    }

    @Test
    fun panTiltHeadTurnsAndStops() {
        connect()
        // For each direction, the head turns, waits 300 ms, and stops, and the camera logs both
        // steps.
        for ((method, direction) in listOf("turnLeft" to "left", "turnRight" to "right", "turnUp" to "up", "turnDown" to "down")) {
            assertNull(call(method))
            cameraSays("ptz turning $direction")
            Thread.sleep(300)
            assertNull(call("turnStop"))
            cameraSays("ptz stop")
        }
    }

    @Test
    fun musicLibraryListsFavouritesAndPlayList() {
        connect()
        // The channel gives untyped lists and maps, so the cast is unchecked.
        @Suppress("UNCHECKED_CAST")
        fun library() = call("getMusicList") as List<Map<String, Any>>
        // The library holds ids 1 to 22 in order.
        assertEquals((1..22).toList(), library().map { it["id"] })
        // duration arrives as a Short, so the expected value must be a Short for the maps to be
        // equal.
        assertEquals(mapOf("id" to 2, "duration" to 180.toShort(), "isFavorite" to false, "isOnFocus" to false, "name" to "Track 02"), library()[1])
        assertEquals(true, call("setFavoriteMusic", mapOf("ids" to arrayListOf(2, 21))))
        // Only the ids just marked favourite come back with isFavorite true.
        assertEquals(listOf(2, 21), library().filter { it["isFavorite"] == true }.map { it["id"] })
        // The call with a single id and no favorite entry is refused; the call that passes
        // favorite 1 is accepted.
        assertEquals(false, call("setMusicPlayList", mapOf("ids" to arrayListOf(2))))
        assertEquals(true, call("setMusicPlayList", mapOf("ids" to arrayListOf(21, 2), "favorite" to 1)))
        // The status echoes the favorite value the play list was set with.
        assertEquals(1, (call("getMusicStatus") as Map<*, *>)["isShowFavorite"])
        cameraSays("play list set, 2 tracks")
    }

    @Test
    fun musicPlayerPlaysPausesAndEnds() {
        connect()
        assertEquals(true, call("setMusicPlayMode", mapOf("playMode" to 1)))
        // An id outside the library is refused with false.
        assertEquals(false, call("startMusic", mapOf("id" to 99)))
        assertEquals(true, call("startMusic", mapOf("id" to 1)))
        // Position, duration and id are pushed once the track plays.
        assertEquals(mapOf("duration" to 2, "position" to 1, "id" to 1), push("musicPosition").arguments)
        assertEquals(true, call("pauseMusic"))
        assertEquals(false, (call("getMusicStatus") as Map<*, *>)["isPlaying"])
        assertEquals(true, call("resumeMusic"))
        assertEquals(true, (call("getMusicStatus") as Map<*, *>)["isPlaying"])
        // musicEof is pushed when the track ends, after which the status shows it stopped.
        push("musicEof")
        assertEquals(false, (call("getMusicStatus") as Map<*, *>)["isPlaying"])
        assertEquals(true, call("stopMusic"))
    }

    @Test
    fun playbackListHoldsTheDaysEvents() {
        connect()
        // The list comes from the day string passed in and holds 22 events.
        val day = call("getPlaybackList", mapOf("dateString" to "2026-12-01")) as List<*>
        assertEquals(22, day.size)
        assertEquals(mapOf("type" to 81, "timestamp" to 1796126400, "status" to 1, "duration" to 1), day[0])
        cameraSays("listed 22 events from")
        // Every event after the first has type 17.
        assertTrue(day.drop(1).all { (it as Map<*, *>)["type"] == 17 })
        // Without a dateString the call answers null.
        assertNull(call("getPlaybackList"))
    }
}
