/*
 * Stand-in for the upstream DNS resolvers (Cloudflare's family and malware-only resolvers): a UDP
 * DNS server on a local port. It answers A queries from a zone file ("name address" per line),
 * answers 0.0.0.0 for names on its family-filter list (and their subdomains), and NXDOMAIN
 * otherwise. Point the app at it with -Dklarblick.dns.familie=127.0.0.1 -Dklarblick.dns.port=PORT
 * (and -Dklarblick.doh.familie= to skip DoH).
 * Run: mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=DnsServerKt -Dexec.args="zone.txt filter.txt PORT"
 */
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer

class DnsServer(private val zone: Map<String, String>, private val filter: Set<String>, port: Int = 0) {
    val socket = DatagramSocket(port, InetAddress.getByName("127.0.0.1"))

    fun start(): DnsServer { Thread { schleife() }.apply { isDaemon = true }.start(); return this }

    private fun gefiltert(name: String) = filter.any { name == it || name.endsWith(".$it") }

    private fun schleife() {
        val buf = ByteArray(512)
        while (!socket.isClosed) {
            val p = DatagramPacket(buf, buf.size)
            try { socket.receive(p) } catch (_: Exception) { return }
            val antwort = antworten(buf.copyOf(p.length)) ?: continue
            socket.send(DatagramPacket(antwort, antwort.size, p.address, p.port))
        }
    }

    private fun antworten(q: ByteArray): ByteArray? {
        var i = 12
        val teile = ArrayList<String>()
        while (i < q.size && q[i].toInt() != 0) {
            val l = q[i].toInt() and 0xff
            teile.add(String(q, i + 1, l)); i += l + 1
        }
        val frageEnde = i + 5
        if (frageEnde > q.size) return null
        val name = teile.joinToString(".").lowercase()
        val typA = q[i + 2].toInt() == 1 && q[i + 1].toInt() == 0
        val ip = when { gefiltert(name) -> "0.0.0.0"; else -> zone[name] }
        val out = ByteBuffer.allocate(frageEnde + 16)
        out.put(q, 0, 2).putShort((if (ip == null) 0x8183 else 0x8180).toShort()).putShort(1)
            .putShort(if (ip != null && typA) 1 else 0).putShort(0).putShort(0)
        out.put(q, 12, frageEnde - 12)
        if (ip != null && typA) out.putShort(0xC00C.toShort()).putShort(1).putShort(1).putInt(60).putShort(4)
            .put(InetAddress.getByName(ip).address)
        return out.array().copyOf(out.position())
    }
}

fun main(args: Array<String>) {
    val zone = File(args[0]).readLines().map { it.trim().split(Regex("\\s+")) }.filter { it.size == 2 }
        .associate { it[0].lowercase() to it[1] }
    val filter = File(args[1]).readLines().map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toSet()
    DnsServer(zone, filter, args[2].toInt()).start()
    Thread.currentThread().join()
}
