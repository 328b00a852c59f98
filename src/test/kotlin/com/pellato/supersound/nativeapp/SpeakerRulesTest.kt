/*
 * Tests the speaker rules as plain objects: DiscoveryBook's scan sessions, SpeakerScanPolicy and
 * SpeakerScanLifecycle decisions, and the TF helpers that join fragments into frames, pair replies
 * with a command's echo and page through file names. The TfMusic test answers commands through a
 * main-looper Handler, so each step needs idle() before its result is read.
 */
package com.pellato.supersound.nativeapp

import android.os.Handler
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SpeakerRulesTest {
    private fun row(id: String, name: String?, control: Boolean, protocol: DeviceProtocol = DeviceProtocol.ADVERTISED) = DiscoveredDevice(id, name, null, -60, control, protocol)

    @Test
    fun discoveryBookKeepsToItsSessionAndThePairedName() {
        val book = DiscoveryBook()
        val stale = book.begin()
        val ticket = book.begin("SuperSound-S1")
        // The second begin superseded the stale ticket, so an update under it is refused even for
        // the paired name.
        assertFalse(book.update(stale, "AA", "SuperSound-S1", null, -50, true))
        assertTrue(book.update(ticket, "BB", "Band", null, -40, false))
        // With a paired name given to begin, BB was accepted but stays out of the snapshot; only
        // the matching CC is listed, even without the control flag.
        assertEquals(emptyList<String>(), book.snapshot().map { it.id })
        book.update(ticket, "CC", "SuperSound-S1", null, -70, false)
        assertEquals(listOf("CC"), book.snapshot().map { it.id })
        // A choice is honoured only once the scan is over.
        assertFalse(book.permits("CC"))
        assertEquals(SpeakerScanDecision.Connect("CC"), book.finish(ticket))
        assertTrue(book.permits("CC"))
        // Unpaired, a device found incompatible stays out of later sessions.
        val next = book.begin()
        book.update(next, "DD", null, "Lamp", -60, true)
        book.mark("DD", DeviceProtocol.INCOMPATIBLE)
        assertFalse(book.update(book.begin(), "DD", null, "Lamp", -60, true))
    }

    @Test
    fun scanPolicyConnectsOneChoosesAmongSeveralAndRetriesUnseenSpeakers() {
        assertEquals(SpeakerScanDecision.None, SpeakerScanPolicy.decide(listOf(row("A", "x", false))))
        // Two controllable rows give Choose, sorted by id, with the incompatible C left out; a
        // single row without the control flag gives None.
        assertEquals(SpeakerScanDecision.Choose(listOf("A", "B")), SpeakerScanPolicy.decide(listOf(row("B", "x", true), row("A", "y", true), row("C", "z", true, DeviceProtocol.INCOMPATIBLE))))
        // Given the name S1, the row carrying it is connected even though its control flag is
        // false.
        assertEquals(SpeakerScanDecision.Connect("C"), SpeakerScanPolicy.decide(listOf(row("B", "x", true), row("C", "S1", false)), "S1"))
        assertEquals(SpeakerConnectionFailure(false, true), SpeakerScanPolicy.failure(true, false, 2))
        // Only the third argument changes from the line above, and 3 turns the second field false.
        assertEquals(SpeakerConnectionFailure(false, false), SpeakerScanPolicy.failure(true, false, 3))
        assertEquals(SpeakerConnectionFailure(true, false), SpeakerScanPolicy.failure(true, true, 0))
        assertEquals(SpeakerScanLifecycle.Action.CANCEL, SpeakerScanLifecycle.action(true, false, true, false, true, 0))
        assertEquals(SpeakerScanLifecycle.Action.HOLD, SpeakerScanLifecycle.action(false, true, true, false, true, 1))
        assertEquals(SpeakerScanLifecycle.Action.CANCEL, SpeakerScanLifecycle.action(false, true, true, false, false, 1))
        assertEquals(SpeakerScanLifecycle.Action.START, SpeakerScanLifecycle.action(true, true, true, false, false, 1))
    }

    @Test
    fun tfFramesJoinSplitNotificationsAndDropOnANonPrintableByte() {
        val frames = TfFrames()
        assertEquals(emptyList<String>(), frames.feed("TF".toByteArray(), "TF01"))
        // The leading TF kept from the first feed completes TF01, and the rest stays pending until
        // the next feed completes it.
        assertEquals(listOf("TF01"), frames.feed("01TF9110017".toByteArray(), "TF01"))
        assertEquals(listOf("TF911001700011", "BB3110A"), frames.feed("00011BB3110A".toByteArray(), "TF01"))
        frames.feed("TF9110".toByteArray(), "TF01")
        // The 0x07 byte drops the pending TF9110 fragment, so the digits that follow never form a
        // frame.
        assertEquals(emptyList<String>(), frames.feed(byteArrayOf(0x30, 0x07), "TF01"))
        assertEquals(emptyList<String>(), frames.feed("0170001".toByteArray(), "TF01"))
        assertEquals(TfStatus(true, 23, 1, 1), parseTfStatus("TF911001700011"))
        assertNull(parseTfStatus("TF911000100021"))
    }

    @Test
    fun tfExchangeJoinsNamePartsAfterTheEcho() {
        val exchange = TfExchange("TF020002")
        // The file name as uppercase hex, two digits per GBK byte.
        val gbk = "摇篮曲.mp3".toByteArray(charset("GBK")).joinToString("") { "%02X".format(it) }
        // Parts before the echo belong to no exchange.
        assertNull(exchange.receive("TF92000201010A1$gbk"))
        assertNull(exchange.receive("TF020002"))
        // After the echo the name arrives in two parts split after ten hex digits, and nothing is
        // returned until BB3110A closes the exchange.
        assertNull(exchange.receive("TF9200020102051" + gbk.take(10)))
        assertNull(exchange.receive("TF9200020202051" + gbk.drop(10)))
        assertEquals(TfReply(true, null, "摇篮曲.mp3"), exchange.receive("BB3110A"))
        // BB31119 after the echo ends the exchange as rejected rather than ok.
        assertEquals(TfReply(false, null, rejected = true), TfExchange("TF020001").apply { receive("TF020001") }.receive("BB31119"))
    }

    @Test
    fun tfMusicReadsTwentyNamesAPage() {
        val handler = Handler(Looper.getMainLooper())
        val sent = mutableListOf<String>()
        lateinit var music: TfMusic
        // A card of 25 files named "Track n", answering as the speaker does.
        music = TfMusic(handler, { command ->
            sent += command
            val index = command.drop(4).toIntOrNull(16) ?: 0
            val name = "Track $index".toByteArray().joinToString("") { "%02X".format(it) }
            // Each reply is the echoed command, then a status frame for TF01 or one name frame
            // carrying the name's byte count, then BB3110A.
            val frames = listOf(command) + (if (command == "TF01") listOf("TF91100190000" + "0") else listOf("TF92${command.drop(4)}0101%02X0$name".format(name.length / 2))) + "BB3110A"
            // Posting delays the replies until the looper runs, after the send lambda has returned
            // true, and onWritten comes before them.
            handler.post { music.onWritten(true); frames.forEach { music.receive(it.toByteArray()) } }
            true
        }, {})
        music.probe()
        shadowOf(Looper.getMainLooper()).idle()
        music.open()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals((1..20).map { it to "Track $it" }, music.tracks)
        assertTrue(music.hasNext)
        music.changePage(1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals((21..25).map { it to "Track $it" }, music.tracks)
        assertFalse(music.hasNext)
        music.changePage(-1)
        shadowOf(Looper.getMainLooper()).idle()
        // Names already read are not asked for again.
        assertEquals(25, sent.count { it.startsWith("TF02") })
        assertEquals(1, music.pageStart)
    }
}
