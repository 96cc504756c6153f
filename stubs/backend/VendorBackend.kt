// Stand-in for the vendor API server, its image store and its update file, none of which can be had
// here: one small HTTP server on 127.0.0.1 that keeps providers, OTPs, cities, cab models, cabs,
// drivers, booking requests, accounts, push tokens, locations and uploaded images in memory, seeded
// from stubs/backend/seed.json. Its answers come from that state and from what was sent before.
package com.ralvenix.vendor.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Random

class VendorBackend(seedFile: File = File("stubs/backend/seed.json")) {
    private val seed = JSONObject(seedFile.readText())
    private val settings = seed.getJSONObject("settings")
    private val statuses = seed.getJSONObject("statuses")
    private val random = Random()
    private var server: HttpServer? = null

    val cities = records(seed.getJSONArray("cities"))
    val cabModels = records(seed.getJSONArray("cab_models"))
    val providers = ArrayList<JSONObject>()
    val cabs = ArrayList<JSONObject>()
    val drivers = ArrayList<JSONObject>()
    val requests = ArrayList<JSONObject>()
    val accounts = ArrayList<JSONObject>()
    /** The last OTP made for each mobile number. */
    val otps = HashMap<String, Int>()
    /** Uploaded images by folder and name, e.g. "vendor/photo_1.jpg". */
    val images = HashMap<String, ByteArray>()
    /** Endpoints that answer with an error page, as a failing server does; only a test's own call adds them. */
    val failing = HashSet<String>()
    /** The newest release the update file offers. */
    val release: JSONObject = seed.getJSONObject("release")

    init {
        for (p in records(seed.getJSONArray("providers"))) addRecord(providers, "provider_id", p)
        for (c in records(seed.getJSONArray("cabs"))) addRecord(cabs, "cab_id", c)
        for (d in records(seed.getJSONArray("drivers"))) addRecord(drivers, "driver_id", d)
        for (a in records(seed.getJSONArray("accounts"))) addTransaction(a)
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        for (r in records(seed.getJSONArray("requests"))) {
            val calendar = Calendar.getInstance()
            calendar.add(Calendar.DAY_OF_YEAR, r.getInt("days_ahead"))
            r.put("start_date", day.format(calendar.time))
            calendar.add(Calendar.DAY_OF_YEAR, r.getInt("days") - 1)
            r.put("end_date", day.format(calendar.time))
            r.put("request_status_id", 1)
            addRecord(requests, "request_id", r)
        }
    }

    val port: Int get() = server!!.address.port
    val appUrl: String get() = "http://127.0.0.1:$port/api/"
    val imgUrl: String get() = "http://127.0.0.1:$port/img/"
    val updateUrl: String get() = "http://127.0.0.1:$port/app/app_json.json"

    fun start(port: Int = 0): VendorBackend {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/") { exchange -> handle(exchange) }
        http.start()
        server = http
        return this
    }

    fun stop() {
        server?.stop(0)
    }

    fun provider(id: Int): JSONObject? = providers.firstOrNull { it.getInt("provider_id") == id }

    fun providerByMobile(mobile: String): JSONObject? = providers.firstOrNull { it.getString("mobile") == mobile }

