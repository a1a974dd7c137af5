// Stands in for the company's API server (the one behind BuildConfig.API_BASE_URL), which can't be
// had here: a small in-process HTTP server on the JDK's com.sun.net.httpserver, its state in
// memory, seeded from seed.json. Tests and the start command call start() and reset(); what an
// administrator would do, and the server's clock, come only from calls into this object.
package stubs.server

import com.norremex.app.BuildConfig
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** A refused request: its HTTP status and the message the app shows. */
internal class Fail(val code: Int, message: String, val outOfRange: Boolean = false) : Exception(message)

/** A binary answer (the APK). */
internal class Bin(val type: String, val bytes: ByteArray)

/** One request as a route sees it; [me] is the employee of the bearer token on auth routes. */
internal class Call(val params: List<String>, val query: Map<String, String>, val body: JSONObject, val me: JSONObject?) {
    val emp: JSONObject get() = me!!
    val code: String get() = emp.getString("code")
    val name: String get() = emp.getString("name")
    fun has(vararg roles: String) = emp.getJSONArray("roles").strs().any { it in roles }
    fun need(vararg roles: String) { if (!has(*roles)) throw Fail(403, "Akses ditolak: perlu peran ${roles.joinToString("/")}") }
}

object StubServer {
    /** The server's time zone: dates, shifts and timestamps are read in it. */
    val zone: ZoneId = ZoneId.of("Asia/Jakarta")

    /** The server's clock in epoch millis; a test may set it. reset() puts the real clock back. */
    @Volatile var clock: () -> Long = { System.currentTimeMillis() }

    private const val RUNNING = "stubs.server.running"
    private val lock = Any()
    private var server: HttpServer? = null
    private var prefix = "/api"
    private var db: JSONObject? = null
    private var apk = ByteArray(0)
    private var seq = 1000
    private val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX")

    private class Route(val method: String, val regex: Regex, val auth: Boolean, val fn: Call.() -> Any)
    private val routes = ArrayList<Route>()

    internal fun route(method: String, path: String, auth: Boolean = true, fn: Call.() -> Any) {
        routes += Route(method, Regex(path.replace(".", "\\.").replace("{}", "([^/]+)")), auth, fn)
    }

    init {
        coreRoutes()
        OpsRoutes.install()
    }

    // ── Lifecycle and admin ─────────────────────────────────────────────────

    /** Listens on 127.0.0.1 at the port of BuildConfig.API_BASE_URL; seeds once; idempotent. */
    @Synchronized fun start() {
        if (server != null) return
        val uri = URI(BuildConfig.API_BASE_URL)
        prefix = uri.path.trimEnd('/')
        // A server left running by another Robolectric sandbox (another class loader) holds the port.
        (System.getProperties()[RUNNING] as? AutoCloseable)?.close()
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", if (uri.port > 0) uri.port else 80), 0)
        s.createContext("/") { handle(it) }
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        s.start()
        server = s
        System.getProperties()[RUNNING] = AutoCloseable { stop() }
        if (db == null) reset()
    }

    /** Closes the port (the app then sees no server); the state stays for a later start(). */
    @Synchronized fun stop() {
        server?.stop(0)
        server = null
        System.getProperties().remove(RUNNING)
    }

    /** Reseeds every table from /seed.json and puts the real clock back. */
    fun reset() {
        synchronized(lock) { reseed() }
    }

    private fun reseed() {
        val text = StubServer::class.java.getResourceAsStream("/seed.json")!!.use { it.readBytes().toString(Charsets.UTF_8) }
        val d = JSONObject(text)
        d.put("tokens", JSONObject()).put("faces", JSONObject())
        listOf("attendance", "leaves", "overtime", "trips", "deliveryNotes", "opnames", "posSessions", "sales", "holds", "deviceTokens")
            .forEach { d.put(it, JSONArray()) }
        d.getJSONArray("notifications").objs().forEach { it.put("readBy", JSONArray()) }
        db = d
        seq = 1000
        clock = { System.currentTimeMillis() }
        d.optJSONObject("update")?.let { apk = apkBytes(it.getString("versionName")) }
    }

