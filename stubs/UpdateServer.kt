/*
 * Stand-in for the update server (https://update-server.example/app/version.json): serves the
 * version file it is given under /app/version.json on a local port. Point the app at it with
 * -Dklarblick.update=http://127.0.0.1:PORT/app/version.json.
 * Run: mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=UpdateServerKt -Dexec.args="version.json PORT"
 */
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

fun updateServer(datei: File, port: Int = 0): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/app/version.json") { t ->
            val body = datei.readBytes()
            t.responseHeaders.add("Content-Type", "application/json")
            t.sendResponseHeaders(200, body.size.toLong()); t.responseBody.use { it.write(body) }
        }
        start()
    }

fun main(args: Array<String>) { updateServer(File(args[0]), args[1].toInt()) }
