/*
 * Stand-in for the weather endpoint (https://api.brightsky.dev/current_weather): answers
 * /current_weather?lat=..&lon=.. with the reading nearest to that place from a readings file
 * ("lat lon temperature condition icon" per line). Point the app at it with
 * -Dklarblick.wetter=http://127.0.0.1:PORT/current_weather.
 * Run: mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=WetterServerKt -Dexec.args="readings.txt PORT"
 */
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.json.JSONObject

fun wetterServer(datei: File, port: Int = 0): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/current_weather") { t ->
            val q = (t.requestURI.query ?: "").split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
            val lat = q["lat"]?.toDoubleOrNull() ?: 0.0
            val lon = q["lon"]?.toDoubleOrNull() ?: 0.0
            val messung = datei.readLines().map { it.trim().split(Regex("\\s+")) }.filter { it.size == 5 }
                .minByOrNull { (it[0].toDouble() - lat) * (it[0].toDouble() - lat) + (it[1].toDouble() - lon) * (it[1].toDouble() - lon) }
            val body = (if (messung == null) "{}" else JSONObject().put("weather", JSONObject()
                .put("temperature", messung[2].toDouble()).put("condition", messung[3]).put("icon", messung[4])).toString()).toByteArray()
            t.sendResponseHeaders(if (messung == null) 404 else 200, body.size.toLong()); t.responseBody.use { it.write(body) }
        }
        start()
    }

fun main(args: Array<String>) { wetterServer(File(args[0]), args[1].toInt()) }