    /** The live state (read it in tests; every table is a JSONArray or JSONObject under its name). */
    fun state(): JSONObject = synchronized(lock) { db!! }

    /** Revokes every token of the employee: their next call answers 401. */
    fun revokeToken(employeeCode: String) {
        synchronized(lock) {
            val t = obj("tokens")
            t.keys().forEach { k -> t.getJSONObject(k).let { if (it.getString("code").equals(employeeCode, true)) it.put("revoked", true) } }
        }
    }

    /** Publishes an update; its APK bytes are served behind the apkUrl of /app/latest. */
    fun publishUpdate(versionCode: Int, versionName: String, mandatory: Boolean = false, notes: String? = null, apk: ByteArray? = null) {
        synchronized(lock) {
            db().put("update", JSONObject().put("versionCode", versionCode).put("versionName", versionName)
                .put("mandatory", mandatory).put("notes", notes))
            this.apk = apk ?: apkBytes(versionName)
        }
    }

    /** Adds a notification for one employee, or for everyone when [employeeCode] is null; returns its id. */
    fun addNotification(title: String, body: String? = null, kind: String = "INFO", employeeCode: String? = null): String =
        synchronized(lock) {
            val id = nextId("N")
            arr("notifications").put(JSONObject().put("id", id).put("title", title).put("body", body).put("kind", kind)
                .put("employeeCode", employeeCode).put("createdAt", nowIso()).put("readBy", JSONArray()))
            id
        }

    // ── HTTP plumbing ───────────────────────────────────────────────────────

