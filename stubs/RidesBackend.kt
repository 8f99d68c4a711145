/*
 * Stand-in for the Jiro rides backend (`baseUrl`), which can't be reached here. It serves, on
 * 127.0.0.1 with the JDK's HTTP server, the two endpoints the app calls:
 *  - POST /api/v1/driver/location (UploadClient): keeps the points per driver id and answers 200,
 *    with {"ride_id": ...} once a ride has been assigned to that driver through [assignRide].
 *  - GET /api/v1/bundles/<target> (BundleUpdater): the version and url of the folder given to
 *    [publishBundle]; the url serves that folder zipped.
 */
package ng.quantumcloud.jiro.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class RidesBackend : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val points = ConcurrentHashMap<String, MutableList<JSONObject>>()
    private val rides = ConcurrentHashMap<String, String>()
    private val bundles = ConcurrentHashMap<String, Pair<String, File>>()

    val baseUrl get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/v1/driver/location") { ex -> location(ex) }
        server.createContext("/api/v1/bundles/") { ex -> manifest(ex) }
        server.createContext("/bundles/") { ex -> zip(ex) }
        server.start()
    }

    /** The points received for a driver, oldest first. */
    fun pointsOf(driverId: String): List<JSONObject> = points[driverId].orEmpty().toList()

    fun assignRide(driverId: String, rideId: String) { rides[driverId] = rideId }

    fun publishBundle(target: String, version: String, folder: File) { bundles[target] = version to folder }

    override fun close() = server.stop(0)

    private fun location(ex: HttpExchange) {
        if (ex.requestMethod != "POST") return answer(ex, 405, "{}")
        val body = JSONObject(ex.requestBody.bufferedReader().readText())
        val driverId = body.getString("driver_id")
        val received = body.getJSONArray("points")
        val kept = points.getOrPut(driverId) { Collections.synchronizedList(mutableListOf()) }
        for (i in 0 until received.length()) kept.add(received.getJSONObject(i))
        val reply = JSONObject().put("accepted", received.length())
        rides[driverId]?.let { reply.put("ride_id", it) }
        answer(ex, 200, reply.toString())
    }

    private fun manifest(ex: HttpExchange) {
        val target = ex.requestURI.path.removePrefix("/api/v1/bundles/")
        val (version, _) = bundles[target] ?: return answer(ex, 404, "{}")
        answer(ex, 200, JSONObject().put("version", version).put("url", "$baseUrl/bundles/$target.zip").toString())
    }

    private fun zip(ex: HttpExchange) {
        val target = ex.requestURI.path.removePrefix("/bundles/").removeSuffix(".zip")
        val (_, folder) = bundles[target] ?: return answer(ex, 404, "")
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            folder.walkTopDown().filter { it.isFile }.forEach { file ->
                zip.putNextEntry(ZipEntry(file.relativeTo(folder).invariantSeparatorsPath))
                file.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
        answer(ex, 200, bytes.toByteArray())
    }

    private fun answer(ex: HttpExchange, code: Int, body: String) = answer(ex, code, body.toByteArray())

    private fun answer(ex: HttpExchange, code: Int, body: ByteArray) {
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
}
