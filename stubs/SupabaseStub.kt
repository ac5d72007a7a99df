/*
 * Stand-in for Supabase (hosted auth, PostgREST and edge functions), which can't be had here.
 * It serves, in memory and over HTTP on BuildConfig.SUPABASE_URL's port, exactly the calls the app
 * makes: auth/v1/signup (the user, its store and its admin profile, as the auth trigger would),
 * auth/v1/token (password and refresh_token grants), auth/v1/verify, auth/v1/user (password
 * change), rest/v1/<table> reads, inserts, upserts and PATCHes with eq. filters, and
 * functions/v1/create-staff. Access tokens are JWTs whose payload carries sub and exp.
 * The operator tables (subscriptions, app_updates, announcements) are read-only over HTTP.
 */
package com.nordetix.pos.stubs

import com.nordetix.pos.BuildConfig
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object SupabaseStub {
    private class User(val id: String, val email: String, var password: String)
    private class Failure(val code: Int, val body: JSONObject) : Exception()

    private val users = mutableMapOf<String, User>()
    private val refreshTokens = mutableMapOf<String, String>()
    private val tables = mutableMapOf<String, MutableList<JSONObject>>()
    private val readOnly = setOf("subscriptions", "app_updates", "announcements")
    private const val SECRET = "stand-in-signing-secret"
    private var server: HttpServer? = null

    /** Starts serving on BuildConfig.SUPABASE_URL's port; a second call does nothing. */
    @Synchronized
    fun start() {
        if (server != null) return
        val url = URI(BuildConfig.SUPABASE_URL)
        server = try {
            HttpServer.create(InetSocketAddress(url.host, url.port), 0)
        } catch (e: BindException) {
            throw IllegalStateException("Port ${url.port} is taken: stop the other Supabase stand-in", e)
        }.apply {
            createContext("/") { exchange -> synchronized(this@SupabaseStub) { handle(exchange) } }
            start()
        }
    }

    /** The rows of a table, for the operator's own records (subscriptions, updates, notices). */
    fun rows(table: String): MutableList<JSONObject> = tables.getOrPut(table) { mutableListOf() }

    private fun handle(exchange: HttpExchange) {
        val (code, body) = try {
            val method = exchange.requestHeaders.getFirst("X-HTTP-Method-Override") ?: exchange.requestMethod
            val text = exchange.requestBody.bufferedReader().readText()
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val path = exchange.requestURI.path.trim('/')
            route(method, path, query, text, bearer, exchange.requestHeaders.getFirst("Prefer").orEmpty())
        } catch (failure: Failure) {
            failure.code to failure.body.toString()
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }

    private fun fail(code: Int, message: String): Nothing = throw Failure(code, JSONObject().put("msg", message))

    private fun route(method: String, path: String, query: Map<String, String>, text: String, bearer: String?, prefer: String): Pair<Int, String> {
        val body = if (text.isBlank()) JSONObject() else if (text.trim().startsWith("[")) null else JSONObject(text)
        return when {
            path == "auth/v1/signup" && method == "POST" -> 200 to signUp(body!!).toString()
            path == "auth/v1/token" && method == "POST" -> 200 to token(query["grant_type"], body!!).toString()
            // Every verify call fails here, whatever token is sent, whereas Supabase's verify
            // endpoint accepts a valid one-time token.
            path == "auth/v1/verify" && method == "POST" -> fail(403, "Token has expired or is invalid")
            path == "auth/v1/user" && method == "PUT" -> {
                val user = users[userOf(bearer) ?: fail(401, "Invalid JWT")]!!
                // Only a password change is handled here, and a body without a password of six or
                // more characters gets 422. Supabase's user update also accepts email and metadata
                // changes on their own.
                body!!.optString("password").takeIf { it.length >= 6 }?.let { user.password = it } ?: fail(422, "Password should be at least 6 characters")
                200 to JSONObject().put("id", user.id).put("email", user.email).toString()
            }
            path == "functions/v1/create-staff" && method == "POST" -> 200 to createStaff(bearer, body!!).toString()
            path.startsWith("rest/v1/") -> rest(method, path.removePrefix("rest/v1/"), query, text, bearer, prefer)
            else -> fail(404, "No route for $method /$path")
        }
    }

    private fun session(user: User): JSONObject {
        val refresh = UUID.randomUUID().toString()
        refreshTokens[refresh] = user.id
        return JSONObject().put("access_token", jwt(user)).put("token_type", "bearer").put("expires_in", 3600)
            .put("refresh_token", refresh).put("user", JSONObject().put("id", user.id).put("email", user.email))
    }

    private fun signUp(body: JSONObject): JSONObject {
        val email = body.optString("email").trim()
        val password = body.optString("password")
        if (!email.contains('@')) fail(400, "Unable to validate email address: invalid format")
        if (password.length < 6) fail(422, "Password should be at least 6 characters")
        if (users.values.any { it.email.equals(email, true) }) fail(422, "User already registered")
        val data = body.optJSONObject("data") ?: JSONObject()
        val user = User(UUID.randomUUID().toString(), email, password).also { users[it.id] = it }
        val storeId = UUID.randomUUID().toString()
        rows("stores").add(JSONObject().put("id", storeId).put("name", data.optString("shop_name")).put("owner_id", user.id))
        rows("profiles").add(profile(user, data.optString("full_name"), data.optString("mobile"), "admin", storeId, data.optString("shop_name")))
        return session(user)
    }

    private fun profile(user: User, name: String, mobile: String, role: String, storeId: String, shop: String) = JSONObject()
        .put("id", user.id).put("full_name", name).put("mobile", mobile).put("email", user.email).put("role", role)
        .put("store_id", storeId).put("shop_name", shop).put("is_active", true).put("trial_started_at", 0L).put("subscription_until", 0L)

    private fun token(grant: String?, body: JSONObject): JSONObject = when (grant) {
        "password" -> {
            val user = users.values.firstOrNull { it.email.equals(body.optString("email").trim(), true) }
            if (user == null || user.password != body.optString("password")) {
                throw Failure(400, JSONObject().put("error", "invalid_grant").put("error_description", "Invalid login credentials"))
            }
            session(user)
        }
        "refresh_token" -> {
            val userId = refreshTokens.remove(body.optString("refresh_token")) ?: fail(400, "Invalid Refresh Token: Refresh Token Not Found")
            session(users.getValue(userId))
        }
        else -> fail(400, "Unsupported grant type")
    }

    private fun createStaff(bearer: String?, body: JSONObject): JSONObject {
        val caller = rows("profiles").firstOrNull { it.optString("id") == userOf(bearer) } ?: fail(401, "Invalid JWT")
        if (caller.optString("role") != "admin") fail(403, "Only an admin can add staff")
        val email = body.optString("email").trim()
        if (users.values.any { it.email.equals(email, true) }) fail(422, "A user with this email address has already been registered")
        if (body.optString("password").length < 6) fail(422, "Password should be at least 6 characters")
        val user = User(UUID.randomUUID().toString(), email, body.optString("password")).also { users[it.id] = it }
        val row = profile(user, body.optString("full_name"), body.optString("phone"), if (body.optString("role") == "admin") "admin" else "cashier",
            caller.getString("store_id"), caller.optString("shop_name"))
        rows("profiles").add(row)
        return JSONObject(row.toString())
    }

    /** PostgREST: eq. filters, order, limit; POST inserts or (merge-duplicates) upserts; PATCH updates. */
    private fun rest(method: String, table: String, query: Map<String, String>, text: String, bearer: String?, prefer: String): Pair<Int, String> {
        val userId = userOf(bearer)
        if (bearer != BuildConfig.SUPABASE_ANON_KEY && userId == null) fail(401, "JWT expired")
        if (userId == null && table !in readOnly) fail(401, "Sign in to read $table")
        if (method != "GET" && table in readOnly) fail(403, "permission denied for table $table")
        val store = rows("profiles").firstOrNull { it.optString("id") == userId }?.optString("store_id")
        fun visible(row: JSONObject) = table in readOnly ||
            (if (table == "stores") row.opt("id") else row.opt("store_id") ?: row.opt("storeId")).let { it == null || it.toString() == store }
        // Only eq. filters are applied, and any other operator is dropped, so it does not narrow
        // the result as PostgREST would. Select is ignored too, so every column comes back.
        val filters = query.filterKeys { it !in setOf("select", "order", "limit", "on_conflict") }.filterValues { it.startsWith("eq.") }
        fun matches(row: JSONObject) = filters.all { (column, value) -> row.opt(column)?.toString() == value.removePrefix("eq.") }
        return when (method) {
            "GET" -> {
                var found = rows(table).filter { visible(it) && matches(it) }
                query["order"]?.let { order ->
                    val column = order.substringBefore('.')
                    // Ordering compares values as whole numbers, with text, decimals and missing
                    // values all sorting as 0. PostgREST orders by the column's own type.
                    found = found.sortedBy { it.opt(column)?.toString()?.toLongOrNull() ?: 0L }
                    if (order.endsWith(".desc")) found = found.reversed()
                }
                query["limit"]?.toIntOrNull()?.let { found = found.take(it) }
                200 to JSONArray(found.map { JSONObject(it.toString()) }).toString()
            }
            "POST" -> {
                val incoming = if (text.trim().startsWith("[")) JSONArray(text).let { a -> (0 until a.length()).map { a.getJSONObject(it) } } else listOf(JSONObject(text))
                val key = query["on_conflict"] ?: "id"
                incoming.forEach { row ->
                    if (!visible(row)) fail(403, "new row violates row-level security policy for table \"$table\"")
                    val existing = rows(table).indexOfFirst { it.opt(key)?.toString() == row.opt(key)?.toString() }
                    when {
                        existing < 0 -> rows(table).add(row)
                        "merge-duplicates" in prefer -> rows(table)[existing] = row
                        else -> fail(409, "duplicate key value violates unique constraint \"${table}_pkey\"")
                    }
                }
                // Inserts answer with an empty body even when Prefer asks for
                // return=representation, which makes PostgREST send the rows back.
                // Ignore-duplicates is not handled, so a clash still gets 409.
                201 to ""
            }
            "PATCH" -> {
                val changes = JSONObject(text)
                rows(table).filter { visible(it) && matches(it) }.forEach { row -> changes.keys().forEach { row.put(it, changes.get(it)) } }
                // Updates likewise send no rows back, whatever Prefer asks for.
                204 to ""
            }
            else -> fail(405, "Method $method not allowed")
        }
    }

    private fun encode(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    /**
     * The signature is a plain SHA-256 digest of the secret and the data, not the HMAC-SHA256 that
     * the HS256 header names and that Supabase signs with.
     */
    private fun sign(data: String) = encode(MessageDigest.getInstance("SHA-256").digest("$SECRET.$data".toByteArray()))

    private fun jwt(user: User): String {
        val header = encode("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val payload = encode(JSONObject().put("sub", user.id).put("email", user.email)
            .put("exp", System.currentTimeMillis() / 1000 + 3600).toString().toByteArray())
        return "$header.$payload.${sign("$header.$payload")}"
    }

    /** The user id of a valid, unexpired token, else null. */
    private fun userOf(token: String?): String? {
        val parts = token?.split('.')?.takeIf { it.size == 3 } ?: return null
        if (sign("${parts[0]}.${parts[1]}") != parts[2]) return null
        val payload = JSONObject(String(Base64.getUrlDecoder().decode(parts[1])))
        return payload.getString("sub").takeIf { payload.getLong("exp") * 1000 > System.currentTimeMillis() && it in users }
    }
}