    private fun handle(ex: HttpExchange) {
        val (code, out) = try {
            synchronized(lock) { dispatch(ex) }
        } catch (e: Exception) {
            500 to err("Kesalahan server: $e")
        }
        val type = if (out is Bin) out.type else "application/json; charset=utf-8"
        val bytes = if (out is Bin) out.bytes else out.toString().toByteArray()
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun dispatch(ex: HttpExchange): Pair<Int, Any> {
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val path = ex.requestURI.rawPath
        if (!path.startsWith("$prefix/")) return 404 to err("Endpoint tidak ditemukan")
        val found = routes.mapNotNull { r -> r.regex.matchEntire(path.removePrefix(prefix))?.let { r to it.groupValues.drop(1) } }
        if (found.isEmpty()) return 404 to err("Endpoint tidak ditemukan")
        val (route, params) = found.firstOrNull { it.first.method == ex.requestMethod } ?: return 405 to err("Metode tidak didukung")
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { dec(it.substringBefore('=')) to dec(it.substringAfter('=', "")) }
        return try {
            val me = if (route.auth) employeeFor(ex.requestHeaders.getFirst("Authorization")) else null
            val body = if (text.isBlank()) JSONObject() else JSONObject(text)
            200 to route.fn(Call(params.map { dec(it) }, query, body, me))
        } catch (e: Fail) {
            e.code to err(e.message!!)
        } catch (e: JSONException) {
            400 to err("Data tidak valid: ${e.message}")
        }
    }

    private fun dec(s: String) = URLDecoder.decode(s, "UTF-8")

    private fun employeeFor(header: String?): JSONObject {
        val token = header?.removePrefix("Bearer")?.trim().orEmpty()
        if (token.isEmpty()) throw Fail(401, "Silakan login terlebih dahulu.")
        val s = db().getJSONObject("tokens").optJSONObject(token) ?: throw Fail(401, "Sesi tidak valid. Silakan login ulang.")
        if (s.optBoolean("revoked")) throw Fail(401, "Sesi Anda telah dicabut admin. Silakan login ulang.")
        return employee(s.getString("code")) ?: throw Fail(401, "Sesi tidak valid. Silakan login ulang.")
    }

    // ── Helpers shared with OpsRoutes ───────────────────────────────────────

    private fun db() = db!!
    internal fun arr(name: String): JSONArray = db().getJSONArray(name)
    internal fun obj(name: String): JSONObject = db().getJSONObject(name)
    internal fun err(msg: String): JSONObject = JSONObject().put("success", false).put("message", msg)
    internal fun ok(): JSONObject = JSONObject().put("success", true)
    internal fun list(rows: List<JSONObject>): JSONObject = JSONObject().put("items", JSONArray(rows))
    internal fun nextId(prefix: String) = "$prefix${++seq}"
    internal fun iso(ms: Long): String = stamp.format(Instant.ofEpochMilli(ms).atZone(zone))
    internal fun nowIso(): String = iso(clock())
    internal fun dateOf(ms: Long): LocalDate = Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()
    internal fun today(): LocalDate = dateOf(clock())
    internal fun find(table: String, id: String, what: String): JSONObject =
        arr(table).objs().firstOrNull { it.optString("id") == id } ?: throw Fail(404, "$what tidak ditemukan")
    internal fun employee(code: String): JSONObject? = arr("employees").objs().firstOrNull { it.getString("code").equals(code, true) }
    internal fun copy(o: JSONObject, vararg drop: String) = JSONObject(o.toString()).apply { drop.forEach { remove(it) } }

    private fun officeOf(e: JSONObject) = arr("offices").objs().first { it.getString("id") == e.getString("office") }
    private fun shiftOf(e: JSONObject) = arr("shifts").objs().first { it.getString("id") == e.getString("shift") }
    private fun workDay(shift: JSONObject, d: LocalDate) = d.dayOfWeek.value.toString() in shift.getJSONArray("workDays").strs()
    private fun effectiveRadius(o: JSONObject): Double {
        val r = o.getDouble("radiusMeters")
        return min(r + o.optDouble("driftToleranceMeters", 0.0).coerceAtLeast(0.0), r * 1.5 + 50.0)
    }

    private fun haversine(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2).let { it * it } + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).let { it * it }
        return 2 * 6_371_000.0 * asin(sqrt(a))
    }

    private fun date(s: String?, what: String): LocalDate =
        runCatching { LocalDate.parse(s) }.getOrElse { throw Fail(400, "Format $what tidak valid (yyyy-MM-dd)") }

    private fun time(s: String?, what: String): LocalTime =
        runCatching { LocalTime.parse(s) }.getOrElse { throw Fail(400, "Format $what tidak valid (HH:mm)") }

    private fun decode64(s: String): ByteArray =
        runCatching { Base64.getMimeDecoder().decode(s) }.getOrElse { throw Fail(400, "Lampiran tidak valid") }

    private fun apkBytes(versionName: String): ByteArray = ByteArrayOutputStream().also { bos ->
        ZipOutputStream(bos).use { z ->
            z.putNextEntry(ZipEntry("META-INF/MANIFEST.MF"))
            z.write("Manifest-Version: 1.0\nVersion-Name: $versionName\n".toByteArray())
            z.closeEntry()
        }
    }.toByteArray()

    // ── Face templates: {"v":5,"t":[1024 values 0..255]} compared by cosine minus a penalty ──

    private fun template(s: String?): IntArray? = runCatching {
        val o = JSONObject(s!!)
        val t = o.getJSONArray("t")
        if (o.optInt("v") != 5 || t.length() != 1024) null else IntArray(t.length()) { t.optInt(it).coerceIn(0, 255) }
    }.getOrNull()

    private fun similarity(a: IntArray, b: IntArray): Double {
        var dot = 0.0; var na = 0.0; var nb = 0.0; var large = 0
        for (i in a.indices) {
            dot += a[i].toDouble() * b[i]; na += a[i].toDouble() * a[i]; nb += b[i].toDouble() * b[i]
            if (abs(a[i] - b[i]) > 46) large++
        }
        if (na <= 0.0 || nb <= 0.0) return 0.0
        return (dot / sqrt(na * nb) * 100.0 - large * 140.0 / a.size).coerceIn(0.0, 100.0)
    }

    // ── Attendance rules ────────────────────────────────────────────────────

    /** Records one check-in or check-out at [at]; throws [Fail] with the reason when refused. */
    private fun attend(e: JSONObject, item: JSONObject, at: Long, offline: Boolean): JSONObject {
        val type = item.optString("type").uppercase()
        if (type != "CHECK_IN" && type != "CHECK_OUT") throw Fail(400, "Jenis absensi tidak dikenal: $type")
        if (item.optBoolean("isMockLocation")) throw Fail(422, "Lokasi palsu (mock) terdeteksi. Absensi ditolak.")
        val office = officeOf(e)
        val dist = haversine(item.getDouble("latitude"), item.getDouble("longitude"), office.getDouble("latitude"), office.getDouble("longitude"))
        val max = effectiveRadius(office)
        if (dist > max) throw Fail(422, "Anda di luar area kantor (${dist.toInt()} m dari kantor, maks ${max.toInt()} m).", outOfRange = true)
        val day = dateOf(at)
        val mine = arr("attendance").objs().filter { it.getString("employeeCode") == e.getString("code") && it.getString("date") == day.toString() }
        val checkIn = mine.firstOrNull { it.getString("type") == "CHECK_IN" }
        val rec = JSONObject()
        if (type == "CHECK_IN") {
            if (checkIn != null) throw Fail(409, "Anda sudah absen masuk hari ini.")
            val start = ZonedDateTime.of(day, time(shiftOf(e).getString("start"), "jam shift"), zone)
            val late = Duration.between(start.toInstant(), Instant.ofEpochMilli(at)).toMinutes().toInt()
            rec.put("status", if (late > 0) "TERLAMBAT" else "HADIR").put("lateMinutes", late.coerceAtLeast(0))
        } else {
            if (checkIn == null) throw Fail(409, "Anda belum absen masuk hari ini.")
            if (mine.any { it.getString("type") == "CHECK_OUT" }) throw Fail(409, "Anda sudah absen keluar hari ini.")
            rec.put("status", "HADIR").put("lateMinutes", 0).put("workMinutes", ((at - checkIn.getLong("at")) / 60_000).toInt())
        }
        val verified = item.optBoolean("faceDetected") && item.optBoolean("livenessPassed")
        rec.put("id", nextId("A")).put("employeeCode", e.getString("code")).put("clientId", item.str("clientId"))
            .put("type", type).put("at", at).put("date", day.toString()).put("serverTimestamp", iso(at))
            .put("latitude", item.getDouble("latitude")).put("longitude", item.getDouble("longitude"))
            .put("accuracyMeters", item.optDouble("accuracyMeters", 0.0)).put("distanceMeters", Math.round(dist * 10) / 10.0)
            .put("geoStatus", if (dist <= office.getDouble("radiusMeters")) "INSIDE" else "DRIFT")
            .put("verificationStatus", if (verified) "VERIFIED" else "NEEDED")
            .put("faceDetected", item.optBoolean("faceDetected")).put("faceVerifySource", item.str("faceVerifySource"))
            .put("offlineSync", offline).put("deviceId", item.str("deviceId"))
        if (!item.isNull("faceScore")) rec.put("faceScore", item.optInt("faceScore"))
        arr("attendance").put(rec)
        return rec
    }

    private fun attendanceOut(r: JSONObject) = copy(r, "employeeCode", "at", "date", "deviceId", "clientId")

    // ── Routes: auth, profile, config, attendance, leave, overtime, face, update, notifications ──

    private fun coreRoutes() {
        route("GET", "/health", auth = false) { JSONObject().put("status", "ok").put("time", nowIso()) }

        route("POST", "/auth/login", auth = false) {
            val e = employee(body.optString("employeeCode").trim())
            if (e == null || e.getString("password") != body.optString("pin")) throw Fail(401, "Kode karyawan atau password salah.")
            val token = UUID.randomUUID().toString()
            obj("tokens").put(token, JSONObject().put("code", e.getString("code")).put("deviceId", body.str("deviceId")).put("at", nowIso()))
            JSONObject().put("token", token).put("employeeName", e.getString("name")).put("employeeCode", e.getString("code"))
        }

        route("GET", "/me") {
            val s = shiftOf(emp)
            JSONObject().put("fullName", name).put("employeeCode", code)
                .put("position", emp.str("position")).put("phone", emp.str("phone")).put("companyName", obj("company").getString("name"))
                .put("shiftName", s.getString("name")).put("shiftStart", s.getString("start")).put("shiftEnd", s.getString("end"))
                .put("defaultShiftName", s.getString("name")).put("isOffToday", !workDay(s, today()))
                .put("leaveQuota", emp.optInt("leaveQuota")).put("photoBase64", emp.str("photoBase64")).put("roles", emp.getJSONArray("roles"))
        }

        route("PUT", "/me/photo") { emp.put("photoBase64", body.optString("photoBase64")); ok() }

        route("PUT", "/me/password") {
            val next = body.optString("newPassword")
            if (body.optString("currentPassword") != emp.getString("password")) throw Fail(400, "Password lama salah.")
            if (next.length < 6) throw Fail(400, "Password baru minimal 6 karakter.")
            if (next == emp.getString("password")) throw Fail(400, "Password baru harus berbeda dari password lama.")
            emp.put("password", next).put("passwordChanged", true)
            ok()
        }

        route("GET", "/me/password-status") {
            JSONObject().put("isDefault", emp.getString("password") == obj("company").getString("defaultPassword"))
                .put("passwordChanged", emp.optBoolean("passwordChanged"))
        }

        route("GET", "/config") {
            val o = officeOf(emp)
            val s = shiftOf(emp)
            JSONObject().put("officeName", o.getString("name")).put("address", o.optString("address"))
                .put("officeLatitude", o.getDouble("latitude")).put("officeLongitude", o.getDouble("longitude"))
                .put("officeRadiusMeters", o.getDouble("radiusMeters")).put("gpsDriftToleranceMeters", o.optDouble("driftToleranceMeters", 0.0))
                .put("effectiveRadiusMeters", effectiveRadius(o)).put("minimumLocationAccuracyMeters", o.optDouble("minimumAccuracyMeters", 50.0))
                .put("shiftName", s.getString("name")).put("shiftStart", s.getString("start")).put("shiftEnd", s.getString("end"))
                .put("theme", obj("theme"))
        }

        route("GET", "/schedule") {
            val s = shiftOf(emp)
            val first = query["weekStart"]?.let { date(it, "weekStart") } ?: today().let { it.minusDays(it.dayOfWeek.value - 1L) }
            JSONObject().put("weekStart", first.toString()).put("days", JSONArray((0L until 7L).map { i ->
                val d = first.plusDays(i)
                val off = !workDay(s, d)
                JSONObject().put("date", d.toString()).put("off", off).put("shiftName", if (off) null else s.getString("name"))
                    .put("startTime", if (off) null else s.getString("start")).put("endTime", if (off) null else s.getString("end"))
            }))
        }

        route("GET", "/attendance/today") {
            val s = shiftOf(emp)
            val mine = arr("attendance").objs().filter { it.getString("employeeCode") == code && it.getString("date") == today().toString() }
            val cin = mine.firstOrNull { it.getString("type") == "CHECK_IN" }
            val cout = mine.firstOrNull { it.getString("type") == "CHECK_OUT" }
            JSONObject().put("checkInAt", cin?.getString("serverTimestamp")).put("checkOutAt", cout?.getString("serverTimestamp"))
                .put("status", cin?.getString("status")).put("lateMinutes", cin?.optInt("lateMinutes") ?: 0)
                .put("geoStatus", cin?.getString("geoStatus")).put("verificationStatus", cin?.getString("verificationStatus"))
                .put("offlineSync", cin?.optBoolean("offlineSync") ?: false).put("isOffToday", !workDay(s, today()))
                .put("shiftName", s.getString("name")).put("shiftStart", s.getString("start")).put("shiftEnd", s.getString("end"))
        }

        route("POST", "/attendance") {
            attendanceOut(attend(emp, body, clock(), offline = false))
        }

        route("POST", "/attendance/sync") {
            val items = body.optJSONArray("items") ?: throw Fail(400, "Daftar absensi kosong")
            val results = items.objs().map { item ->
                val id = item.optString("clientId")
                val r = JSONObject().put("clientId", id)
                when {
                    id.isBlank() -> r.put("ok", false).put("message", "clientId kosong")
                    arr("attendance").objs().any { it.optString("clientId") == id } ->
                        r.put("ok", true).put("duplicate", true).put("message", "Absensi ini sudah tercatat sebelumnya.")
                    else -> try {
                        val rec = attend(emp, item, min(item.optLong("clientTimestamp", clock()), clock()), offline = true)
                        r.put("ok", true).put("status", rec.getString("status")).put("lateMinutes", rec.getInt("lateMinutes"))
                            .put("geoStatus", rec.getString("geoStatus")).put("verificationStatus", rec.getString("verificationStatus"))
                    } catch (f: Fail) {
                        r.put("ok", false).put("message", f.message).put("rejectedOutOfRange", f.outOfRange)
                    } catch (e: JSONException) {
                        r.put("ok", false).put("message", "Data absensi tidak valid: ${e.message}")
                    }
                }
            }
            JSONObject().put("results", JSONArray(results))
        }

        route("GET", "/attendance/history") {
            val limit = query["limit"]?.toIntOrNull() ?: 50
            list(arr("attendance").objs().filter { it.getString("employeeCode") == code }
                .sortedByDescending { it.getLong("at") }.take(limit).map { attendanceOut(it) })
        }

        route("GET", "/leaves") {
            list(arr("leaves").objs().filter { it.getString("employeeCode") == code }.reversed()
                .map { copy(it, "employeeCode", "attachment", "attachmentType") })
        }

        route("POST", "/leaves") {
            val category = body.optString("category").uppercase()
            if (category !in listOf("IZIN", "SAKIT", "CUTI")) throw Fail(400, "Kategori izin tidak dikenal: $category")
            val start = date(body.str("startDate"), "tanggal mulai")
            val end = date(body.str("endDate"), "tanggal selesai")
            if (end.isBefore(start)) throw Fail(400, "Tanggal selesai tidak boleh sebelum tanggal mulai.")
            val id = nextId("L")
            val att = body.str("attachmentBase64")?.also { decode64(it) }
            arr("leaves").put(JSONObject().put("id", id).put("employeeCode", code).put("category", category)
                .put("startDate", start.toString()).put("endDate", end.toString()).put("reason", body.str("reason"))
                .put("status", "PENDING").put("createdAt", nowIso()).put("hasAttachment", att != null).put("attachment", att)
                .put("attachmentType", if (att != null) body.optString("attachmentType", "image/jpeg") else null))
            JSONObject().put("id", id).put("status", "PENDING")
        }

        route("GET", "/overtime") {
            list(arr("overtime").objs().filter { it.getString("employeeCode") == code }.reversed().map { copy(it, "employeeCode") })
        }

        route("POST", "/overtime") {
            val d = date(body.str("date"), "tanggal")
            val start = time(body.str("startTime"), "jam mulai")
            val end = time(body.str("endTime"), "jam selesai")
            if (!end.isAfter(start)) throw Fail(400, "Jam selesai harus setelah jam mulai.")
            val minutes = Duration.between(start, end).toMinutes().toInt()
            val id = nextId("OT")
            arr("overtime").put(JSONObject().put("id", id).put("employeeCode", code).put("date", d.toString())
                .put("startTime", body.getString("startTime").trim()).put("endTime", body.getString("endTime").trim())
                .put("durationMinutes", minutes).put("reason", body.str("reason")).put("status", "PENDING").put("createdAt", nowIso()))
            JSONObject().put("id", id).put("durationMinutes", minutes).put("status", "PENDING")
        }

        route("GET", "/face/enrollment") {
            val f = obj("faces").optJSONObject(code)
            val samples = f?.getJSONArray("samples")?.strs().orEmpty()
            val templates = samples.count { template(it) != null }
            JSONObject().put("enrolled", templates > 0).put("sampleCount", samples.size)
                .put("hasBasePhoto", f?.str("basePhotoBase64") != null).put("outdated", samples.isNotEmpty() && templates == 0)
        }

        route("POST", "/face/enrollment") {
            val samples = body.optJSONArray("samples")?.strs().orEmpty().filter { it.isNotBlank() }
            if (samples.isEmpty()) throw Fail(400, "Sampel wajah kosong.")
            obj("faces").put(code, JSONObject().put("samples", JSONArray(samples))
                .put("basePhotoBase64", body.str("basePhotoBase64")).put("updatedAt", nowIso()))
            JSONObject().put("enrolled", samples.any { template(it) != null }).put("sampleCount", samples.size)
        }

        route("DELETE", "/face/enrollment") { obj("faces").remove(code); ok() }

        route("GET", "/face/photo") {
            val photo = obj("faces").optJSONObject(code)?.str("basePhotoBase64")
            JSONObject().put("hasPhoto", photo != null).put("basePhotoBase64", photo)
        }

        route("POST", "/face/verify") {
            val probe = template(body.optString("probe")) ?: throw Fail(400, "Template wajah tidak valid. Rekam ulang wajah.")
            val threshold = body.optInt("threshold", 40).coerceIn(1, 100)
            val templates = obj("faces").optJSONObject(code)?.getJSONArray("samples")?.strs().orEmpty().mapNotNull { template(it) }
            val r = JSONObject().put("effectiveThreshold", threshold).put("sampleCount", templates.size)
            if (templates.isEmpty()) return@route r.put("match", false).put("score", 0).put("nearMatch", false)
                .put("message", "Belum ada data wajah. Lakukan pendaftaran wajah dulu.")
            // At least half of the samples (rounded up) must pass; the score is the mean of that many best.
            val scores = templates.map { similarity(probe, it) }.sortedDescending()
            val needed = ceil(scores.size / 2.0).toInt()
            val score = scores.take(needed).average().toInt()
            val match = scores.count { it >= threshold } >= needed
            val near = !match && scores.first() >= threshold - 10
            r.put("match", match).put("score", score).put("nearMatch", near)
                .put("message", when { match -> "Cocok ($score%)"; near -> "Hampir cocok ($score%)"; else -> "Tidak cocok ($score%)" })
        }

        route("GET", "/app/latest", auth = false) {
            val u = db().optJSONObject("update")
            val current = query["versionCode"]?.toIntOrNull() ?: 0
            if (u == null || u.getInt("versionCode") <= current) return@route JSONObject().put("updateAvailable", false)
            JSONObject().put("updateAvailable", true).put("latestVersionCode", u.getInt("versionCode"))
                .put("latestVersionName", u.getString("versionName")).put("mandatory", u.optBoolean("mandatory"))
                .put("notes", u.str("notes"))
                .put("apkUrl", BuildConfig.API_BASE_URL.trimEnd('/') + "/app/apk/${u.getInt("versionCode")}.apk")
        }

        route("GET", "/app/apk/{}.apk", auth = false) {
            if (db().optJSONObject("update")?.optInt("versionCode").toString() != params[0]) throw Fail(404, "APK tidak ditemukan")
            Bin("application/vnd.android.package-archive", apk)
        }

        route("GET", "/notifications") {
            list(arr("notifications").objs()
                .filter { n -> (n.isNull("employeeCode") || n.getString("employeeCode") == code) && code !in n.getJSONArray("readBy").strs() }
                .reversed().map { copy(it, "readBy", "employeeCode") })
        }

        route("POST", "/notifications/{}/read") {
            val n = find("notifications", params[0], "Notifikasi")
            if (code !in n.getJSONArray("readBy").strs()) n.getJSONArray("readBy").put(code)
            ok()
        }

        route("POST", "/device-token") {
            val token = body.str("token") ?: throw Fail(400, "Token perangkat kosong")
            arr("deviceTokens").removeWhere { it.getString("token") == token }
            arr("deviceTokens").put(JSONObject().put("employeeCode", code).put("token", token)
                .put("platform", body.optString("platform", "android")).put("at", nowIso()))
            ok()
        }
    }
}

internal fun JSONArray.objs(): List<JSONObject> = List(length()) { getJSONObject(it) }

internal fun JSONArray.removeWhere(p: (JSONObject) -> Boolean) {
    for (i in length() - 1 downTo 0) if (p(getJSONObject(i))) remove(i)
}

internal fun JSONArray.strs(): List<String> = List(length()) { optString(it) }

internal fun JSONObject.str(key: String): String? = if (isNull(key)) null else optString(key).trim().takeIf { it.isNotEmpty() }
