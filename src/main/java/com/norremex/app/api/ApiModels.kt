/*
 * Turns server JSON responses into the app's model objects, with one parse function per response
 * shape. They are built on four tolerant JSONObject readers that turn absent or JSON-null keys
 * into null or a default. Parsers for arrays of objects walk a JSONArray by index, skip entries
 * that are not objects, and hand each object to the matching single-object parser where one
 * exists. Several fields try a second key when the first is missing. Missing ids, statuses and
 * counts get fixed fallbacks, so callers rarely see null there. The functions share no state and
 * can be called in any order.
 */
package com.norremex.app.api

import com.norremex.app.ui.theme.parseAppTheme
import org.json.JSONArray
import org.json.JSONObject

// Helpers deret JSON toleran (field opsional / bentuk rusak -> default, tidak crash)
fun JSONObject.str(key: String): String? = if (isNull(key)) null else optString(key)
/**
 * Like str above, isNull is true for both a missing key and JSON null. Here the default also
 * applies when the value cannot be read as a number, so {"radius":"abc"} with def 100.0 gives
 * 100.0.
 */
fun JSONObject.dbl(key: String, def: Double = 0.0): Double = if (isNull(key)) def else optDouble(key, def)
/**
 * Only a missing or null key gives null. A present value that optInt cannot convert comes back as
 * 0, so the ?: fallbacks used below fire only when the key is absent.
 */
fun JSONObject.intOrNull(key: String): Int? = if (isNull(key)) null else optInt(key)
/**
 * Same rule as dbl: a missing, null or unreadable value falls back to def.
 */
fun JSONObject.bool(key: String, def: Boolean = false): Boolean = if (isNull(key)) def else optBoolean(key, def)

/**
 * The token comes from token, then accessToken, otherwise it is an empty string, so callers must
 * test for blank rather than null.
 */
fun parseLogin(o: JSONObject) = LoginResponse(
    token = o.str("token") ?: o.str("accessToken").orEmpty(),
    employeeName = o.str("employeeName") ?: o.str("fullName") ?: "Karyawan",
    employeeCode = o.str("employeeCode").orEmpty()
)

/**
 * The name falls back from fullName to employeeName to the literal "Karyawan". remainingLeave is
 * read only when leaveQuota is absent. A blank photoBase64 becomes null.
 */
fun parseMe(o: JSONObject) = MeResponse(
    fullName = o.str("fullName") ?: o.str("employeeName") ?: "Karyawan",
    position = o.str("position"),
    employeeCode = o.str("employeeCode").orEmpty(),
    companyName = o.str("companyName"),
    phone = o.str("phone"),
    shiftName = o.str("shiftName"),
    shiftStart = o.str("shiftStart"),
    shiftEnd = o.str("shiftEnd"),
    leaveQuota = o.intOrNull("leaveQuota") ?: o.intOrNull("remainingLeave"),
    isOffToday = o.bool("isOffToday"),
    defaultShiftName = o.str("defaultShiftName"),
    photoBase64 = o.str("photoBase64").takeIf { !it.isNullOrBlank() },
    roles = parseStringList(o.optJSONArray("roles")),
)

/**
 * Returns an empty list for a null array, which is how a response without roles ends up with no
 * roles.
 */
fun parseStringList(a: JSONArray?): List<String> {
    if (a == null) return emptyList()
    // The array length is an upper bound on the result size, because blank entries are dropped.
    val out = ArrayList<String>(a.length())
    for (i in 0 until a.length()) {
        val s = a.optString(i, "")
        // Blank strings are skipped, so ["ADMIN", "", "KASIR"] yields two entries.
        if (s.isNotBlank()) out.add(s)
    }
    return out
}

/**
 * Each location value tries its long key, then a short alternative key, then a fixed default.
 * {"radius":150} gives officeRadiusMeters 150.0, and an object with neither key gives 100.0.
 * Missing coordinates give 0.0. effectiveRadiusMeters stays null when absent, so "not sent" stays
 * distinct from a number.
 */