    fun balance(providerId: Int): Double = accounts.filter { it.getInt("provider_id") == providerId }.sumOf { it.getDouble("amount") }

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val image = path.removePrefix("/img/")
        val body = exchange.requestBody.readBytes()
        var status = 200
        val answer: ByteArray = when {
            path.removePrefix("/api/v1/providers/") in failing -> {
                status = 500
                "<html><body><h1>500 Internal Server Error</h1></body></html>".toByteArray()
            }
            path.startsWith("/api/v1/providers/") -> {
                val post = exchange.requestMethod == "POST"
                val form = if (post) String(body) else exchange.requestURI.rawQuery ?: ""
                val named = Regex("charset=\"?([^;\"\\s]+)").find(exchange.requestHeaders.getFirst("Content-Type").orEmpty())
                // The app's form entity encodes ISO-8859-1 and names no charset: HTTP's default for a body.
                val charset = if (post) named?.groupValues?.get(1) ?: "ISO-8859-1" else "UTF-8"
                api(path.removePrefix("/api/v1/providers/"), params(form, charset)).toString().toByteArray()
            }
            path.startsWith("/img/") && exchange.requestMethod == "PUT" -> {
                images[image] = body
                ByteArray(0)
            }
            path.startsWith("/img/") && images.containsKey(image) -> images[image]!!
            path == "/app/app_json.json" -> {
                val entry = JSONObject(release.toString())
                entry.put("download_uri", "http://127.0.0.1:$port/" + entry.remove("download_path"))
                JSONArray().put(entry).toString().toByteArray()
            }
            else -> {
                status = 404
                "Not found".toByteArray()
            }
        }
        exchange.sendResponseHeaders(status, if (answer.isEmpty()) -1 else answer.size.toLong())
        exchange.responseBody.use { it.write(answer) }
    }

    private fun api(name: String, p: Map<String, String>): JSONObject {
        val providerId = p["provider_id"]?.toIntOrNull() ?: 0
        return when (name) {
            "login" -> login(p)
            "logout" -> provider(providerId)?.let { it.put("gcm_id", ""); ok("Logged out successfully") } ?: fail("Unknown provider")
            "create-otp" -> if (providerByMobile(p["mobile"]!!) != null) fail("Mobile number is already registered") else newOtp(p["mobile"]!!)
            "new-otp" -> newOtp(p["mobile"]!!)
            "forgot-otp" -> if (providerByMobile(p["mobile"]!!) == null) fail("Mobile number is not registered") else newOtp(p["mobile"]!!)
            "register" -> register(p)
            "forgotpassword" -> forgotPassword(p)
            "showprovider" -> provider(providerId)?.let { showProvider(it) } ?: fail("Unknown provider")
            "editprovider" -> editProvider(providerId, p)
            "requests" -> openRequests(providerId, p)
            "requestsbyprovider" -> providerRequests(providerId)
            "details" -> details(providerId, p["upper_category_order"]!!.toInt())
            "pairprovider" -> pair(providerId, p)
            "trip" -> trip(providerId, p["request_id"]!!.toInt(), p["meter_reading"]!!)
            "cancelrequest" -> cancel(providerId, p["request_id"]!!.toInt())
            "accounts" -> accountsOf(providerId)
            "cities" -> list(cities.filter { it.getString("city_name").startsWith(p["search"] ?: "", ignoreCase = true) }
                    .map { pick(it, "city_id", "city_name", "state_name") })
            "cabmodels" -> list(cabModels.map { pick(it, "cab_model_id", "model_name") })
            "vechilesbyprovider" -> list(cabs.filter { it.getInt("provider_id") == providerId }.map { cabRow(it) })
            "cab" -> saveCab(providerId, null, p)
            "editcab" -> saveCab(providerId, owned(cabs, "cab_id", p["cab_id"], providerId) ?: return fail("Unknown cab"), p)
            "showcab" -> owned(cabs, "cab_id", p["cab_id"], providerId)?.let { ok("").put("data", it) } ?: fail("Unknown cab")
            "driversbyprovider" -> list(drivers.filter { it.getInt("provider_id") == providerId }
                    .map { pick(it, "driver_id", "name", "mobile", "document_one", "is_verify") })
            "driver" -> saveDriver(providerId, null, p)
            "editdriver" -> saveDriver(providerId, owned(drivers, "driver_id", p["driver_id"], providerId) ?: return fail("Unknown driver"), p)
            "showdriver" -> owned(drivers, "driver_id", p["driver_id"], providerId)?.let { ok("").put("data", it) } ?: fail("Unknown driver")
            "gcmupdate" -> provider(providerId)?.let { it.put("gcm_id", p["token"]); ok("Token updated") } ?: fail("Unknown provider")
            "locationupdate" -> provider(providerId)?.let {
                it.put("latitude", p["latitude"]!!.toDouble()).put("longitude", p["longitude"]!!.toDouble())
                ok("Location updated")
            } ?: fail("Unknown provider")
            else -> fail("Unknown endpoint $name")
        }
    }

    private fun login(p: Map<String, String>): JSONObject {
        val provider = providerByMobile(p["mobile"]!!)
        if (provider == null || provider.getString("password") != p["password"]) {
            return fail("Invalid mobile number or password")
        }
        provider.put("gcm_id", p["gcmId"])
        return ok("Logged in").put("data", profile(provider))
    }

    private fun newOtp(mobile: String): JSONObject {
        val otp = 1000 + random.nextInt(9000)
        otps[mobile] = otp
        return JSONObject().put("status", true).put("data", otp.toString())
    }

    private fun register(p: Map<String, String>): JSONObject {
        val mobile = p["mobile"]!!
        if (otps[mobile]?.toString() != p["otp"]) return fail("Invalid otp")
        if (providerByMobile(mobile) != null) return fail("Mobile number is already registered")
        otps.remove(mobile)
        val provider = JSONObject().put("mobile", mobile).put("password", p["password"]).put("email", "").put("pincode", "")
                .put("is_verify", 0).put("device_id", p["device_id"])
        fillProvider(provider, p)
        addRecord(providers, "provider_id", provider)
        return ok("Registered successfully")
    }

    private fun forgotPassword(p: Map<String, String>): JSONObject {
        val provider = providerByMobile(p["mobile"]!!) ?: return fail("Mobile number is not registered")
        if (otps[p["mobile"]]?.toString() != p["otp"]) return fail("Invalid otp")
        otps.remove(p["mobile"])
        provider.put("password", p["password"])
        return ok("Password changed")
    }

    private fun fillProvider(provider: JSONObject, p: Map<String, String>) {
        provider.put("name", p["name"]).put("agency_name", p["agency_name"]).put("address", p["address"])
                .put("city_id", p["city_id"]!!.toInt()).put("document_one", p["profile_photo"]).put("document_two", p["id_proof"])
    }

    private fun cityName(cityId: Int): String = cities.firstOrNull { it.getInt("city_id") == cityId }?.getString("city_name") ?: ""

    private fun showProvider(provider: JSONObject): JSONObject {
        val data = pick(provider, "provider_id", "name", "mobile", "email", "agency_name", "is_verify", "city_id",
                "document_one", "address", "document_two")
        return ok("").put("data", data.put("city_name", cityName(provider.getInt("city_id"))))
    }

    private fun profile(provider: JSONObject): JSONObject = pick(provider, "provider_id", "name", "mobile", "agency_name",
            "address", "pincode", "document_one", "city_id", "is_verify")

    private fun editProvider(providerId: Int, p: Map<String, String>): JSONObject {
        val provider = provider(providerId) ?: return fail("Unknown provider")
        val other = providerByMobile(p["mobile"]!!)
        if (other != null && other !== provider) return fail("Mobile number is already registered")
        if (provider.getInt("is_verify") != 0) return fail("A verified profile can not be edited")
        provider.put("mobile", p["mobile"])
        fillProvider(provider, p)
        return ok("Profile updated").put("data", profile(provider))
    }

    private fun openRequests(providerId: Int, p: Map<String, String>): JSONObject {
        val from = p["start_datetime"] ?: ""
        val data = requests.filter {
            it.getInt("request_status_id").toString() == p["status"] && it.getInt("city_id").toString() == p["city_id"] &&
                    it.getString("start_date") + " " + it.getString("pickup_time") >= from
        }.map {
            pick(it, "request_id", "request_status_id", "start_date", "end_date", "pickup_time", "request_type", "approx_km",
                    "pickup_address", "provider_rate", "walker_rate", "cab_type", "destination_city", "upper_category_order",
                    "fare_type", "p_rpk", "provider_ta_da", "provider_min_km", "special_instructions")
                    .put("source_city", cityName(it.getInt("city_id")))
        }
        val answer = list(data)
        val provider = provider(providerId) ?: return answer
        answer.put("balance", JSONObject().put("totalProviderBalanceAmmountApp", balance(providerId))
                .put("ProviderMinBalanceAmount", settings.getDouble("min_balance"))
                .put("allow_min_balance_duty", settings.getInt("allow_min_balance_duty")))
        if (provider.getInt("is_verify") == 0) answer.put("message", settings.getString("unverified_message"))
        return answer
    }

    private fun providerRequests(providerId: Int): JSONObject {
        val data = requests.filter { it.optInt("provider_id") == providerId && it.getInt("request_status_id") in 2..3 }.map {
            val status = statuses.getJSONArray(it.getInt("request_status_id").toString())
            val cab = cabs.first { c -> c.getInt("cab_id") == it.getInt("cab_id") }
            val driver = drivers.first { d -> d.getInt("driver_id") == it.getInt("driver_id") }
            pick(it, "request_id", "request_status_id", "start_date", "pickup_time", "request_type", "approx_km",
                    "pickup_address", "provider_rate", "walker_rate", "cab_type", "destination_city", "upper_category_order",
                    "fare_type", "p_rpk")
                    .put("source_city", cityName(it.getInt("city_id")))
                    .put("request_status_name", status.getString(0)).put("request_status_color_code", status.getString(1))
                    .put("driver_name", driver.getString("name")).put("driver_mobile", driver.getString("mobile"))
                    .put("cab_plate_number", cab.getString("reg_number"))
        }
        return list(data).put("penalty", JSONObject().put("amount", settings.getInt("penalty")))
    }

    private fun modelOf(cab: JSONObject): JSONObject = cabModels.first { it.getInt("cab_model_id") == cab.getInt("cab_model_id") }

    private fun cabRow(cab: JSONObject): JSONObject =
            pick(cab, "cab_id", "reg_number", "cab_model_id", "is_verify").put("model_name", modelOf(cab).getString("model_name"))

    /** The provider's cabs of the booked category or above, and all its drivers. */
    private fun details(providerId: Int, categoryOrder: Int): JSONObject {
        val cars = cabs.filter { it.getInt("provider_id") == providerId && modelOf(it).getInt("upper_category_order") >= categoryOrder }
        val crew = drivers.filter { it.getInt("provider_id") == providerId }
        return JSONObject().put("cars", JSONArray(cars.map { cabRow(it) }))
                .put("drivers", JSONArray(crew.map { pick(it, "driver_id", "name", "mobile", "is_verify") }))
    }

    private fun pair(providerId: Int, p: Map<String, String>): JSONObject {
        val provider = provider(providerId) ?: return fail("Unknown provider")
        val request = requests.firstOrNull { it.getInt("request_id").toString() == p["request_id"] }
        if (request == null || request.getInt("request_status_id") != 1 || request.getInt("city_id") != provider.getInt("city_id")) {
            return fail("This booking is no longer available")
        }
        val cab = owned(cabs, "cab_id", p["cab_id"], providerId) ?: return fail("Unknown cab")
        val driver = owned(drivers, "driver_id", p["driver_id"], providerId) ?: return fail("Unknown driver")
        if (modelOf(cab).getInt("upper_category_order") < request.getInt("upper_category_order")) return fail("This cab is below the booked category")
        request.put("request_status_id", 2).put("provider_id", providerId).put("cab_id", cab.getInt("cab_id"))
                .put("driver_id", driver.getInt("driver_id"))
        return ok("Booking accepted")
    }

    private fun trip(providerId: Int, requestId: Int, meter: String): JSONObject {
        val request = assigned(providerId, requestId) ?: return fail("Unknown booking")
        return when (request.getInt("request_status_id")) {
            2 -> {
                request.put("request_status_id", 3).put("meter_start", meter)
                ok("Duty started")
            }
            3 -> {
                request.put("request_status_id", 4).put("meter_end", meter)
                addTransaction(JSONObject().put("provider_id", providerId).put("amount", request.getDouble("provider_rate"))
                        .put("type", "credit").put("reference_no", "DUTY-$requestId").put("transaction_type", 0)
                        .put("description", "Duty completed").put("request_id", requestId))
                ok("Duty completed")
            }
            else -> fail("This duty is already completed")
        }
    }

    private fun cancel(providerId: Int, requestId: Int): JSONObject {
        val request = assigned(providerId, requestId)
        if (request == null || request.getInt("request_status_id") != 2) {
            return JSONObject().put("status", false).put("data", "Only an assigned booking can be cancelled")
        }
        for (key in listOf("provider_id", "cab_id", "driver_id")) request.remove(key)
        request.put("request_status_id", 1)
        val penalty = settings.getInt("penalty")
        addTransaction(JSONObject().put("provider_id", providerId).put("amount", -penalty.toDouble()).put("type", "debit")
                .put("reference_no", "CANCEL-$requestId").put("transaction_type", 1).put("description", "Cancellation penalty"))
        return JSONObject().put("status", true).put("data", "Booking cancelled. A penalty of $penalty has been charged.")
    }

    private fun accountsOf(providerId: Int): JSONObject {
        val data = accounts.filter { it.getInt("provider_id") == providerId }.map { entry ->
            val row = JSONObject(entry.toString())
            val request = requests.firstOrNull { it.getInt("request_id") == entry.optInt("request_id", -1) }
            row.remove("request_id")
            if (request == null) {
                row.put("request", JSONObject.NULL)
            } else {
                val total = request.getInt("walker_rate")
                val advance = request.getInt("advance_amount")
                val cab = cabs.first { it.getInt("cab_id") == request.getInt("cab_id") }
                row.put("request", JSONObject().put("request_id", request.getInt("request_id").toString())
                        .put("pickup_address", request.getString("pickup_address"))
                        .put("driver", drivers.first { it.getInt("driver_id") == request.getInt("driver_id") }.getString("name"))
                        .put("cab", modelOf(cab).getString("model_name") + " " + cab.getString("reg_number"))
                        .put("total_amount", total.toString()).put("advance_amount", advance.toString())
                        .put("balance_amount", (total - advance).toString())
                        .put("provider_rate", request.getInt("provider_rate").toString())
                        .put("ralvenix_amount", (total - request.getInt("provider_rate")).toString()))
            }
        }
        return list(data).put("balance", JSONObject().put("totalProviderBalanceAmmountApp", balance(providerId)))
    }

    private fun saveCab(providerId: Int, existing: JSONObject?, p: Map<String, String>): JSONObject {
        if (provider(providerId) == null) return fail("Unknown provider")
        if (existing != null && existing.getInt("is_verify") != 0) return fail("A verified cab can not be edited")
        val reg = p["reg_number"]!!
        if (cabs.any { it.getString("reg_number").equals(reg, ignoreCase = true) && it !== existing }) return fail("Cab $reg is already registered")
        if (cabModels.none { it.getInt("cab_model_id").toString() == p["cab_model_id"] }) return fail("Unknown cab model")
        if (!images.containsKey("cab/" + p["rc_photo"])) return fail("RC photo was not uploaded")
        val cab = existing ?: JSONObject().put("is_verify", 0)
        cab.put("provider_id", providerId).put("reg_number", reg).put("cab_model_id", p["cab_model_id"]!!.toInt())
                .put("gps_device_number", p["gps_number"]).put("ac", p["has_ac"]!!.toInt()).put("gps", p["has_gps"]!!.toInt())
                .put("luggage_carrier", p["has_lc"]!!.toInt()).put("has_lcd", p["has_lcd"]!!.toInt()).put("document_three", p["rc_photo"])
        if (existing == null) addRecord(cabs, "cab_id", cab)
        return ok(if (existing == null) "Cab added" else "Cab updated")
    }

    private fun saveDriver(providerId: Int, existing: JSONObject?, p: Map<String, String>): JSONObject {
        if (provider(providerId) == null) return fail("Unknown provider")
        if (existing != null && existing.getInt("is_verify") != 0) return fail("A verified driver can not be edited")
        val mobile = p["mobile"]!!
        if (drivers.any { it.getString("mobile") == mobile && it !== existing }) return fail("Driver $mobile is already registered")
        if (!images.containsKey("driver/" + p["dl_photo"])) return fail("Driving license photo was not uploaded")
        val driver = existing ?: JSONObject().put("is_verify", 0)
        driver.put("provider_id", providerId).put("name", p["name"]).put("email", p["email"]).put("mobile", mobile)
                .put("address", p["address"]).put("dl_number", p["dl_number"]).put("city_id", p["city_id"]!!.toInt())
                .put("document_one", p["profile_photo"]).put("document_two", p["id_proof"]).put("document_three", p["dl_photo"])
        if (existing == null) addRecord(drivers, "driver_id", driver)
        return ok(if (existing == null) "Driver added" else "Driver updated")
    }

    private fun addTransaction(entry: JSONObject) {
        val now = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        addRecord(accounts, "id", entry)
        entry.put("transaction_id", "TXN" + (100000 + entry.getInt("id"))).put("created_by", "system")
                .put("created_type", "admin").put("updated_at", now)
    }

    /** The booking with this id, if it is assigned to this provider. */
    private fun assigned(providerId: Int, requestId: Int): JSONObject? =
            requests.firstOrNull { it.getInt("request_id") == requestId && it.optInt("provider_id") == providerId }

    private fun owned(list: List<JSONObject>, key: String, id: String?, providerId: Int): JSONObject? =
            list.firstOrNull { it.getInt(key).toString() == id && it.getInt("provider_id") == providerId }

    private fun addRecord(list: ArrayList<JSONObject>, key: String, record: JSONObject) {
        record.put(key, (list.maxOfOrNull { it.getInt(key) } ?: 0) + 1)
        list.add(record)
    }

    private fun records(array: JSONArray): List<JSONObject> = (0 until array.length()).map { array.getJSONObject(it) }

    private fun pick(from: JSONObject, vararg keys: String): JSONObject {
        val to = JSONObject()
        for (key in keys) to.put(key, from.opt(key))
        return to
    }

    private fun list(data: List<JSONObject>): JSONObject = JSONObject().put("status", true).put("data", JSONArray(data))

    private fun ok(message: String): JSONObject = JSONObject().put("status", true).put("message", message)

    /** A refusal; it carries an empty data object, which the app reads before it looks at the status. */
    private fun fail(message: String): JSONObject = JSONObject().put("status", false).put("message", message).put("data", JSONObject())

    /** Decodes a form with [charset]: a POST's body charset; a GET query string is UTF-8. */
    private fun params(form: String, charset: String): Map<String, String> = form.split("&").filter { it.isNotEmpty() }.associate {
        val pair = it.split("=", limit = 2)
        URLDecoder.decode(pair[0], charset) to URLDecoder.decode(pair.getOrElse(1) { "" }, charset)
    }
}

/** Runs the stand-in on its own: `port` (default 8080) on 127.0.0.1, until the process ends. */
fun main(args: Array<String>) {
    val backend = VendorBackend().start(args.firstOrNull()?.toInt() ?: 8080)
    println("Vendor backend stand-in: appUrl ${backend.appUrl} imgUrl ${backend.imgUrl} updateappUrl ${backend.updateUrl}")
}
