/*
 * Runs a device-wide DNS filter by routing only one DNS address into the VPN interface. A reader
 * thread parses each query packet and hands it to a worker pool. Each worker either passes the
 * query through, answers with safe-search addresses, resolves it through the malware-only
 * resolvers, or answers with 0.0.0.0. Upstream answers come from DoH POST with UDP fallback, or
 * from the DNS servers of the underlying network. The single-thread planer runs the periodic
 * backup check and the delayed steps of the motivation screen, and stop ends the reader loop by
 * closing the tunnel.
 */
package de.brimero.klarblick

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.provider.Settings
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection

/**
 * Lokaler DNS-Filter über VpnService. Es wird nur DNS über die eigene VPN-Adresse
 * geroutet; der restliche Verkehr bleibt außerhalb des VPN. Damit funktioniert der
 * Filter geräteweit ohne einen „echten" Tunnel.
 */
class FilterVpnService : VpnService() {

    /**
     * Non-null only between a successful establish and stop, so onStartCommand uses it to avoid
     * building a second tunnel.
     */
    private var tun: ParcelFileDescriptor? = null
    private var reader: Thread? = null
    /**
     * Eight workers resolve queries in parallel, and all of them write to the one tunnel output
     * stream that handle synchronizes on.
     */
    private val pool: ExecutorService = Executors.newFixedThreadPool(8)

    /**
     * Keyed by safe-search host. The value is the fetch time in ms plus the IPv4 address bytes,
     * and only non-empty results are stored.
     */
    private val safeSearchCache = ConcurrentHashMap<String, Pair<Long, List<ByteArray>>>()

    // Zeitpunkt der letzten Anfrage an eine erlaubte Domain in ms.
    @Volatile private var letzteAusnahme: Long = 0

    // Wann welcher Seiten-Host zuletzt das Motivationsbild ausgelöst hat (für die Drossel).
    private val lastShown = ConcurrentHashMap<String, Long>()
    /**
     * One thread runs both the hourly backup check and every delayed motivation step, so these
     * never overlap. shutdownNow in onDestroy drops pending steps.
     */
    private val planer: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

    // Lokale Startseite, wird mit dem Dienst gestartet und gestoppt.
    private var startseite: Startseite? = null

    /**
     * Runs on every start request, but the tunnel is built only once. START_STICKY asks the system
     * to recreate the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (tun == null) start()
        // Status von „Immer an" und Sperrmodus übernehmen (ab Android 10).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // isAlwaysOn and isLockdownEnabled are VpnService methods that exist only from API 29,
            // which is why the version is checked.
            immerAn = isAlwaysOn
            sperrmodus = isLockdownEnabled
        }
        return START_STICKY
    }

    /**
     * The blocklist is loaded before the reader thread exists, so the first query already sees it.
     */
    private fun start() {
        Blocklist.load(this)
        // Kept when a former start got no tunnel, so no second server is started beside it.
        startseite = startseite ?: Startseite(this).also { it.starten() }
        // The only route is VPN_DNS/32, so the tunnel receives only packets sent to the advertised
        // DNS server and all other traffic keeps its normal path.
        val builder = Builder()
            .setSession(getString(R.string.app_name))
            .addAddress(VPN_ADDRESS, 32)
            .addDnsServer(VPN_DNS)
            .addRoute(VPN_DNS, 32)
            // Die eigene App bleibt außerhalb des Tunnels.
            .addDisallowedApplication(packageName)
            .setBlocking(true)
        // establish returns null when VPN permission is not granted. The service then has no
        // tunnel and laeuft stays false.
        val descriptor = builder.establish() ?: return
        tun = descriptor
        laeuft = true

        // Reads block because of setBlocking(true), so the loop does not spin while it waits for
        // packets.
        reader = Thread({ loop(descriptor) }, "klarblick-dns").also { it.start() }

        // Periodische Prüfung, ob eine automatische Sicherung fällig ist.
        planer.scheduleWithFixedDelay({
            try { Sicherung.wennFaellig(this) } catch (_: Exception) { /* verpasst – nächste Runde */ }
        }, 2, 60, TimeUnit.MINUTES)
    }

