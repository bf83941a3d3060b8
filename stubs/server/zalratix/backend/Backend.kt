// Stand-in for the product's servers and the thermostat's own access point, which can't be had here: one small
// in-memory backend (JDK HttpServer and Gson, on 127.0.0.1) that serves every endpoint the app's Retrofit interfaces
// name, in their paths, headers and JSON fields, and answers each request from the state it keeps. The start and
// the tests point the app at it through zalratix.android.serverHost.
package zalratix.backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.Executors

class Backend {
    class User(val id: Int, val accountId: Int, val locations: MutableMap<Int, Location>)
    class Location(val id: Int, val name: String, var mode: String = "home")
    class Geofence(val id: Int, val accountId: Int, val locationId: Int, var latitude: Double, var longitude: Double,
                   var radius: Double, var zoomLevel: Float, var enabled: Int, val linked: MutableSet<Int> = mutableSetOf())
    class MobileDevice(val id: Int, val accountId: Int, val userId: Int, val uniqueId: String, val name: String,
                       val model: String, val manufacturer: String, val version: String, val token: String, val created: String)
    class Association(val id: Int, val userId: Int, val locationId: Int, val token: String, var deviceId: Int = 0)
    /** The thermostat or valve whose access point the phone joins during the Wi-Fi set-up. */
    class Device(val model: String, val apSsid: String, val scanned: List<String>, var stationSsid: String = "",
                 var password: String = "", var token: String = "", var apMode: Boolean = true)

    private val gson = Gson()
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private var nextId = 100

    val users = mutableMapOf<Int, User>()
    val sessions = mutableMapOf<String, Int>()
    val refreshTokens = mutableMapOf<String, Int>()
    /** Access tokens of the mobile API: token to the phone (user_mobile_device id) that logged in. */
    val accessTokens = mutableMapOf<String, Int>()
    val geofences = mutableMapOf<Int, Geofence>()
    val mobileDevices = mutableMapOf<Int, MobileDevice>()
    val notificationTokens = mutableMapOf<Int, MutableList<String>>()
    val appToAppStates = mutableMapOf<String, String>()
    val alexaLinkedUsers = mutableSetOf<Int>()
    val appFlipCodes = mutableMapOf<String, Int>()
    val associations = mutableMapOf<Int, Association>()
    var device: Device? = null
    /** Each request as "METHOD /path", in the order the backend saw them. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    init {
        server.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
        server.executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
    }

    val host: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): Backend = apply { server.start() }

    fun stop() = server.stop(0)

    /** A user of one account with its locations; returns its web session and refresh token. */
    @Synchronized
    fun addUser(vararg locationNames: String): Triple<User, String, String> {
        val user = User(id(), id(), locationNames.associate { name -> id().let { it to Location(it, name) } }.toMutableMap())
        users[user.id] = user
        val session = token()
        val refresh = token()
        sessions[session] = user.id
        refreshTokens[refresh] = user.id
        return Triple(user, session, refresh)
    }

    @Synchronized
    fun expireSessions() = sessions.clear()

    /** Limit of notification tokens per account. */
    val notificationTokenLimit = 5

    private fun id() = nextId++

    private fun token() = UUID.randomUUID().toString()