fun parseConfig(o: JSONObject) = CompanyConfig(
    officeName = o.str("officeName"),
    address = o.str("address"),
    officeLatitude = o.dbl("officeLatitude", o.dbl("officeLat")),
    officeLongitude = o.dbl("officeLongitude", o.dbl("officeLng")),
    officeRadiusMeters = o.dbl("officeRadiusMeters", o.dbl("radius", 100.0)),
    minimumLocationAccuracyMeters = o.dbl("minimumLocationAccuracyMeters", o.dbl("minimumAccuracy", 50.0)),
    shiftName = o.str("shiftName"),
    shiftStart = o.str("shiftStart"),
    shiftEnd = o.str("shiftEnd"),
    gpsDriftToleranceMeters = o.dbl("gpsDriftToleranceMeters", 0.0),
    effectiveRadiusMetersFromServer = if (o.isNull("effectiveRadiusMeters")) null else o.optDouble("effectiveRadiusMeters"),
    features = parseFeatures(o.optJSONObject("features")),
    theme = parseAppTheme(o.optJSONObject("theme")),
)

// Peta flag fitur -> aktif/nonaktif. Nilai yang tidak bisa dibaca sebagai boolean dianggap aktif.
fun parseFeatures(o: JSONObject?): Map<String, Boolean> {
    // A missing features object yields an empty map rather than a map of defaults, so looking up
    // any flag returns null.
    if (o == null) return emptyMap()
    val out = mutableMapOf<String, Boolean>()
    for (k in o.keys()) out[k] = o.optBoolean(k, true)
    return out
}

/**
 * lateMinutes reads 0 when absent, and isOffToday and offlineSync read false.
 */
fun parseToday(o: JSONObject) = TodayAttendance(
    checkInAt = o.str("checkInAt"),
    checkOutAt = o.str("checkOutAt"),
    status = o.str("status"),
    lateMinutes = o.intOrNull("lateMinutes") ?: 0,
    shiftName = o.str("shiftName"),
    shiftStart = o.str("shiftStart"),
    shiftEnd = o.str("shiftEnd"),
    isOffToday = o.bool("isOffToday"),
    geoStatus = o.str("geoStatus"),
    verificationStatus = o.str("verificationStatus"),
    offlineSync = o.bool("offlineSync"),
)

/**
 * A missing type reads as "ABSEN", and a missing distance reads as 0.0.
 */
fun parseAttendance(o: JSONObject) = AttendanceResponse(
    type = o.str("type") ?: "ABSEN",
    distanceMeters = o.dbl("distanceMeters"),
    serverTimestamp = o.str("serverTimestamp"),
    status = o.str("status"),
    lateMinutes = o.intOrNull("lateMinutes") ?: 0,
    geoStatus = o.str("geoStatus"),
    verificationStatus = o.str("verificationStatus"),
    offlineSync = o.bool("offlineSync"),
    note = o.str("note"),
)

/**
 * ok and duplicate default to false, so a malformed item reads as failed. clientId becomes an
 * empty string when absent.
 */
fun parseSyncResult(o: JSONObject) = SyncItemResult(
    clientId = o.str("clientId").orEmpty(),
    ok = o.bool("ok"),
    duplicate = o.bool("duplicate"),
    message = o.str("message"),
    status = o.str("status"),
    lateMinutes = o.intOrNull("lateMinutes") ?: 0,
    geoStatus = o.str("geoStatus"),
    verificationStatus = o.str("verificationStatus"),
    rejectedOutOfRange = o.bool("rejectedOutOfRange"),
)

/**
 * Non-object entries are dropped through mapNotNull, and the other array parsers below skip them
 * the same way.
 */
fun parseSchedule(a: JSONArray): List<ScheduleDay> = (0 until a.length()).mapNotNull { i ->
    val o = a.optJSONObject(i) ?: return@mapNotNull null
    ScheduleDay(
        date = o.str("date").orEmpty(),
        off = o.bool("off"),
        shiftName = o.str("shiftName"),
        startTime = o.str("startTime"),
        endTime = o.str("endTime"),
    )
}

/**
 * serverTimestamp falls back to timestamp, then to an empty string. faceScore falls back to
 * faceConfidence. workMinutes stays null when neither is sent.
 */
fun parseHistory(a: JSONArray): List<HistoryItem> = (0 until a.length()).mapNotNull { i ->
    val o = a.optJSONObject(i) ?: return@mapNotNull null
    HistoryItem(
        type = o.str("type").orEmpty(),
        serverTimestamp = o.str("serverTimestamp") ?: o.str("timestamp").orEmpty(),
        distanceMeters = o.dbl("distanceMeters"),
        status = o.str("status").orEmpty(),
        faceDetected = o.bool("faceDetected"),
        faceScore = o.intOrNull("faceScore") ?: o.intOrNull("faceConfidence"),
        workMinutes = o.intOrNull("workMinutes"),
    )
}

