/*
 * Checks the ipcamera_ctrl message classes against hand-built little-endian byte layouts. Requests
 * are encoded with toByteArray and compared byte for byte, and several are decoded back with
 * fromByteArray to equal objects. Responses are decoded from bytes, compared with objects built
 * directly, and encoded again to the same bytes. The multi-record responses check their headers,
 * each record, and how short or cut input is handled.
 */
package com.drarono.ipcamera_ctrl

import com.drarono.lindtunnel.LindTunnel.CodecFormat
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Each message against the little-endian byte layout its class comment gives.
 */
class IOCtrlMessagesTest {
    /**
     * The buffer starts zeroed. fill writes from position 0 with relative puts, and its position
     * calls skip to later field offsets. Bytes it never writes stay 0, and array() returns the
     * whole array whatever the final position.
     */
    private fun le(size: Int, fill: ByteBuffer.() -> Unit): ByteArray =
        ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).apply(fill).array()

    @Test
    fun requestsEncodeToTheirLayouts() {
        // The base request is 4 zero bytes.
        assertArrayEquals(ByteArray(4), IOCtrlRequest().toByteArray())
        // A 12-byte message whose first int holds the argument 7; the other 8 bytes are zero.
        assertArrayEquals(le(12) { putInt(7) }, IOCtrlVideoStartReq(7u).toByteArray())
        // LDT_PTZ_UP encodes as 3, followed by the three given values as ints.
        assertArrayEquals(
            le(20) { putInt(3).putInt(5).putInt(6).putInt(7) },
            IOCtrlSetPtzReq(PtzCommand.LDT_PTZ_UP, 5u, 6u, 7u).toByteArray()
        )
        // Layout: control int 1, id 9, a text field from 8 to 520 (512 bytes), the name from 520
        // to 648 (128 bytes), then 2 for SINGLE_LOOP, 30, and a 1 that is not among the given
        // arguments. The last 4 of the 664 bytes stay zero.
        assertArrayEquals(
            le(664) { putInt(1).putInt(9).put("u".toByteArray()); position(520); put("n".toByteArray()); position(648); putInt(2).putInt(30).putInt(1) },
            IOCtrlMusicReq(MusicCtrl.LDT_MUSIC_CTRL_START, 9, "u", "n", MusicPlayMode.LDT_MUSIC_PLAY_MODE_SINGLE_LOOP, 30).toByteArray()
        )
        val list = IOCtrlListSdCardReq(FileType.LDT_FILE_TYPE_AUDIO, favorite = 1, path = "/")
        // Layout: type as one byte (4 for audio) with 3 zero bytes after it, int 0 at 4, favorite
        // 1 at 8, and the path from 12 to 140 (128 bytes).
        assertArrayEquals(le(140) { put(4); position(4); putInt(0).putInt(1).put('/'.code.toByte()) }, list.toByteArray())
        assertEquals(list, IOCtrlListSdCardReq.fromByteArray(list.toByteArray()))
        // text longer than its field is cut at the field's end
        val longPath = "/" + "a".repeat(199)
        // A 200-byte path keeps only its first 128 bytes, filling the field with no terminating
        // zero.
        assertArrayEquals(list.toByteArray().copyOf(12) + longPath.toByteArray().copyOf(128), list.copy(path = longPath).toByteArray())
        // playlist 1, count 2, then one int per id: 8 + 4 × 2 = 16 bytes.
        assertArrayEquals(
            le(16) { putInt(1).putInt(2).putInt(4).putInt(8) },
            IOCtrlSetFavoriteReq(MusicPlaylist.LDT_MUSIC_PLAYLIST_EXT_SDCARD, 2, arrayListOf(4, 8)).toByteArray()
        )
        // The same shape with one more leading int, 1, giving 20 bytes.
        assertArrayEquals(
            le(20) { putInt(1).putInt(1).putInt(2).putInt(4).putInt(8) },
            IOCtrlSetPlaylistReq(MusicPlaylist.LDT_MUSIC_PLAYLIST_EXT_SDCARD, 1, 2, arrayListOf(4, 8)).toByteArray()
        )
        // the count follows the ids when left at its default
        assertArrayEquals(
            le(20) { putInt(1).putInt(1).putInt(2).putInt(4).putInt(8) },
            IOCtrlSetPlaylistReq(MusicPlaylist.LDT_MUSIC_PLAYLIST_EXT_SDCARD, 1, ids = arrayListOf(4, 8)).toByteArray()
        )
        // Layout: 1, LDT_EVENT_ALL as 0, start 100, end 200, then 2 as a single byte at 16, with 3
        // zero bytes padding it to 20.
        val events = IOCtrlListEventReq(1u, IOCtrlEventType.LDT_EVENT_ALL, 100u, 200u, 2u)
        assertArrayEquals(le(20) { putInt(1).putInt(0).putInt(100).putInt(200).put(2) }, events.toByteArray())
        assertEquals(events, IOCtrlListEventReq.fromByteArray(events.toByteArray()))
        // The timestamp 0x1_0000_0002 has a 1 in its high word, so it only matches if the field is
        // written as a full 64-bit long at offset 8. The string starts at 28, leaving 508 bytes to
        // the end of the 536.
        val playback = IOCtrlPlaybackReq(PlaybackCtrl.LDT_PLAYBACK_CTRL_STREAM, 3u, 0x1_0000_0002u, IOCtrlEventType.LDT_EVENT_CRY_START, 1234u, "x")
        assertArrayEquals(le(536) { putInt(40).putInt(3).putLong(0x1_0000_0002).putInt(17).putInt(1234).put('x'.code.toByte()) }, playback.toByteArray())
        assertEquals(playback, IOCtrlPlaybackReq.fromByteArray(playback.toByteArray()))
    }

    @Test
    fun responsesDecodeFromTheirLayouts() {
        // a request code shared with its range's BEGIN marker decodes to the request
        assertEquals(IOCtrlCmd.LDT_IOCTRL_IPC_VIDEO_START_REQ, IOCtrlCmd.fromInt(0x1000))

        // result is a signed int, so -5 survives the round trip; the other 4 of the 8 bytes are
        // zero.
        val response = le(8) { putInt(-5) }
        assertEquals(-5, IOCtrlResponse.fromByteArray(response).result)
        assertArrayEquals(response, IOCtrlResponse(-5).toByteArray())

        // Layout: int time 1000, then temperature and humidity as 32-bit floats, 12 bytes in all.
        val dht = le(12) { putInt(1000).putFloat(21.5f).putFloat(40f) }
        assertEquals(IOCtrlGetCurDhtResp(1000u, 21.5f, 40f), IOCtrlGetCurDhtResp.fromByteArray(dht))
        assertArrayEquals(dht, IOCtrlGetCurDhtResp.fromByteArray(dht).toByteArray())

        // Type 33 is LDT_EVENT_DHT_TEMP_LOW. The negative float -3.5 must survive, and the last 8
        // bytes are zero.
        val dhtEvent = le(24) { putInt(33).putFloat(-3.5f).putFloat(80f).putInt(77) }
        assertEquals(IOCtrlDhtEvent(IOCtrlEventType.LDT_EVENT_DHT_TEMP_LOW, -3.5f, 80f, 77u), IOCtrlDhtEvent.fromByteArray(dhtEvent))
        assertArrayEquals(dhtEvent, IOCtrlDhtEvent.fromByteArray(dhtEvent).toByteArray())

        // Codec 1 decodes to H265. Quality 2 goes through VideoQuality.fromInt, and the last 4
        // bytes are zero.
        val vFmt = le(24) { putInt(0).putInt(1).putInt(2).putInt(640).putInt(480) }
        assertEquals(IOCtrlGetVFmtResp(0u, CodecFormat.LDT_CODEC_VIDEO_H265, VideoQuality.fromInt(2u), 640u, 480u), IOCtrlGetVFmtResp.fromByteArray(vFmt))
        assertArrayEquals(vFmt, IOCtrlGetVFmtResp.fromByteArray(vFmt).toByteArray())

        // The four ints map to MP3, 16 kHz, 16 bits and mono; re-encoding gives the same 20 bytes.
        val spkFmt = le(20) { putInt(0x83).putInt(16000).putInt(16).putInt(1) }
        assertEquals(
            IOCtrlGetSpkFmtResp(CodecFormat.LDT_CODEC_AUDIO_MP3, AudioSampleRate.LDT_AUDIO_SAMPLE_16K, AudioBits.LDT_AUDIO_BITS_16, AudioChannel.LDT_AUDIO_CHANNEL_MONO),
            IOCtrlGetSpkFmtResp.fromByteArray(spkFmt)
        )
        assertArrayEquals(spkFmt, IOCtrlGetSpkFmtResp.fromByteArray(spkFmt).toByteArray())

        // Layout: 0x81 is POSITION for MusicCtrl, then 0, 180, 42, status 2 (START), the name from
        // 20 to 148, then 3 (LIST_LOOP), 7, 1, 1. Bytes 164 to 168 stay zero.
        val music = le(168) { putInt(0x81).putInt(0).putInt(180).putInt(42).putInt(2).put("song".toByteArray()); position(148); putInt(3).putInt(7).putInt(1).putInt(1) }
        val musicResp = IOCtrlMusicResp.fromByteArray(music)
        assertEquals(
            IOCtrlMusicResp(MusicCtrl.LDT_MUSIC_CTRL_POSITION, 0, 180, 42, MusicStatus.LDT_MUSIC_STATUS_START, "song", MusicPlayMode.LDT_MUSIC_PLAY_MODE_LIST_LOOP, 7, 1, 1),
            musicResp
        )
        assertArrayEquals(music, musicResp.toByteArray())

        // Nine ints fill 36 bytes: control 0 is SET_DATA_SOURCE, status 2 is START, 0x81 here
        // decodes to AAC_ADTS and 0 to H264. The last 4 bytes are zero.
        val playback = le(40) { putInt(0).putInt(0).putInt(15).putInt(3).putInt(2).putInt(0x81).putInt(0).putInt(640).putInt(480) }
        val playbackResp = IOCtrlPlaybackResp.fromByteArray(playback)
        assertEquals(
            IOCtrlPlaybackResp(PlaybackCtrl.LDT_PLAYBACK_CTRL_SET_DATA_SOURCE, 0, 15, 3, PlaybackStatus.LDT_PLAYBACK_STATUS_START, CodecFormat.LDT_CODEC_AUDIO_AAC_ADTS, CodecFormat.LDT_CODEC_VIDEO_H264, 640, 480),
            playbackResp
        )
        assertArrayEquals(playback, playbackResp.toByteArray())
    }

    @Test
    fun multiRecordResponsesDecodeEachRecord() {
        // Each record is 60 bytes: id int, duration short 200, type byte 4, favorite 1, a zero
        // byte, name length, then up to 50 name bytes.
        fun item(id: Int, name: String) = le(60) { putInt(id).putShort(200).put(4).put(1).put(0).put(name.length.toByte()).put(name.toByteArray()) }
        // The 8-byte header holds total 30, pkgIndex as a short, pkgLast and count as bytes, then
        // 2 records.
        val sdCard = le(8 + 2 * 60) { putInt(30).putShort(1).put(1).put(2).put(item(5, "a.mp3")).put(item(6, "bb.mp3")) }
        val list = IOCtrlListSdCardResp.fromByteArray(sdCard)
        assertEquals(listOf(30, 1, 1, 2), listOf(list.total, list.pkgIndex.toInt(), list.pkgLast.toInt(), list.count.toInt()))
        assertEquals(listOf(5 to "a.mp3", 6 to "bb.mp3"), list.mediaList.map { it.id to it.name })
        assertEquals(listOf(200.toShort(), 1.toByte(), FileType.LDT_FILE_TYPE_AUDIO), list.mediaList[1].run { listOf(duration, favorite, type) })
        // One record encodes back to its own 60 bytes.
        assertArrayEquals(item(6, "bb.mp3"), list.mediaList[1].toByteArray())
        // a long name that the camera cut mid-character within its 50 bytes encodes again
        val cut = le(60) { putInt(7).putShort(200).put(4).put(1).put(0).put(50).put("中".repeat(17).toByteArray(), 0, 50) }
        assertArrayEquals(cut.copyOf(58), MediaItem.fromByteArray(cut).toByteArray().copyOf(58))
        // count beyond the records that arrived keeps only whole records
        assertEquals(1, IOCtrlListSdCardResp.fromByteArray(sdCard.copyOf(8 + 60 + 30)).mediaList.size)

        // Each event record is 12 bytes: type, timestamp, two single bytes, then a short duration
        // of 60.
        fun event(type: Int, ts: Int) = le(12) { putInt(type).putInt(ts).put(1).put(0).putShort(60) }
        // The 12-byte header: an int 0, total 5, pkgIndex as a short, pkgEnd and count as bytes,
        // then the records.
        val events = le(12 + 24) { putInt(0).putInt(5).putShort(1).put(1).put(2).put(event(17, 1000)).put(event(81, 2000)) }
        val eventResp = IOCtrlListEventResp.fromByteArray(events)
        assertEquals(listOf(5, 1, 1, 2), listOf(eventResp.total, eventResp.pkgIndex.toInt(), eventResp.pkgEnd.toInt(), eventResp.count.toInt()))
        assertEquals(
            listOf(IOCtrlEvent(IOCtrlEventType.LDT_EVENT_CRY_START, 1000u, 1u, 0, 60u), IOCtrlEvent(IOCtrlEventType.LDT_EVENT_MOTION_TRIGGER, 2000u, 1u, 0, 60u)),
            eventResp.event
        )
        // Header and both records encode back to the 36 input bytes.
        assertArrayEquals(events, eventResp.toByteArray())

        // After an 8-byte header (int 9, then four single bytes), each reading is a 12-byte record
        // in the same layout IOCtrlGetCurDhtResp uses.
        val history = le(8 + 24) { putInt(9).put(0).put(1).put(2).put(0).putInt(10).putFloat(20f).putFloat(30f).putInt(11).putFloat(21f).putFloat(31f) }
        val historyResp = IOCtrlGetDhtHistoryResp.fromByteArray(history)
        assertEquals(listOf(IOCtrlGetCurDhtResp(10u, 20f, 30f), IOCtrlGetCurDhtResp(11u, 21f, 31f)), historyResp.data)
        assertArrayEquals(history, historyResp.toByteArray())
    }
}