    private fun loop(pfd: ParcelFileDescriptor) {
        val input = FileInputStream(pfd.fileDescriptor)
        val output = FileOutputStream(pfd.fileDescriptor)
        // Each read returns one whole IP packet from the tunnel, and this buffer is large enough
        // for any packet.
        val buf = ByteArray(32767)
        try {
            while (!Thread.interrupted()) {
                val len = input.read(buf)
                if (len <= 0) continue
                // Packets that are not parsable DNS queries are dropped without a reply.
                val q = DnsQuery.parse(buf, len) ?: continue
                pool.execute {
                    try { handle(q, output) } catch (_: Exception) { /* einzelne Anfrage ignorieren */ }
                }
            }
        } catch (_: Exception) {
            // Tunnel geschlossen -> Schleife beenden
        }
    }

    /**
     * The order of the branches decides the result. A pause wins over everything, then the
     * safe-search rewrite, then the allow list, then the block check. For example, youtube.com
     * during a pause goes to the network DNS unfiltered. A null result writes nothing, so the
     * client times out.
     */
    private fun handle(q: DnsQuery, output: FileOutputStream) {
        val response: ByteArray? = when {
            // Geräteweite Pause: ungefiltert an den Netz-DNS durchreichen.
            Schutz.pausiert(this) -> udp(q.payload, networkDns())?.let { q.wrap(it) }
            // Safe-Search-Domains: mit den Adressen der Safe-Search-Variante antworten.
            safeSearchTarget(q.name) != null -> {
                val ips = resolveSafeSearch(safeSearchTarget(q.name)!!)
                // An empty lookup gives no reply instead of an empty answer.
                if (ips.isNotEmpty()) q.answer(ips) else null
            }
            // Erlaubte Domain: ohne Familienfilter auflösen (bei Cloudflare weiterhin
            // mit Malware-Schutz).
            Blocklist.isErlaubt(q.name) -> {
                // The timestamp opens the NACHLADEN_MS window in which blocked follow-up requests
                // stay silent.
                letzteAusnahme = System.currentTimeMillis()
                val raw: ByteArray? = when (Anbieter.get(this)) {
                    Anbieter.CLOUDFLARE -> doh(q.payload, MALWARE_ONLY_DOH)
                        ?: udp(q.payload, MALWARE_ONLY.map { InetAddress.getByName(it) })
                    Anbieter.NETZWERK -> udp(q.payload, networkDns())
                }
                raw?.let { q.wrap(it) }
            }
            else -> {
                val quelle = Blocklist.sperrgrund(q.name)
                if (quelle == null) {
                    forward(q)
                } else {
                    // Gesperrte Domain: mit 0.0.0.0 antworten. Kurz nach einer erlaubten
                    // Anfrage kein Motivationsbild zeigen und als nachgeladen protokollieren.
                    val geschont = System.currentTimeMillis() - letzteAusnahme <= NACHLADEN_MS
                    if (!geschont) showMotivation(q.name)
                    Sperrprotokoll.eintragen(this, q.name,
                        if (geschont) Sperrprotokoll.Quelle.NACHGELADEN
                        else quelle)
                    q.answer(listOf(byteArrayOf(0, 0, 0, 0)), 5)
                }
            }
        }
        if (response == null) return
        // The eight workers share one stream. The lock keeps each response packet in one unbroken
        // write.
        synchronized(output) { output.write(response) }
    }

    /** Besteht die Antwort nur aus Null-Adressen (0.0.0.0)? */
    private fun isNullAnswer(resp: ByteArray): Boolean {
        // Empty means no A records, which counts as not null. True only when every returned
        // address is 0.0.0.0.
        val ips = DnsQuery.parseIpv4(resp, resp.size)
        return ips.isNotEmpty() && ips.all { it.all { b -> b == 0.toByte() } }
    }