    private fun error(code: String, name: String) = mapOf("error" to mapOf("code" to code, "data" to mapOf("name" to name)))

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path.removePrefix("/api/").trim('/')
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }
            .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        requests.add("$method /$path")
        val header = { name: String -> exchange.requestHeaders.getFirst(name) }
        val session = header("session-id")?.let { sessions[it] }?.let { users[it] }
        val parts = path.split("/")

        val answer: Any = when {
            path == "ping" -> "pong"
            path.endsWith("_config") -> deviceAnswer(path, form(body))
            path == "connect" && method == "GET" -> header("session-id")?.let { sessions.remove(it) != null } ?: false
            path == "connect" -> connect(header("session-id"), header("refreshToken"))
            path == "login" -> login(json(body)["refreshToken"]?.asString)
            parts.size == 3 && parts[0] == "geofence" && (parts[2] == "in" || parts[2] == "out") ->
                transition(parts[1].toInt(), parts[2], header("Authorization")?.removePrefix("Bearer ")?.trim())
            session == null -> error("USRSESSEXP", "session")
            else -> sessionAnswer(session, method, parts, query, body)
        }
        val bytes = (if (answer is String) answer else gson.toJson(answer)).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun json(body: String): JsonObject = gson.fromJson(body, JsonObject::class.java) ?: JsonObject()

    private fun form(body: String) = body.split("&").filter { it.contains("=") }
        .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    /** POST connect: the session stands while it is valid; else the refresh token opens a new one. */
    private fun connect(sessionId: String?, refreshToken: String?): Any {
        if (sessionId != null && sessions.containsKey(sessionId)) return mapOf("session" to sessionId)
        val userId = refreshToken?.let { refreshTokens[it] } ?: return error("USRSESSEXP", "refreshToken")
        val session = token()
        sessions[session] = userId
        return mapOf("session" to session)
    }

    /** POST login of the mobile API: a phone's token (user_mobile_device token) for an access token. */
    private fun login(refreshToken: String?): Any {
        val phone = mobileDevices.values.firstOrNull { it.token == refreshToken } ?: return error("USRSESSEXP", "refreshToken")
        val access = token()
        accessTokens[access] = phone.id
        return mapOf("user" to mapOf("id" to phone.userId), "account" to mapOf("id" to phone.accountId),
            "iat" to (System.currentTimeMillis() / 1000).toString(), "access_token" to access)
    }

    private fun transition(geofenceId: Int, direction: String, accessToken: String?): Any {
        val phone = accessToken?.let { accessTokens[it] }?.let { mobileDevices[it] } ?: return error("USRSESSEXP", "accessToken")
        val geofence = geofences[geofenceId]?.takeIf { it.accountId == phone.accountId }
            ?: return error("SVCRESNOTFOUND", "geofence")
        if (geofence.enabled == 0) return error("DISABLED", "geofence")
        if (phone.id !in geofence.linked) return error("NOTLINKED", "user_mobile_device")
        val location = users.getValue(phone.userId).locations.getValue(geofence.locationId)
        location.mode = if (direction == "in") "home" else "away"
        return mapOf("location" to mapOf("name" to location.name, "mode" to location.mode))
    }

    private fun sessionAnswer(user: User, method: String, parts: List<String>, query: Map<String, String>, body: String): Any {
        val first = parts[0]
        val id = parts.getOrNull(1)?.toIntOrNull()
        return when {
            first == "geofences" -> geofences.values.filter { it.accountId == user.accountId && it.locationId == query["location\$id"]?.toInt() }
                .map { geofenceJson(it) }
            first == "user_mobile_devices" -> mobileDevices.values.filter { it.userId == user.id }
                .filter { phone -> query["geofence\$id"]?.let { geofences[it.toInt()]?.linked?.contains(phone.id) == true } ?: true }
                .map { phoneJson(it) }
            first == "geofence" && id == null && method == "POST" -> createGeofence(user, json(body))
            first == "geofence" && parts.size == 3 -> linkGeofence(user, id!!, json(body)["user_mobile_device\$id"].asInt, parts[2] == "link")
            first == "geofence" -> {
                val geofence = geofences[id]?.takeIf { it.accountId == user.accountId } ?: return error("SVCRESNOTFOUND", "geofence")
                when (method) {
                    "PUT" -> json(body).let {
                        geofence.latitude = it["latitude"].asDouble
                        geofence.longitude = it["longitude"].asDouble
                        geofence.radius = it["radius"].asDouble
                        geofence.zoomLevel = it["zoomLevel"].asFloat
                        geofence.enabled = it["enabled"].asInt
                        geofenceJson(geofence)
                    }
                    "DELETE" -> mapOf("success" to (geofences.remove(geofence.id) != null))
                    else -> geofenceJson(geofence)
                }
            }
            first == "user_mobile_device" && id == null -> createMobileDevice(user, json(body))
            first == "user_mobile_device" -> {
                val phone = mobileDevices[id]?.takeIf { it.userId == user.id } ?: return error("SVCRESNOTFOUND", "user_mobile_device")
                if (method == "DELETE") {
                    mobileDevices.remove(phone.id)
                    geofences.values.forEach { it.linked.remove(phone.id) }
                    accessTokens.values.removeAll { it == phone.id }
                    mapOf("success" to true)
                } else phoneJson(phone)
            }
            first == "user" && parts.getOrNull(2) == "notificationToken" -> addNotificationToken(user, id, json(body)["token"].asString)
            first == "AppToApp" && parts[1] == "urls" -> {
                val state = token()
                appToAppStates[state] = user.id.toString()
                val redirect = "https://portal.example/alexa"
                mapOf("app" to "https://alexa.amazon.com/spa/skill-account-linking-consent?fragment=skill-account-linking-consent" +
                        "&client_id=zalratix&scope=alexa::skills:account_linking&skill_stage=live&response_type=code" +
                        "&redirect_uri=$redirect&state=$state",
                    "fallback" to "https://www.amazon.com/ap/oa?client_id=zalratix&scope=alexa::skills:account_linking" +
                        "&response_type=code&redirect_uri=$redirect&state=$state")
            }
            first == "AppToApp" && parts[1] == "authorize" -> json(body).let {
                val state = it["state"]?.takeIf { s -> !s.isJsonNull }?.asString
                val code = it["code"]?.takeIf { c -> !c.isJsonNull }?.asString
                val granted = state != null && appToAppStates[state] == user.id.toString() && !code.isNullOrEmpty()
                if (granted) {
                    appToAppStates.remove(state)
                    alexaLinkedUsers.add(user.id)
                }
                mapOf("success" to granted)
            }
            first == "Appflip" && parts[1] == "authorize" -> {
                val clientId = json(body)["client_id"]?.asString
                if (clientId.isNullOrEmpty()) error("VALNOTVALID", "client_id")
                else token().also { appFlipCodes[it] = user.id }.let { mapOf("authCode" to it) }
            }
            first == "device" && parts.getOrNull(1) == "associate" && parts.size == 2 -> {
                val locationId = json(body)["location\$id"].asInt
                if (locationId !in user.locations) error("SVCRESNOTFOUND", "location")
                else Association(id(), user.id, locationId, token()).also { associations[it.id] = it }
                    .let { mapOf("id" to it.id, "token" to it.token) }
            }
            first == "device" && parts.getOrNull(3) == "check" -> {
                val association = associations[parts[2].toInt()]?.takeIf { it.userId == user.id }
                    ?: return error("SVCRESNOTFOUND", "association")
                mapOf("id" to association.id, "user\$id" to association.userId, "location\$id" to association.locationId,
                    "confirmed" to if (association.deviceId != 0) 1 else 0, "expired" to 0, "device\$id" to association.deviceId)
            }
            else -> error("SVCRESNOTFOUND", parts.joinToString("/"))
        }
    }

    private fun geofenceJson(it: Geofence) = mapOf("id" to it.id, "account\$id" to it.accountId, "location\$id" to it.locationId,
        "latitude" to it.latitude, "longitude" to it.longitude, "radius" to it.radius, "zoomLevel" to it.zoomLevel, "enabled" to it.enabled)

    private fun createGeofence(user: User, body: JsonObject): Any {
        val locationId = body["location\$id"].asInt
        if (locationId !in user.locations) return error("SVCRESNOTFOUND", "location")
        if (geofences.values.any { it.locationId == locationId }) return error("VALUSED", "location\$id")
        val geofence = Geofence(id(), user.accountId, locationId, body["latitude"].asDouble, body["longitude"].asDouble,
            body["radius"].asDouble, body["zoomLevel"].asFloat, if (body["enabled"].asBoolean) 1 else 0)
        geofences[geofence.id] = geofence
        return geofenceJson(geofence)
    }

    private fun linkGeofence(user: User, geofenceId: Int, phoneId: Int, link: Boolean): Any {
        val geofence = geofences[geofenceId]?.takeIf { it.accountId == user.accountId } ?: return error("SVCRESNOTFOUND", "geofence")
        if (mobileDevices[phoneId]?.userId != user.id) return error("SVCRESNOTFOUND", "user_mobile_device")
        return mapOf("success" to if (link) geofence.linked.add(phoneId) || true else geofence.linked.remove(phoneId))
    }

    private fun createMobileDevice(user: User, body: JsonObject): Any {
        val uniqueId = body["uniqueID"].asString
        if (mobileDevices.values.any { it.uniqueId == uniqueId }) return error("VALUSED", "uniqueID")
        val phone = MobileDevice(id(), user.accountId, user.id, uniqueId, body["name"].asString, body["model"].asString,
            body["manufacturer"].asString, body["version"].asString, token(), java.time.Instant.now().toString())
        mobileDevices[phone.id] = phone
        return phoneJson(phone)
    }

    private fun phoneJson(it: MobileDevice) = mapOf("id" to it.id, "account\$id" to it.accountId, "user\$id" to it.userId,
        "uniqueID" to it.uniqueId, "name" to it.name, "model" to it.model, "manufacturer" to it.manufacturer,
        "version" to it.version, "token" to it.token, "created" to it.created)

    private fun addNotificationToken(user: User, userId: Int?, token: String): Any {
        if (userId != user.id) return error("USRSESSEXP", "user")
        val tokens = notificationTokens.getOrPut(user.accountId) { mutableListOf() }
        if (token in tokens) return error("VALUSED", "token")
        if (tokens.size >= notificationTokenLimit) return error("ACCLIMIT", "token")
        tokens.add(token)
        return mapOf("id" to id())
    }

    /** The device's own access point: api/get_config, api/set_config, api/end_config. */
    private fun deviceAnswer(path: String, form: Map<String, String>): Any {
        val device = device ?: return error("SVCRESNOTFOUND", "device")
        return when (path) {
            "get_config" -> mapOf(
                "product" to mapOf("model" to mapOf("number" to 1, "config" to 1, "name" to device.model),
                    "software" to mapOf("version" to "1.0.0", "config" to 1, "build" to "1"),
                    "hardware" to mapOf("revision" to 1), "identifier" to device.apSsid),
                "wifi" to mapOf("config" to mapOf("station" to mapOf("mac" to "", "ssid" to device.stationSsid),
                    "ap" to mapOf("mac" to "", "ssid" to device.apSsid, "channel" to 6)),
                    "scanned" to device.scanned.map { mapOf("ssid" to it) }))
            "set_config" -> {
                form["ssid"]?.let { device.stationSsid = it }
                (form["pw"] ?: form["pwx"])?.let { device.password = it }
                val association = associations.values.firstOrNull { it.token == form["token"] }
                if (association != null) {
                    device.token = association.token
                    association.deviceId = id()
                }
                mapOf("success" to (association != null))
            }
            "end_config" -> {
                device.apMode = form["EndApMode"] != "true"
                mapOf("success" to true, "code" to 0)
            }
            else -> error("SVCRESNOTFOUND", path)
        }
    }
}
