package de.brimero.klarblick

import DnsServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import updateServer
import wetterServer
import java.io.File
import java.io.FileOutputStream

@RunWith(RobolectricTestRunner::class)
class ServerTest {
    private val ctx = RuntimeEnvironment.getApplication()

    /** Eine DNS-Anfrage als IPv4/UDP-Paket, wie sie aus dem Tunnel kommt, durch FilterVpnService. */
    private fun abfragen(name: String): String {
        val dns = DnsQuery.buildQuery(name)
        // The 28 zero bytes hold a 20-byte IPv4 header and an 8-byte UDP header ahead of the DNS
        // message.
        val paket = ByteArray(28) + dns
        // Version 4 with a five-word header, TTL 64, and protocol 17 for UDP.
        paket[0] = 0x45; paket[8] = 64; paket[9] = 17
        // Only the low bytes of the IP total length and the UDP length are set, which holds while
        // the packet stays under 256 bytes.
        paket[3] = paket.size.toByte(); paket[25] = (8 + dns.size).toByte()
        byteArrayOf(10, 111, 0, 1).copyInto(paket, 12); byteArrayOf(10, 111, 0, 2).copyInto(paket, 16)
        // Destination port 53; the high byte 0x30 makes the source port 0x3000.
        paket[23] = 53; paket[20] = 0x30
        val q = DnsQuery.parse(paket, paket.size)!!
        val dienst = Robolectric.buildService(FilterVpnService::class.java).get()
        val aus = File.createTempFile("dns", ".bin")
        // Reflection ties the test to handle's exact name and parameter types, so renaming it or
        // changing them fails here.
        FilterVpnService::class.java.getDeclaredMethod("handle", DnsQuery::class.java, FileOutputStream::class.java)
            .apply { isAccessible = true }.invoke(dienst, q, FileOutputStream(aus))
        // Drops the 28 header bytes of the reply, so only the DNS message is parsed.
        val antwort = aus.readBytes().drop(28).toByteArray()
        // Writes each IPv4 address in dotted decimal, masking bytes to 0..255, and joins several
        // addresses with ", ".
        return DnsQuery.parseIpv4(antwort, antwort.size).joinToString { ip -> ip.joinToString(".") { (it.toInt() and 0xff).toString() } }
    }

    @Test
    fun dnsFilterSperrtUndLoestAuf() {
        val stub = DnsServer(mapOf("wetter.example" to "192.0.2.7"), setOf("erwachsen.example")).start()
        // Points the service's upstream queries at the stub's randomly chosen port.
        System.setProperty("klarblick.dns.port", stub.socket.localPort.toString())
        try {
            Anbieter.set(ctx, Anbieter.CLOUDFLARE)
            Sperrprotokoll.stundenSetzen(ctx, 24)
            Blocklist.load(ctx)
            assertEquals("0.0.0.0", abfragen("casino.example"))
            assertEquals("casino.example", Sperrprotokoll.liste(ctx).first().domain)
            assertEquals("192.0.2.7", abfragen("wetter.example"))
        } finally { stub.socket.close() }
    }

    @Test
    fun updateWirdGefunden() {
        val datei = File.createTempFile("version", ".json").apply {
            writeText("""{"versionCode": 99, "versionName": "9.9", "neu_de": "Neu", "neu_en": "New"}""")
        }
        val server = updateServer(datei)
        System.setProperty("klarblick.update", "http://127.0.0.1:${server.address.port}/app/version.json")
        try {
            // No update is known before pruefen runs. The callback is awaited through the latch
            // for up to ten seconds.
            assertNull(Update.verfuegbar(ctx))
            val fertig = java.util.concurrent.CountDownLatch(1)
            Update.pruefen(ctx) { fertig.countDown() }
            assertTrue(fertig.await(10, java.util.concurrent.TimeUnit.SECONDS))
            assertEquals("9.9", Update.verfuegbar(ctx)!!.name)
        } finally { server.stop(0) }
    }

    @Test
    fun wetterErscheintAufDerStartseite() {
        val datei = File.createTempFile("messungen", ".txt").apply { writeText("52.52 13.40 21.5 rain rain\n48.14 11.58 3.0 dry clear-day\n") }
        val server = wetterServer(datei)
        System.setProperty("klarblick.wetter", "http://127.0.0.1:${server.address.port}/current_weather")
        // The stored place, at 52.5/13.4, is nearest to the first reading, so 21.5 degrees and
        // rain are expected.
        ctx.getSharedPreferences("wetter", 0).edit().putString("ort", "Berlin").putFloat("lat", 52.5f).putFloat("lon", 13.4f).commit()
        try {
            val fertig = java.util.concurrent.CountDownLatch(1)
            Wetter.aktualisieren(ctx) { fertig.countDown() }
            assertTrue(fertig.await(10, java.util.concurrent.TimeUnit.SECONDS))
            val w = org.json.JSONObject(Wetter.cache(ctx))
            assertEquals(21.5, w.getDouble("temp"), 0.01)
            assertEquals("Rain", w.getString("lage"))
        } finally { server.stop(0) }
    }

    @Test
    fun ungueltigerLizenzschluesselWirdAbgelehnt() {
        // A made-up key is rejected and leaves no current license.
        assertNull(Lizenz.eintragen(ctx, "GW" + "A".repeat(112)))
        assertNull(Lizenz.aktuell(ctx))
    }
}