/**
 * Fallback ids use the array index, and skipped positions still count. For [obj, 5, object without
 * id], the third entry becomes "leave_2". These ids are unique only within one response.
 */
fun parseLeaves(a: JSONArray): List<LeaveItem> = (0 until a.length()).mapNotNull { i ->
    val o = a.optJSONObject(i) ?: return@mapNotNull null
    // hasAttachment is true when either the flag is set or attachmentUrl is non-blank, so a URL
    // alone is enough.
    LeaveItem(
        id = o.str("id") ?: "leave_$i",
        category = o.str("category") ?: "IZIN",
        startDate = o.str("startDate").orEmpty(),
        endDate = o.str("endDate").orEmpty(),
        reason = o.str("reason"),
        status = o.str("status") ?: "PENDING",
        hasAttachment = o.bool("hasAttachment") || !o.str("attachmentUrl").isNullOrBlank(),
        attachmentUrl = o.str("attachmentUrl"),
    )
}

/**
 * durationMinutes is taken as sent and not derived from startTime and endTime. An absent value
 * gives 0 even when both times are present.
 */
fun parseOvertimes(a: JSONArray): List<OvertimeItem> = (0 until a.length()).mapNotNull { i ->
    val o = a.optJSONObject(i) ?: return@mapNotNull null
    OvertimeItem(
        id = o.str("id") ?: "ot_$i",
        date = o.str("date").orEmpty(),
        startTime = o.str("startTime").orEmpty(),
        endTime = o.str("endTime").orEmpty(),
        durationMinutes = o.intOrNull("durationMinutes") ?: 0,
        reason = o.str("reason"),
        status = o.str("status") ?: "PENDING",
    )
}

/**
 * A missing kind reads as "INFO", and a missing id becomes "notif_" plus the index.
 */
fun parseNotifications(a: JSONArray): List<ServerNotification> = (0 until a.length()).mapNotNull { i ->
    val o = a.optJSONObject(i) ?: return@mapNotNull null
    ServerNotification(
        id = o.str("id") ?: "notif_$i",
        title = o.str("title").orEmpty(),
        body = o.str("body"),
        kind = o.str("kind") ?: "INFO",
        createdAt = o.str("createdAt"),
    )
}

/**
 * Blank sku, barcode, category and unit become null, so callers only need a null check. active
 * defaults to true when missing, while stock and minStock default to 0.
 */
fun parseOpsProduct(o: JSONObject) = OpsProduct(
    id = o.str("id").orEmpty(),
    sku = o.str("sku")?.takeIf { it.isNotBlank() },
    barcode = o.str("barcode")?.takeIf { it.isNotBlank() },
    name = o.str("name").orEmpty(),
    category = o.str("category")?.takeIf { it.isNotBlank() },
    unit = o.str("unit")?.takeIf { it.isNotBlank() },
    price = o.dbl("price"),
    cost = o.dbl("cost"),
    stock = o.intOrNull("stock") ?: 0,
    minStock = o.intOrNull("minStock") ?: 0,
    active = o.bool("active", true),
)

fun parseOpsProducts(a: JSONArray): List<OpsProduct> = (0 until a.length()).mapNotNull { i ->
    a.optJSONObject(i)?.let { parseOpsProduct(it) }
}

fun parseOpnameItems(a: JSONArray): List<OpnameItem> = (0 until a.length()).mapNotNull { i ->
    val o = a.optJSONObject(i) ?: return@mapNotNull null
    // diff is read as sent, not computed from systemStock and countedStock. An absent diff
    // therefore reads 0 even when the two counts differ.
    OpnameItem(
        productId = o.str("productId"),
        productName = o.str("productName").orEmpty(),
        sku = o.str("sku"),
        systemStock = o.intOrNull("systemStock") ?: 0,
        countedStock = o.intOrNull("countedStock") ?: 0,
        diff = o.intOrNull("diff") ?: 0,
        qtyIn = o.intOrNull("qtyIn") ?: 0,
        qtyOut = o.intOrNull("qtyOut") ?: 0,
        qtyReject = o.intOrNull("qtyReject") ?: 0,
        note = o.str("note"),
    )
}

/**
 * A missing kind reads as "PRAMUNIAGA" and a missing status as "SUBMITTED". totalItems and
 * totalDiff are taken from the server, not from any item list.
 */