    /**
     * Leitet die Anfrage an den gewählten Anbieter weiter. Sperrt Cloudflare eine Domain,
     * die der reine Malware-Filter durchlässt, wird das Motivationsbild gezeigt und die
     * Sperre protokolliert.
     */
    private fun forward(q: DnsQuery): ByteArray? {
        val resp = ask(q.payload) ?: return null
        // The extra cross-check is made only for A queries under Cloudflare, and only
        // when the family resolver answered with all-zero addresses.
        if (q.type == DnsQuery.TYPE_A && Anbieter.get(this) == Anbieter.CLOUDFLARE && isNullAnswer(resp) && isAdultOnly(q)) {
            showMotivation(q.name)
            Sperrprotokoll.eintragen(this, q.name, Sperrprotokoll.Quelle.FILTERDIENST)
        }
        return q.wrap(resp)
    }

    /** Gegenprobe beim 1.1.1.2-Filter: liefert er echte Adressen, sperrt nur der Familienfilter. */
    private fun isAdultOnly(q: DnsQuery): Boolean {
        // Both the DoH and the UDP attempt failing returns false, so an unreachable cross-check
        // shows no image and logs nothing.
        val gegenprobe = doh(q.payload, MALWARE_ONLY_DOH)
            ?: udp(q.payload, MALWARE_ONLY.map { InetAddress.getByName(it) })
            ?: return false
        val ips = DnsQuery.parseIpv4(gegenprobe, gegenprobe.size)
        return ips.isNotEmpty() && !isNullAnswer(gegenprobe)
    }

    /** Eine DNS-Anfrage an den gewählten Anbieter (DoH, UDP-Rückfall). */
    private fun ask(payload: ByteArray): ByteArray? = when (Anbieter.get(this)) {
        // DoH is tried first, and the plain UDP family resolvers are used only when every DoH
        // endpoint fails.
        Anbieter.CLOUDFLARE -> doh(payload, UPSTREAM_DOH)
            ?: udp(payload, UPSTREAM.map { InetAddress.getByName(it) })
        Anbieter.NETZWERK -> udp(payload, networkDns())
    }

    /**
     * Endpoints are tried in order. A non-200 status or any exception moves on to the next one,
     * and the body of the first 200 response is returned. Each attempt can take up to 4 s to
     * connect and 4 s to read.
     */
    private fun doh(payload: ByteArray, urls: List<String>): ByteArray? {
        for (url in urls) {
            try {
                val conn = URL(url).openConnection() as HttpsURLConnection
                conn.connectTimeout = 4000
                conn.readTimeout = 4000
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/dns-message")
                conn.setRequestProperty("Accept", "application/dns-message")
                conn.outputStream.use { it.write(payload) }
                if (conn.responseCode != 200) continue
                return conn.inputStream.use { it.readBytes() }
            } catch (_: Exception) {
                // diesen Endpunkt überspringen, nächsten versuchen
            }
        }
        return null
    }

