/*
 * Parses DNS queries out of raw IPv4/UDP packets, builds the matching replies, and also builds
 * outgoing A queries and pulls IPv4 addresses out of replies. parse is the entry point: it accepts
 * only a single-question IPv4 UDP packet to port 53 and keeps a copy of it with the offsets of the
 * DNS payload and question end. answer and wrap reuse that stored packet to echo the question,
 * swap addresses and ports and set the IP header checksum. buildQuery and parseIpv4 work on bare
 * DNS messages without IP or UDP headers.
 */
package de.brimero.klarblick

import java.nio.ByteBuffer

/** Ein DNS-Paket, frisch aus dem Tunnel gefischt – und seine passende Antwort. */
class DnsQuery(
    private val packet: ByteArray,      // das ganze IP-Paket als kam es an
    private val ipHeaderLen: Int,
    val payloadOffset: Int,             // wo der reine DNS-Teil startet
    val payloadLen: Int,                // und wie lang er ist
    val name: String,                   // gefragte Domain, klein geschrieben
    val type: Int,                      // 1 = A
    private val questionEnd: Int        // Ende des Fragenteils
) {
    /**
     * Returns a fresh copy on every read, so changing it does not touch the stored packet.
     */
    val payload: ByteArray get() = packet.copyOfRange(payloadOffset, payloadOffset + payloadLen)

    /** Antwort bauen. Mit IP ⇒ Durchlass, ohne ⇒ leere Antwort. */
    fun answer(ipv4: List<ByteArray>, ttl: Int = 60): ByteArray {
        // The question section runs from just after the 12-byte DNS header to the end of its type
        // and class, and is echoed verbatim.
        val question = packet.copyOfRange(payloadOffset + 12, questionEnd)
        // Only A queries get addresses; any other type gets a success reply with zero answers.
        val ips = if (type == TYPE_A) ipv4 else emptyList()
        // Each answer record takes 16 bytes: name pointer 2, type 2, class 2, TTL 4, length 2,
        // address 4. Example: a 21-byte question with two addresses needs 12 + 21 + 32 = 65 bytes.
        val dns = ByteBuffer.allocate(12 + question.size + ips.size * 16)
        dns.putShort(ByteBuffer.wrap(packet, payloadOffset, 2).short) // gleiche Antwort-Nr
        dns.putShort(0x8180.toShort())                                // Antwort, alles ok
        dns.putShort(1).putShort(ips.size.toShort()).putShort(0).putShort(0)
        dns.put(question)                                             // Frage zurückspiegeln
        for (ip in ips) {
            // Pointer to offset 12, where the echoed question name starts in this reply.
            dns.putShort(0xC00C.toShort())                            // verweist auf den Namen
            dns.putShort(TYPE_A.toShort()).putShort(1)
            dns.putInt(ttl)
            dns.putShort(4).put(ip)
        }
        return wrap(dns.array())
    }

    /** DNS-Antwort wieder in ein gefälschtes IP/UDP-Paket zurückwickeln. */
    fun wrap(dns: ByteArray): ByteArray {
        // Fixed 20-byte IP header without options plus 8-byte UDP header, so a 65-byte DNS reply
        // gives a 93-byte packet.
        val total = 20 + 8 + dns.size
        val out = ByteBuffer.allocate(total)
        out.put(0x45).put(0)
        out.putShort(total.toShort())
        out.putInt(0)                                                 // ID + Flags
        out.put(64).put(17)                                            // TTL, UDP
        out.putShort(0)                                                // Prüfsumme später
        // Addresses sit at offsets 12 and 16 whatever the request's header length, so they are
        // swapped to send the reply back.
        out.put(packet, 16, 4)                                        // Quelle = alter Ziel-Dienst
        out.put(packet, 12, 4)                                        // Ziel = der Anfrager
        // Ports tauschen: Antwort kommt vom alten Ziel-Port zurück.
        out.put(packet, ipHeaderLen + 2, 2)
        out.put(packet, ipHeaderLen, 2)
        out.putShort((8 + dns.size).toShort())
        // Under IPv4 a zero UDP checksum means none, so only the IP header checksum is computed.
        out.putShort(0)
        out.put(dns)
        val r = out.array()
        // Summed over the 20 header bytes while the checksum field is still zero, then stored
        // big-endian at offsets 10 and 11.
        val c = checksum(r, 20)
        r[10] = (c shr 8).toByte(); r[11] = c.toByte()
        return r
    }

    companion object {
        const val TYPE_A = 1

        /** DNS-Anfrage nach einem Namen zusammenbauen. */
        fun buildQuery(name: String): ByteArray {
            // Header 12, one length byte per label plus its characters (name length plus one),
            // terminator 1, type and class 4; for "ab.cd" that is 12 + 6 + 1 + 4 = 23 = 18 + 5.
            val out = ByteBuffer.allocate(18 + name.length)
            out.putShort((Math.random() * 65535).toInt().toShort()) // Nummer, rein zufällig
            out.putShort(0x0100.toShort())                          // rekursiv bitte
            out.putShort(1).putShort(0).putShort(0).putShort(0)
            for (label in name.split('.')) {
                out.put(label.length.toByte())
                out.put(label.toByteArray(Charsets.US_ASCII))
            }
            out.put(0).putShort(TYPE_A.toShort()).putShort(1)
            return out.array()
        }

        /** Alle IPv4-Adressen aus einer DNS-Antwort holen. */
        fun parseIpv4(dns: ByteArray, length: Int): List<ByteArray> {
            if (length < 12) return emptyList()
            val answers = u16(dns, 6)
            // Steps over the name plus type and class of the single question expected at offset
            // 12.
            var p = skipName(dns, 12) + 4 // Frageteil überspringen
            val out = ArrayList<ByteArray>()
            repeat(answers) {
                p = skipName(dns, p)
                // Each record needs 10 fixed bytes after its name; a truncated one ends the scan,
                // and this return leaves the whole function with what was collected so far.
                if (p + 10 > length) return out
                val typ = u16(dns, p)
                val rdlen = u16(dns, p + 8)
                // Keeps only A records with exactly 4 data bytes inside the given length; others
                // are stepped over by their data length.
                if (typ == TYPE_A && rdlen == 4 && p + 14 <= length) {
                    out.add(dns.copyOfRange(p + 10, p + 14))
                }
                p += 10 + rdlen
            }
            return out
        }

        /**
         * Returns the offset after a name: a zero byte ends it, a byte with both top bits set is a
         * 2-byte compression pointer, otherwise the length byte and label are skipped. If the
         * array ends first it returns where the scan stopped.
         */
        private fun skipName(b: ByteArray, start: Int): Int {
            var i = start
            while (i < b.size) {
                val l = b[i].toInt() and 0xFF
                if (l == 0) return i + 1
                if (l and 0xC0 == 0xC0) return i + 2
                i += l + 1
            }
            return i
        }

        /** Liefert ein DnsQuery, wenn es eine IPv4-UDP-Anfrage auf Port 53
         *  mit genau einer Frage ist – sonst null. */
        fun parse(packet: ByteArray, length: Int): DnsQuery? {
            if (length < 28) return null
            val vihl = packet[0]
            if (vihl.toInt() shr 4 != 4) return null        // nur IPv4
            if (packet[9].toInt() != 17) return null        // nur UDP
            val ihl = (vihl.toInt() and 0x0F) * 4
            if (u16(packet, ihl + 2) != 53) return null     // nur DNS
            val off = ihl + 8
            val len = length - off
            // 12 header bytes plus the smallest question: root name byte, type and class.
            if (len < 17) return null
            // Offset ihl + 12 is the question count, four bytes into the DNS header that starts at
            // ihl + 8.
            if (u16(packet, ihl + 12) != 1) return null     // genau eine Frage

            val name = StringBuilder()
            var q = ihl + 12 + 8
            while (q < length) {
                val l = packet[q].toInt() and 0xFF
                if (l == 0) break
                if (l > 63) return null                       // Kompression oder ungültig
                if (q + 1 + l > length) return null
                if (name.isNotEmpty()) name.append('.')
                name.append(String(packet, q + 1, l, Charsets.US_ASCII))
                q += 1 + l
            }
            // Needs the zero byte plus 4 bytes of type and class; also rejects a name that ran to
            // the end without a terminator.
            if (q + 5 > length) return null
            val type = u16(packet, q + 1)

            // Trimmed copy, so later reuse of the caller's buffer cannot affect answer or wrap; q
            // + 5 is just past the class.
            return DnsQuery(packet.copyOf(length), ihl, off, len,
                name.toString().lowercase(), type, q + 5)
        }

        private fun u16(b: ByteArray, i: Int) =
            ((b[i].toInt() and 0xFF) shl 8) or (b[i + 1].toInt() and 0xFF)

        /**
         * Adds big-endian 16-bit words, folds carries back into the low 16 bits and returns the
         * complement. len must be even, since each step reads two bytes.
         */
        private fun checksum(b: ByteArray, len: Int): Int {
            var sum = 0
            var i = 0
            while (i < len) { sum += u16(b, i); i += 2 }
            while (sum shr 16 != 0) sum = (sum and 0xFFFF) + (sum shr 16)
            return sum.inv() and 0xFFFF
        }
    }
}