fun parseOpnameSession(o: JSONObject) = OpnameSession(
    id = o.str("id").orEmpty(),
    employeeName = o.str("employeeName"),
    kind = o.str("kind") ?: "PRAMUNIAGA",
    area = o.str("area"),
    note = o.str("note"),
    totalItems = o.intOrNull("totalItems") ?: 0,
    totalDiff = o.intOrNull("totalDiff") ?: 0,
    status = o.str("status") ?: "SUBMITTED",
    reviewedBy = o.str("reviewedBy"),
    reviewNote = o.str("reviewNote"),
    createdAt = o.str("createdAt"),
)

fun parseOpnameLogRows(a: JSONArray): List<OpnameLogRow> = (0 until a.length()).mapNotNull { i ->
    val o = a.optJSONObject(i) ?: return@mapNotNull null
    // Unlike sessions, a missing status here becomes an empty string instead of a named default.
    OpnameLogRow(
        id = o.str("id").orEmpty(),
        opnameId = o.str("opnameId"),
        productName = o.str("productName").orEmpty(),
        sku = o.str("sku"),
        qtyIn = o.intOrNull("qtyIn") ?: 0,
        qtyOut = o.intOrNull("qtyOut") ?: 0,
        qtyReject = o.intOrNull("qtyReject") ?: 0,
        note = o.str("note"),
        employeeName = o.str("employeeName"),
        kind = o.str("kind"),
        area = o.str("area"),
        status = o.str("status").orEmpty(),
        createdAt = o.str("createdAt"),
    )
}

fun parseOpnames(a: JSONArray): List<OpnameSession> = (0 until a.length()).mapNotNull { i ->
    a.optJSONObject(i)?.let { parseOpnameSession(it) }
}

/**
 * lastLat and lastLng stay null when absent instead of 0.0, so a trip with no reported position
 * has no coordinates. A present non-numeric value gives NaN from optDouble.
 */
fun parseTripItem(o: JSONObject) = TripItem(
    id = o.str("id").orEmpty(),
    code = o.str("code"),
    driverName = o.str("driverName"),
    vehicle = o.str("vehicle"),
    destination = o.str("destination"),
    note = o.str("note"),
    status = o.str("status") ?: "ASSIGNED",
    lastLat = if (o.isNull("lastLat")) null else o.optDouble("lastLat"),
    lastLng = if (o.isNull("lastLng")) null else o.optDouble("lastLng"),
    createdAt = o.str("createdAt"),
)

fun parseTrips(a: JSONArray): List<TripItem> =
    (0 until a.length()).mapNotNull { i -> a.optJSONObject(i)?.let { parseTripItem(it) } }

fun parseDeliveryItems(a: JSONArray): List<DeliveryItem> = (0 until a.length()).mapNotNull { i ->
    val o = a.optJSONObject(i) ?: return@mapNotNull null
    DeliveryItem(
        productId = o.str("productId"),
        productName = o.str("productName").orEmpty(),
        sku = o.str("sku"),
        qty = o.intOrNull("qty") ?: 0,
        unit = o.str("unit"),
    )
}

/**
 * A missing status reads as "ISSUED". totalItems is the server's count, independent of
 * parseDeliveryItems.
 */
fun parseDeliveryNote(o: JSONObject) = DeliveryNote(
    id = o.str("id").orEmpty(),
    code = o.str("code"),
    driverName = o.str("driverName"),
    recipientName = o.str("recipientName"),
    address = o.str("address"),
    status = o.str("status") ?: "ISSUED",
    totalItems = o.intOrNull("totalItems") ?: 0,
    destination = o.str("destination"),
    vehicle = o.str("vehicle"),
    createdAt = o.str("createdAt"),
)

fun parseDeliveryNotes(a: JSONArray): List<DeliveryNote> =
    (0 until a.length()).mapNotNull { i -> a.optJSONObject(i)?.let { parseDeliveryNote(it) } }

/**
 * Only openingCash uses dbl and defaults to 0.0. closingCash, expectedCash and cashDiff stay null
 * when absent, so an unsent amount remains distinguishable from zero.
 */
fun parsePosSession(o: JSONObject) = PosSession(
    id = o.str("id").orEmpty(),
    cashierName = o.str("cashierName"),
    openingCash = o.dbl("openingCash"),
    closingCash = if (o.isNull("closingCash")) null else o.optDouble("closingCash"),
    expectedCash = if (o.isNull("expectedCash")) null else o.optDouble("expectedCash"),
    cashDiff = if (o.isNull("cashDiff")) null else o.optDouble("cashDiff"),
    status = o.str("status") ?: "OPEN",
    openedAt = o.str("openedAt"),
)