    /** DNS-Server des ersten Netzes mit Internet, das kein VPN ist. */
    private fun networkDns(): List<InetAddress> {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // Checks the active network first, then all networks, and takes the first match. The VPN
        // check matters because the active network can be this VPN itself. No match gives an empty
        // list, and udp then returns null at once.
        val dnsServer = (listOfNotNull(cm.activeNetwork) + cm.allNetworks).firstNotNullOfOrNull { net ->
            val caps = cm.getNetworkCapabilities(net) ?: return@firstNotNullOfOrNull null
            if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            ) cm.getLinkProperties(net)?.dnsServers?.takeUnless { it.isEmpty() } else null
        }
        return dnsServer.orEmpty()
    }

    /**
     * Each server gets a fresh socket on port 53 with a 4 s timeout. The first reply is returned,
     * cut to its real length, and replies over 4096 bytes are truncated.
     */
    private fun udp(payload: ByteArray, servers: List<InetAddress>): ByteArray? {
        for (ip in servers) {
            try {
                DatagramSocket().use { sock ->
                    sock.soTimeout = 4000
                    sock.send(DatagramPacket(payload, payload.size, ip, Integer.getInteger("klarblick.dns.port", 53)))
                    val packet = DatagramPacket(ByteArray(4096), 4096)
                    sock.receive(packet)
                    return packet.data.copyOf(packet.length)
                }
            } catch (_: Exception) {
                // nächsten Server versuchen
            }
        }
        return null
    }

    /** A-Antworten für einen Safe-Search-Host, mit kleinem Cache (1 Std). */
    private fun resolveSafeSearch(target: String): List<ByteArray> {
        val now = System.currentTimeMillis()
        // A cached entry younger than 3 600 000 ms is returned. For example, an entry cached 59
        // minutes ago is reused, and one cached 61 minutes ago is fetched again. Failed lookups
        // are never cached, so they are retried on the next query.
        safeSearchCache[target]?.let { (t, ips) ->
            if (now - t < 60 * 60 * 1000) return ips
        }
        // The lookup goes through the selected provider, so under NETZWERK the safe-search host is
        // resolved by the network DNS.
        val resp = ask(DnsQuery.buildQuery(target))
        val ips = resp?.let { DnsQuery.parseIpv4(it, it.size) } ?: emptyList()
        if (ips.isNotEmpty()) safeSearchCache[target] = Pair(now, ips)
        return ips
    }

    /**
     * Zeigt zu einer gesperrten Domain das Motivationsbild, gedrosselt pro Host. Steht ein
     * Browser vorn, wird er weggeschaltet und die Sperrseite verzögert geöffnet, sonst
     * startet die Sperrseite sofort.
     */
    private fun showMotivation(domain: String) {
        val now = System.currentTimeMillis()
        // "www." abschneiden, damit www.x.com und x.com gemeinsam gedrosselt werden.
        val schluessel = domain.removePrefix("www.")
        if (now - (lastShown[schluessel] ?: 0L) < 10_000) return
        if (Waechter.blaettertWeg()) return
        // The time is recorded before the overlay check, so the throttle also applies when no
        // overlay can be shown.
        lastShown[schluessel] = now
        // Keine Overlay-Rechte, kein Motivationsbild: dann bleibt es bei der stillen
        // 0.0.0.0-Antwort.
        if (!Settings.canDrawOverlays(this)) return
        // Browserpause.gesperrt is scheduled after TAB_MS whatever app is in front.
        planer.schedule({ try { Browserpause.gesperrt(this, schluessel) } catch (_: Exception) {} },
            TAB_MS, TimeUnit.MILLISECONDS)
        // Paket der Vordergrund-App, aber nur wenn es ein Browser ist.
        val vorn = Waechter.vorn?.takeIf { Browserpause.istBrowser(this, it) }
        val vorderseite = Intent(this, BlockedActivity::class.java)
            .putExtra("domain", schluessel)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

        // Kein Browser vorn: Sperrseite sofort zeigen.
        if (vorn == null) {
            startActivity(vorderseite)
            return
        }

        // After TAB_MS the foreground app is switched away from the blocked page. The block page
        // then follows at 2300 ms, after these steps.
        planer.schedule({ Waechter.wegVon(schluessel); Waechter.jetztPruefen() },
            TAB_MS, TimeUnit.MILLISECONDS)
        if (Startseite.imTab(this) && !Browserpause.aktiv(this)) {
            // Sperrseite als Tab im vorderen Browser öffnen.
            planer.schedule({
                try {
                    // setPackage targets the browser that was in front. The application_id extra
                    // identifies this app to the browser as the sender of the link.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Startseite.sperrAdresse(this, schluessel)))
                        .addCategory(Intent.CATEGORY_BROWSABLE)
                        .setPackage(vorn)
                        .putExtra("com.android.browser.application_id", packageName)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (_: Exception) { }
            }, 2300L, TimeUnit.MILLISECONDS)
        } else {
            planer.schedule({ try { startActivity(vorderseite) } catch (_: Exception) {} },
                2300L, TimeUnit.MILLISECONDS)
        }
    }

    /**
     * Runs when the user or another VPN app takes the VPN away, so the tunnel is released at once.
     */
    override fun onRevoke() {
        stop()
        super.onRevoke()
    }

    override fun onDestroy() {
        // The planer is shut down first, so no delayed step starts during teardown.
        planer.shutdownNow()
        stop()
        pool.shutdownNow()
        super.onDestroy()
    }

    /**
     * Closing the tunnel descriptor makes the blocked read throw, which ends loop. The interrupt
     * alone does not release a blocked read. The null checks make a second call, after onRevoke,
     * harmless.
     */
    private fun stop() {
        startseite?.stoppen(); startseite = null
        reader?.interrupt()
        tun?.close()
        tun = null
        laeuft = false
    }

    companion object {
        /**
         * True from a successful establish until stop.
         */
        @Volatile var laeuft: Boolean = false

        // Status von „Immer an" und Sperrmodus, wie der Dienst sie zuletzt gelesen hat.
        @Volatile var immerAn: Boolean? = null
        @Volatile var sperrmodus: Boolean = false

        // Cloudflare-Familienfilter als UDP-Rückfall, falls DoH scheitert.
        private val UPSTREAM = System.getProperty("klarblick.dns.familie")?.split(",") ?: listOf(
            "1.1.1.3",
            "1.0.0.3",
        )

        // Cloudflare nur mit Malware-Schutz (für erlaubte Domains und die Gegenprobe).
        private val MALWARE_ONLY = System.getProperty("klarblick.dns.malware")?.split(",") ?: listOf(
            "1.1.1.2",
            "1.0.0.2",
        )

        private val UPSTREAM_DOH = System.getProperty("klarblick.doh.familie")?.split(",") ?: listOf(
            "https://1.1.1.3/dns-query",
            "https://1.0.0.3/dns-query",
        )
        private val MALWARE_ONLY_DOH = System.getProperty("klarblick.doh.malware")?.split(",") ?: listOf(
            "https://1.1.1.2/dns-query",
            "https://1.0.0.2/dns-query",
        )

        private const val NACHLADEN_MS = 30_000L

        /** Verzögerung bis zum Sperren des Browsers und Wegschalten der Seite. */
        private const val TAB_MS = 1500L

        /**
         * VPN_ADDRESS is the interface address. VPN_DNS is a separate address and the only one
         * routed into the tunnel.
         */
        private const val VPN_ADDRESS = "10.111.0.1"
        private const val VPN_DNS = "10.111.0.2"

        /** Domain -> Safe-Search-Host. */
        private val SAFE_SEARCH: Map<String, String> = mapOf(
            "youtube.com" to "restrict.youtube.com",
            "m.youtube.com" to "restrict.youtube.com",
            "www.youtube.com" to "restrict.youtube.com",
            "youtubei.googleapis.com" to "restrict.youtube.com",
            "youtube.googleapis.com" to "restrict.youtube.com",
            "www.youtube-nocookie.com" to "restrict.youtube.com",
            "www.bing.com" to "strict.bing.com",
            "bing.com" to "strict.bing.com",
            "duckduckgo.com" to "safe.duckduckgo.com",
            "www.duckduckgo.com" to "safe.duckduckgo.com",
        )

        // weitere google.<tld>-Varianten (google.de, google.ch, …) -> forcesafesearch
        private val GOOGLE = Regex("^(www\\.)?google\\.[a-z.]{2,6}$")

        /** Safe-Search-Ziel für die Domain, oder null wenn keines greift. */
        fun safeSearchTarget(name: String): String? =
            SAFE_SEARCH[name] ?: if (name.matches(GOOGLE)) "forcesafesearch.google.com" else null
    }
}