fun parsePosSales(a: JSONArray): List<PosSale> = (0 until a.length()).mapNotNull { i ->
    val o = a.optJSONObject(i) ?: return@mapNotNull null
    // Every amount is read as sent. total is not recomputed from subtotal, discount,
    // memberDiscount and tax, and change is not recomputed from paid. A missing paymentMethod
    // reads as "CASH" and a missing status as "PAID".
    PosSale(
        id = o.str("id").orEmpty(),
        code = o.str("code"),
        cashierName = o.str("cashierName"),
        subtotal = o.dbl("subtotal"),
        discount = o.dbl("discount"),
        tax = o.dbl("tax"),
        memberDiscount = o.dbl("memberDiscount"),
        customerName = o.str("customerName"),
        total = o.dbl("total"),
        paid = o.dbl("paid"),
        change = o.dbl("change"),
        paymentMethod = o.str("paymentMethod") ?: "CASH",
        status = o.str("status") ?: "PAID",
        createdAt = o.str("createdAt"),
    )
}

fun parseVariants(a: JSONArray): List<ProductVariant> = (0 until a.length()).mapNotNull { i ->
    val o = a.optJSONObject(i) ?: return@mapNotNull null
    // A variant without an active key counts as active, the same rule as products.
    ProductVariant(
        id = o.str("id").orEmpty(),
        productId = o.str("productId"),
        name = o.str("name").orEmpty(),
        price = o.dbl("price"),
        stock = o.intOrNull("stock") ?: 0,
        sku = o.str("sku"),
        active = o.bool("active", true),
    )
}

fun parseCustomers(a: JSONArray): List<PosCustomer> = (0 until a.length()).mapNotNull { i ->
    val o = a.optJSONObject(i) ?: return@mapNotNull null
    // A missing tier reads as lowercase "regular". discountPercent and points default to 0.
    PosCustomer(
        id = o.str("id").orEmpty(),
        name = o.str("name").orEmpty(),
        phone = o.str("phone"),
        tier = o.str("tier") ?: "regular",
        discountPercent = o.dbl("discountPercent"),
        points = o.intOrNull("points") ?: 0,
    )
}

/**
 * A missing object field gives taxEnabled false, splitPaymentEnabled true and lowStockThreshold 5.
 * taxRate is 0.0 unless sent.
 */
fun parsePosSettings(o: JSONObject) = PosSettings(
    taxRate = o.dbl("taxRate"),
    taxEnabled = o.bool("taxEnabled", false),
    splitPaymentEnabled = o.bool("splitPaymentEnabled", true),
    lowStockThreshold = o.intOrNull("lowStockThreshold") ?: 5,
    storeName = o.str("storeName"),
)

fun parseHolds(a: JSONArray): List<PosHold> = (0 until a.length()).mapNotNull { i ->
    val o = a.optJSONObject(i) ?: return@mapNotNull null
    // The payload object is stored back as a JSON string. A missing or non-object payload becomes
    // "{}", so the stored text is always an object.
    PosHold(
        id = o.str("id").orEmpty(),
        label = o.str("label"),
        cashierName = o.str("cashierName"),
        payloadJson = o.optJSONObject("payload")?.toString() ?: "{}",
        createdAt = o.str("createdAt"),
    )
}

fun parsePosSaleItems(a: JSONArray): List<PosSaleItem> = (0 until a.length()).mapNotNull { i ->
    val o = a.optJSONObject(i) ?: return@mapNotNull null
    // total is read as sent rather than computed as price times qty. A missing qty gives 0.
    PosSaleItem(
        productId = o.str("productId"),
        productName = o.str("productName").orEmpty(),
        sku = o.str("sku"),
        price = o.dbl("price"),
        qty = o.intOrNull("qty") ?: 0,
        total = o.dbl("total"),
    )
}

/**
 * Each figure falls back to zero when absent, so an empty response reads as no sales.
 */
fun parsePosSummary(o: JSONObject) = PosSummary(
    count = o.intOrNull("count") ?: 0,
    total = o.dbl("total"),
    cash = o.dbl("cash"),
    nonCash = o.dbl("nonCash"),
)
