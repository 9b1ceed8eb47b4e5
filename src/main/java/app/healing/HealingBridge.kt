/*
 * Client-side gateway to a bridge HTTP API. It keeps the connection settings in process-wide
 * volatile fields: the URL list, the token, the host that last answered, and the token's role.
 * Requests go out through a fallback chain of hosts, and the JSON answers become immutable state
 * objects for the screens. The server fetch functions, fetchMetrics and fetchLogs run their
 * network work on Dispatchers.IO, pass the JSON to a parse function, stamp the result LIVE and
 * turn failures into null. fetchOverview instead falls back to the answer persisted in shared
 * preferences. restoreSession sets appContext; until it runs, nothing is written to preferences. A
 * token change clears the auth rejection, the stored role, the overview and the status and detail
 * caches.
 */
package app.healing

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.fennemex.android.MainActivity
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object HealingBridge {
    private const val TAG = "HealingBridge"

    /**
     * Used when no URL list has been set, and returned by resolveBaseUrl when both of its inputs
     * are blank.
     */
    private const val DEFAULT_BASE_URL = "https://bridge.example"

    /** A device with no saved token has none: the setup screen asks for one. */
    const val DEFAULT_TOKEN = ""

    /**
     * Bridge URLs joined with ", " as written by setBaseUrls; requestWithFallback reads it once
     * per call before walking the chain.
     */
    @Volatile
    var baseUrl: String = DEFAULT_BASE_URL

    /**
     * Trimmed token sent with every request; only setApiToken writes it, so every change also
     * resets the state tied to the previous credential.
     */
    @Volatile
    var apiToken: String = ""
        private set

    /**
     * Host of the latest successful requestWithFallback, handed to fallbackChain; blanked when the
     * token or the URL list changes, restored across launches by restoreSession.
     */
    @Volatile
    var lastGoodBaseUrl: String = DEFAULT_BASE_URL

    /**
     * Host that served the latest successful answer; unlike lastGoodBaseUrl, neither setApiToken
     * nor setBaseUrls clears it.
     */
    @Volatile
    var activeBaseUrl: String = DEFAULT_BASE_URL

    /**
     * True when the host that answered differs from the normalized URL list the call was asked to
     * use.
     */
    @Volatile
    var usingFallback: Boolean = false

    /** Role of the current token ("" if unknown). */
    @Volatile
    var actorRole: String = ""

    /** Whether the current token has admin rights. Same availability as [actorRole]; snapshot state, so
     *  the admin parts of the screens appear when GET /api/auth/me answers after the overview. */
    var actorIsAdmin: Boolean by mutableStateOf(false)

    /**
     * Latest live overview from fetchOverview; set to null by setApiToken so nothing fetched with
     * the old credential stays in memory.
     */
    @Volatile
    var overview: OverviewState? = null

    /**
     * Application context set by restoreSession; while it is null, nothing is written to or
     * removed from shared preferences.
     */
    @Volatile
    var appContext: Context? = null

    /**
     * Eight string-keyed caches; putCached trims each to 24 entries. Each map is its own lock:
     * getCached, peekCached and putCached synchronize on it, so any direct access elsewhere needs
     * the same synchronized(map) block to stay consistent.
     */
    val statusCache = LinkedHashMap<String, CacheEntry<Any>>()
    val detailCache = LinkedHashMap<String, CacheEntry<Any>>()
    val listCache = LinkedHashMap<String, CacheEntry<Any>>()
    val logCache = LinkedHashMap<String, CacheEntry<Any>>()
    val resourceCache = LinkedHashMap<String, CacheEntry<Any>>()
    val processCache = LinkedHashMap<String, CacheEntry<Any>>()
    val jobCache = LinkedHashMap<String, CacheEntry<Any>>()
    val guidanceCache = LinkedHashMap<String, CacheEntry<Any>>()

    /** Normalize a token paste; no-op when unchanged. */
    fun setApiToken(raw: String) {
        // Trimming first means a paste that differs only by surrounding whitespace counts as
        // unchanged and resets nothing.
        val clean = raw.trim()
        if (clean != apiToken) {
            apiToken = clean
            // Blanking the remembered host keeps the next fallback chain from being steered by a
            // host learnt under the old token.
            lastGoodBaseUrl = ""
            // A freshly pasted token is a fresh credential — lift the auth rejection.
            if (AuthRejectedFlow.mutableAuthRejected.compareAndSet(true, false)) {
                Log.i("HealingAuth", "auth rejection cleared — credential replaced")
            }
            // Data fetched with the old credential is dropped here: the overview and the status
            // and detail caches, each cleared under its own lock.
            overview = null
            synchronized(statusCache) { statusCache.clear() }
            synchronized(detailCache) { detailCache.clear() }
            MainActivity.clearAuthCache(appContext, TAG)
            // The role is reset in memory here and in healing_bridge_prefs just below, so
            // restoreSession cannot bring back the old token's role on the next launch.
            actorRole = ""
            actorIsAdmin = false
            // The cached role/flag was for the previous token — drop it with the rest.
            appContext?.getSharedPreferences("healing_bridge_prefs", Context.MODE_PRIVATE)
                ?.edit()
                ?.remove("actor_role")
                ?.remove("actor_is_admin")
                ?.apply()
        }
    }

    fun setBaseUrls(raw: String) {
        // The comparison is made on the split and rejoined form, and only a change there blanks
        // lastGoodBaseUrl; baseUrl itself is always overwritten with that form.
        val next = splitUrls(raw, fallbackToDefaults = false).joinToString(", ")
        if (next != baseUrl) lastGoodBaseUrl = ""
        baseUrl = next
    }

    /**
     * Returns the entry only while its age is at most ttlMs and removes an expired one on the way
     * out. Example: an entry fetched at 1000 with ttlMs 5000 is a hit at 6000 and is evicted at
     * 6001. A clock set back gives a negative age, which counts as fresh. A missing key just
     * returns null.
     */
    fun getCached(map: LinkedHashMap<String, CacheEntry<Any>>, key: String, ttlMs: Long): CacheEntry<Any>? =
        synchronized(map) {
            val entry = map[key]
            if (entry != null && System.currentTimeMillis() - entry.fetchedAtMs <= ttlMs) entry else {
                map.remove(key)
                null
            }
        }

    /**
     * Unlike getCached it ignores age and never evicts, so an old entry stays readable until
     * putCached pushes it out.
     */
    fun peekCached(map: LinkedHashMap<String, CacheEntry<Any>>, key: String): CacheEntry<Any>? =
        synchronized(map) { map[key] }

    /**
     * Writes a fresh timestamp, then trims the map to 24 entries by dropping from the front of the
     * LinkedHashMap's insertion order. Re-putting an existing key keeps its original position, so
     * eviction removes the earliest first-inserted key, not the least recently used one. Example:
     * with 24 keys present, adding a 25th removes the first key ever added.
     */
    fun putCached(map: LinkedHashMap<String, CacheEntry<Any>>, key: String, value: Any) {
        synchronized(map) {
            map[key] = CacheEntry(value, System.currentTimeMillis())
            while (map.size > 24) {
                val first = map.entries.firstOrNull() ?: break
                map.remove(first.key)
            }
        }
    }

    /**
     * OFFLINE marker with fetch time 0, used by fetchBackupSnapshot when the server gives no
     * answer.
     */
    fun offlineStatus(): FreshnessState = FreshnessState("OFFLINE", "Нет связи • показан последний полный снимок", 0L)

    /**
     * Labels cached data by its age, rounded down to whole seconds, minutes or hours; a fetch time
     * in the future is clamped to age 0. Example: 125 s old gives 125 / 60 = 2 minutes, 7300 s
     * gives 2 hours, and anything under 5 s gets the fixed label for just now.
     */
    fun warmStatus(fetchedAtMs: Long): FreshnessState {
        val ageSec = ((System.currentTimeMillis() - fetchedAtMs) / 1000L).coerceAtLeast(0L)
        val age =
            when {
                ageSec < 5L -> "только что"
                ageSec < 60L -> "${ageSec}с назад"
                ageSec < 3600L -> "${ageSec / 60L}м назад"
                else -> "${ageSec / 3600L}ч назад"
            }
        return FreshnessState("WARM", "Из кэша • $age", fetchedAtMs)
    }

    /**
     * Stamps the current time, so a LIVE marker records when the answer was parsed.
     */
    fun liveStatus(): FreshnessState = FreshnessState("LIVE", "Данные получены только что", System.currentTimeMillis())

    /**
     * True as soon as one listed field is filled; a report parsed from an empty object has all of
     * them blank or empty and gives false.
     */
    fun hasOverviewContent(report: ReportState): Boolean {
        return report.name.isNotBlank() ||
            report.health.isNotBlank() ||
            report.generatedAt.isNotBlank() ||
            report.serverGuidance.summary.isNotBlank() ||
            report.serverGuidance.recommendation.isNotBlank() ||
            report.recommendations.isNotEmpty() ||
            report.timeline.isNotEmpty()
    }

    /**
     * Any positive core count or any of the listed CPU, memory or disk fields counts. Used and
     * available memory, swap and cache values alone do not.
     */
    fun hasResourceContent(detail: ResourceDetailState): Boolean {
        return detail.cpu.cores > 0 ||
            detail.cpu.loadAverage.isNotBlank() ||
            detail.cpu.topProcesses.isNotEmpty() ||
            detail.memory.totalMemory.isNotBlank() ||
            detail.memory.topProcesses.isNotEmpty() ||
            detail.disk.physicalTotal.isNotBlank() ||
            detail.disk.mounts.isNotEmpty()
    }

    /**
     * True when at least one entry has a title, message or kind; an empty list gives false.
     */
    fun hasIncidentContent(incidents: List<TimelineEntryState>): Boolean {
        return incidents.any { entry ->
            entry.title.isNotBlank() ||
                entry.message.isNotBlank() ||
                entry.kind.isNotBlank()
        }
    }

    /**
     * True when at least one section has a title, lines or a summary; a section that has only a
     * unit does not count.
     */
    fun hasLogContent(logs: LogSnapshotState): Boolean {
        return logs.sections.any { section ->
            section.title.isNotBlank() ||
                section.lines.isNotEmpty() ||
                section.summary.isNotBlank()
        }
    }

    /** Polls the admin job until it is completed or failed, for at most 70 ticks.
     *  HTTP 429 / 503 (throttling or temporary unavailability) back off exponentially,
     *  capped at 30 seconds, and poll again; any other error propagates.
     *  When the ticks run out, a synthetic `running` status with a hint is returned. */
    suspend fun pollJobStatus(name: String, jobID: String): JSONObject {
        // The job id is URL-encoded so that reserved characters stay inside the single query
        // value.
        val url = "$name/api/admin/job?job_id=" + URLEncoder.encode(jobID, "UTF-8")
        // Counts consecutive 429/503 failures and sets the back-off exponent; any answer that
        // parses resets it.
        var rateRetries = 0
        // Every pass uses one of the 70 ticks, throttled ones included, so back-off waits reduce
        // the number of real status checks. Without throttling the waits add up to 6 × 500 ms + 64
        // × 900 ms ≈ 60.6 s, plus request time.
        repeat(70) { tick ->
            try {
                val response = requestJson(url, connectMs = 4000, readMs = 8000)
                rateRetries = 0 // a successful probe resets the back-off chain
                val state = response.optString("status")
                // repeat is inline, so this return leaves pollJobStatus itself, not just the
                // current tick.
                if (state == "completed" || state == "failed") return response
                // Ticks 0 to 5 wait 500 ms and later ticks 900 ms; the wait also follows the last
                // tick, before the running result is built.
                delay(if (tick < 6) 500L else 900L)
            } catch (e: IllegalStateException) {
                val msg = e.message ?: ""
                // Matching is done on the exception text, so only messages containing these status
                // strings are retried. The counter is read before it is incremented, giving waits
                // of 1 s, 2 s, 4 s, 8 s and 16 s, then 32 s capped to 30 s, and 30 s from then on.
                if (msg.contains("HTTP 429") || msg.contains("HTTP 503")) {
                    // Transient — the Bridge is throttling / restarting. Back off and poll again.
                    delay(minOf(30_000L, 1000L shl minOf(rateRetries++, 5)))
                } else {
                    // Any other IllegalStateException ends polling at once; other exception types
                    // are not caught here at all.
                    throw e
                }
            }
        }
        // Reached only after 70 ticks with no completed or failed status; the caller gets a
        // running status and a message instead of an exception.
        return JSONObject()
            .put("status", "running")
            .put("message", "Действие выполняется дольше обычного. Проверь статус позже.")
    }

    /** Runs an admin action on the bridge and waits for its job (see AdminActionRunner). */
    suspend fun runAdminAction(submission: AdminActionSubmission): AdminActionResult =
        AdminActionRunner(submission.serverName, submission)

    /** Runs an action that takes no packages on [serverName], off the main thread. */
    suspend fun runAdminAction(serverName: String, actionId: String): AdminActionResult =
        withContext(Dispatchers.IO) { runAdminAction(AdminActionSubmission(serverName, actionId, emptyList())) }

    /**
     * Trims both inputs, drops blank ones, normalizes each and joins them remote first with ", ";
     * when both are blank the default URL is returned. Example: a blank remote and a set
     * localFallback give only the normalized local URL.
     */
    fun resolveBaseUrl(remote: String, localFallback: String): String {
        val candidates =
            listOf(
                    remote.trim(),
                    localFallback.trim()
                )
                .filter { it.isNotBlank() }
                .map { normalizeBaseUrl(it) }
                .joinToString(", ")
        return candidates.ifBlank { DEFAULT_BASE_URL }
    }

    /**
     * Takes the first non-local and the first local entry of the split list; a side with no match
     * comes back as an empty string. Example: two local URLs and no remote give an empty preferred
     * URL paired with the first local one.
     */
    fun parseUrlPair(raw: String): Pair<String, String> {
        val parts = splitUrls(raw, fallbackToDefaults = false)
        val preferred = parts.firstOrNull { !isLocalUrl(it) }.orEmpty()
        val local = parts.firstOrNull { isLocalUrl(it) }.orEmpty()
        return preferred to local
    }

    /**
     * Sends one request to exactly this URL; unlike requestWithFallback it tries no other host and
     * updates none of the host fields.
     */
    fun requestJson(
        url: String,
        method: String = "GET",
        body: String? = null,
        connectMs: Int = 3000,
        readMs: Int = 5000
    ): JSONObject {
        // Fail fast once the Bridge has refused the current token; only a new
        // token (setApiToken) clears that state.
        if (AuthRejectedFlow.mutableAuthRejected.value) throw BridgeStateException("bridge refused this token; re-pair required")
        // The token is read at call time, so a request started after setApiToken carries the new
        // one.
        return MainActivity.requestJson(url, apiToken, method, body, connectMs, readMs)
    }

    /** Walks the fallback chain for [path], returning the first host that answers. On success it
     *  updates [lastGoodBaseUrl] + [activeBaseUrl] and stores the host under the shared-prefs
     *  `last_good_base_url` key (best-effort; a prefs failure is only logged).
     *  A refused token aborts the chain; otherwise the last error is thrown when every candidate fails. */
    fun requestWithFallback(
        path: String,
        baseUrlCsv: String? = null,
        connectMs: Int = 3000,
        readMs: Int = 5000,
        propagateAuth: Boolean = false
    ): JSONObject {
        // Fail fast only against a rejected credential (see requestJson).
        if (AuthRejectedFlow.mutableAuthRejected.value) throw BridgeStateException("bridge refused this token; re-pair required")
        // The URL list, remembered host and token are copied into locals, so a concurrent
        // setApiToken or setBaseUrls cannot change them halfway through the chain; every candidate
        // is tried with the same token.
        val configured = baseUrl
        val lastGood = lastGoodBaseUrl
        val token = apiToken
        // Normalized form of the URLs this call was asked to use; it is compared with the
        // answering host to set usingFallback.
        val declaredBase = normalizeBaseUrl(baseUrlCsv ?: configured)
        var lastError: Throwable? = null
        // fallbackChain builds the candidate order from the configured list, the remembered host
        // and the per-call list; propagateAuth is passed on to it unchanged.
        for (name in fallbackChain(configured, lastGood, baseUrlCsv, propagateAuth)) {
            // The BridgeStateException clause must come before the Throwable one. In the reverse
            // order a refused token would be swallowed as an ordinary failure, and the loop would
            // go on to the next host.
            val json = try {
                MainActivity.requestJson(name + path, token, "GET", null, connectMs, readMs)
            } catch (e: BridgeStateException) {
                // The bridge refused this token; every other candidate would refuse it too.
                Log.w(TAG, "unauthorized at $name$path — aborting fallback chain")
                throw e
            } catch (e: Throwable) {
                Log.w(TAG, "request fallback failed for $name$path", e)
                // Only the most recent failure is kept for the final throw; earlier ones are only
                // logged.
                lastError = e
                continue
            }
            val succeeded = name
            // The shared host fields are updated before the answer is returned, so the next call
            // and its chain see this host.
            lastGoodBaseUrl = succeeded
            activeBaseUrl = succeeded
            usingFallback = (succeeded != declaredBase)
            // The host goes to healing_bridge_cache under last_good_base_url, the file and key
            // restoreSession reads on the next launch. A write failure is only logged, and the
            // answer is still returned.
            appContext?.let { ctx ->
                try {
                    ctx.getSharedPreferences("healing_bridge_cache", Context.MODE_PRIVATE)
                        .edit().putString("last_good_base_url", normalizeBaseUrl(succeeded)).apply()
                } catch (e: Throwable) {
                    Log.w(TAG, "saveLastGoodBaseUrl failed", e)
                }
            }
            return json
        }
        // lastError is null only when the chain yielded no candidates, which produces the generic
        // exception instead.
        throw lastError ?: IllegalStateException("Bridge fallback chain failed")
    }

    /** The remote and local routes as one list, in that order. */
    fun joinBridgeUrl(remote: String, local: String): String =
        listOf(remote, local).map { it.trim() }.filter { it.isNotBlank() }.joinToString(", ")

    /** Where the last overview answer is kept between launches (per token; see MainActivity.clearAuthCache). */
    val overviewCache: SharedPreferences?
        get() = appContext?.getSharedPreferences("healing_bridge_cache", Context.MODE_PRIVATE)

    /** GET /api/servers; the answer is kept in [overview] and [overviewCache]. When every host fails, the cached answer (WARM), else null. */
    suspend fun fetchOverview(url: String): OverviewState? = withContext(Dispatchers.IO) {
        // A 15 s read timeout, three times the default, leaves room for the full server list.
        try {
            val json = requestWithFallback("/api/servers", url, connectMs = 4000, readMs = 15000)
            val live = parseOverview(json)
            // Each server gets its own LIVE stamp. The state goes to overview, and the raw JSON
            // with its fetch time goes to preferences, so the cached copy can later be parsed by
            // the same parseOverview.
            live.copy(servers = live.servers.map { it.copy(freshness = liveStatus()) }).also {
                overview = it
                // Nothing is persisted while appContext is null, because overviewCache is then
                // null.
                overviewCache?.edit()?.putString("overview_json", json.toString())
                    ?.putLong("overview_fetched_at", System.currentTimeMillis())?.apply()
            }
        } catch (e: Throwable) {
            // The last answer, marked as cached, stands in for the failed one.
            Log.w(TAG, "overview fetch failed", e)
            // Any failure lands here, a refused token included. readCachedOverview gets the
            // possibly-null preferences and parseOverview, the same parser used for live answers.
            readCachedOverview(overviewCache, ::parseOverview)
        }
    }

    /** Restores what the previous run learnt: the host that answered and the token's role. */
    fun restoreSession(context: Context) {
        // The application context is kept rather than the one passed in, so this process-wide
        // object does not hold an Activity alive.
        appContext = context.applicationContext
        // A blank or missing stored host is ignored, and lastGoodBaseUrl keeps its current value.
        context.getSharedPreferences("healing_bridge_cache", Context.MODE_PRIVATE)
            .getString("last_good_base_url", "")?.takeIf { it.isNotBlank() }?.let { lastGoodBaseUrl = it }
        val prefs = context.getSharedPreferences("healing_bridge_prefs", Context.MODE_PRIVATE)
        // Role and admin flag come from healing_bridge_prefs, the file setApiToken removes them
        // from; missing keys give an empty role and false.
        actorRole = prefs.getString("actor_role", "").orEmpty()
        actorIsAdmin = prefs.getBoolean("actor_is_admin", false)
    }

    /** A new token: its role is asked of the bridge (GET /api/auth/me). */
    suspend fun onTokenChanged(token: String) {
        // setApiToken resets all token state before fetchAuthMe runs; a blank token skips the
        // request and leaves the role cleared.
        setApiToken(token)
        if (token.isNotBlank()) withContext(Dispatchers.IO) { fetchAuthMe("") }
    }

    /**
     * Name of the server in focus, null for none; setFocusedServer stores only the name it
     * receives.
     */
    @Volatile
    var focusedServer: String? = null

    fun setFocusedServer(url: String, serverName: String?) {
        focusedServer = serverName
    }

    /**
     * Shared request behind the server views, with a 4 s connect and 16 s read timeout. Any
     * failure, a refused token included, is logged and becomes null, so callers see only a missing
     * result.
     */
    private suspend fun fetchServerJson(url: String, serverName: String): JSONObject? = withContext(Dispatchers.IO) {
        try {
            requestWithFallback("/api/server?server_name=" + URLEncoder.encode(serverName, "UTF-8"), url, 4000, 16000)
        } catch (e: Throwable) {
            Log.w(TAG, "server fetch failed for $serverName", e)
            null
        }
    }

    /**
     * fetchServer, fetchReport, fetchServices, fetchDetails and fetchAlerts each send their own
     * request, so calling two of them fetches the same server twice.
     */
    suspend fun fetchServer(url: String, serverName: String): ServerState? =
        fetchServerJson(url, serverName)?.let { parseServer(it).copy(freshness = liveStatus()) }

    /** The server's report: guidance, recommendations and timeline (the full server answer). */
    suspend fun fetchReport(url: String, serverName: String): ReportState? =
        fetchServerJson(url, serverName)?.let { parseServerDetail(it) }

    /**
     * Services are the profile's workloads; parseServerInfo has already dropped the ones without a
     * name.
     */
    suspend fun fetchServices(url: String, serverName: String): ServiceList? =
        fetchServer(url, serverName)?.let { ServiceList(it.profile.workloads) }

    /**
     * Only the resources object of the answer is parsed, and the result is stamped LIVE.
     */
    suspend fun fetchDetails(url: String, serverName: String, tab: String): ResourceDetailState? =
        fetchServerJson(url, serverName)?.let { parseServerResources(it).copy(freshness = liveStatus()) }

    /** A resource view's detail for a refresh: [rawId] is the server, [containerId] the bridge URL. */
    suspend fun loadResourceDetail(rawId: String, containerId: String, isDisk: Boolean): ResourceDetailState? =
        fetchDetails(containerId, rawId, if (isDisk) ActionsHost.DISK.name else ActionsHost.NODE.name)

    /** The server's critical backups fetched afresh ([backupPath] set: that one only); when the server does not answer, none, marked offline. */
    suspend fun fetchBackupSnapshot(serverName: String, backupPath: String?, url: String): BackupSnapshotState =
        fetchServer(url, serverName)?.let { server ->
            BackupSnapshotState(server.profile.criticalBackups.filter { backupPath == null || it.path == backupPath }, server.freshness)
        } ?: BackupSnapshotState(emptyList(), offlineStatus())

    /**
     * Alerts are the server's incidents exactly as parseIncident built them.
     */
    suspend fun fetchAlerts(url: String, serverName: String): AlertList? =
        fetchServer(url, serverName)?.let { AlertList(it.incidents) }

    /**
     * Requests /api/server/top with a 3 s connect and 12 s read timeout; failures become null, as
     * in the other fetches.
     */
    suspend fun fetchMetrics(url: String, serverName: String): TopSnapshotState? = withContext(Dispatchers.IO) {
        try {
            val path = "/api/server/top?server_name=" + URLEncoder.encode(serverName, "UTF-8")
            parseServerProcesses(requestWithFallback(path, url, 3000, 12000)).copy(freshness = liveStatus())
        } catch (e: Throwable) {
            Log.w(TAG, "top fetch failed for $serverName", e)
            null
        }
    }

    /**
     * Sends its own top request on each call and keeps only the process rows.
     */
    suspend fun fetchProcesses(url: String, serverName: String): ProcessList? =
        fetchMetrics(url, serverName)?.let { ProcessList(it.processes) }

    /**
     * The unit parameter is added only when it is not blank. Example: server a with unit
     * nginx.service gives /api/server/logs?server_name=a&unit=nginx.service, and a blank or null
     * unit gives the path without it.
     */
    suspend fun fetchLogs(url: String, serverName: String, unit: String?): LogSnapshotState? = withContext(Dispatchers.IO) {
        try {
            val path = "/api/server/logs?server_name=" + URLEncoder.encode(serverName, "UTF-8") +
                (unit?.takeIf { it.isNotBlank() }?.let { "&unit=" + URLEncoder.encode(it, "UTF-8") } ?: "")
            parseServerLogs(requestWithFallback(path, url, 4000, 16000)).copy(freshness = liveStatus())
        } catch (e: Throwable) {
            Log.w(TAG, "logs fetch failed for $serverName", e)
            null
        }
    }

    /** One approval of bulk triage: POST /api/operator-approval through ApprovalSubmitter, the channel as its reason. */
    internal suspend fun submitApproval(request: IncidentApprovalRequest): SubmissionState =
        ApprovalSubmitter(null, ApprovalSubmission(request.server, request.problemClass, request.approvalCategory, request.ttlMinutes, request.channel)).submit()

    /** [requestWithFallback] on [label] (the bridge URLs), the whole chain tried up to [defaultRetries] times; a refused token is not retried. */
    fun requestWithFallbackDefault(path: String, label: String?, defaultConnectTimeoutMs: Int, defaultReadTimeoutMs: Int, defaultRetries: Int = 1): JSONObject {
        // attempt counts whole passes over the fallback chain, and the comparison uses its value
        // before the increment. Example: defaultRetries 3 allows passes 1, 2 and 3 and rethrows
        // the third failure, while 1, 0 or a negative value allow one pass. Passes follow each
        // other with no wait.
        var attempt = 1
        while (true) {
            try {
                return requestWithFallback(path, label, defaultConnectTimeoutMs, defaultReadTimeoutMs)
            } catch (e: BridgeStateException) {
                // A refused token would be refused again on every pass, so it leaves the loop at
                // once.
                throw e
            } catch (e: Throwable) {
                if (attempt++ >= defaultRetries) throw e
            }
        }
    }

    /** Parses a server logs response. Missing fields fall back to blanks; sections with
     *  neither title nor unit are dropped. */
    fun parseServerLogs(json: JSONObject): LogSnapshotState {
        // A missing logs object becomes an empty one, which gives an empty section list.
        val logsJson = json.optJSONObject("logs") ?: JSONObject()
        // Freshness keeps its default here; fetchLogs stamps LIVE after parsing.
        return LogSnapshotState(
            serverName = json.optString("name"),
            health = json.optString("health"),
            sections = logsJson.optJSONArray("sections").orEmpty { obj ->
                LogSectionState(
                    title = obj.optString("title"),
                    unit = obj.optString("unit"),
                    summary = obj.optString("summary"),
                    lines = obj.optJSONArray("lines").nonBlankStrings()
                )
            }.filter { it.title.isNotBlank() || it.unit.isNotBlank() },
            freshness = FreshnessState()
        )
    }

    /** Parses the overview. A server item that fails to parse falls back to a lite parse of its
     *  basic fields; its incidents that fail to parse become blank entries, which are filtered out. */
    fun parseOverview(json: JSONObject): OverviewState {
        // Servers are sorted by healthValue ascending, then by latestMs newest first (the key is
        // negated), then with underAutopilot true first (false sorts before true), and finally by
        // name.
        val servers = json.optJSONArray("servers").orEmpty { obj ->
            try {
                // When parseServer throws, for instance from its uncaught incident parsing, the
                // item is parsed again field by field with a catch per incident, so one bad record
                // does not remove the whole server.
                parseServer(obj)
            } catch (t: Throwable) {
                Log.w(TAG, "parseServer failed for overview item, using lite parser", t)
                // The lite form always sets automation to global mode auto with no categories and
                // leaves admin actions empty, whatever the item contains.
                ServerState(
                    name = obj.optString("name"),
                    group = obj.optString("group"),
                    distro = obj.optString("distro"),
                    address = obj.optString("address"),
                    health = obj.optString("health"),
                    lastUpdated = obj.optString("last_updated"),
                    summary = parseSummary(obj.optJSONObject("summary") ?: JSONObject()),
                    lastIncident = parseLastIncident(obj.optJSONObject("last_incident")),
                    serverGuidance = parseGuidance(obj.optJSONObject("server_guidance") ?: JSONObject()),
                    profile = parseServerInfo(obj.optJSONObject("profile") ?: JSONObject()),
                    dataSource = parseDataSource(obj.optJSONObject("data_source") ?: JSONObject()),
                    automation = AutomationPolicyState(
                        globalMode = "auto",
                        updatedAt = "",
                        categories = emptyMap(),
                        requireConfirmationForCritical = false
                    ),
                    adminActions = emptyList(),
                    incidents = obj.optJSONArray("incidents").orEmpty { incident ->
                        try {
                            parseIncident(incident)
                        } catch (e: Throwable) {
                            // A failing incident becomes an all-blank placeholder, and the filter
                            // below removes it because both its problemClass and its summary are
                            // blank.
                            IncidentState(
                                incidentId = "",
                                serverName = obj.optString("name"),
                                rawProblemClass = "",
                                problemClass = "",
                                serviceVersion = "",
                                serviceName = "",
                                status = "",
                                severity = "",
                                confidence = "",
                                authBackend = "",
                                domainName = "",
                                failureReason = "",
                                automationLevel = "",
                                k8sCertScope = "",
                                k8sMissingTlsPaths = emptyList(),
                                summary = "",
                                recommendation = "",
                                evidence = emptyList(),
                                portAdvice = emptyList(),
                                credentialHint = emptyList(),
                                requiresApproval = false,
                                approvalCategory = "",
                                approvalReason = "",
                                source = "",
                                storageSuspect = null,
                                networkSuspect = null,
                                lastAction = ActionRunState(
                                    playbookId = "",
                                    status = "",
                                    errorMessage = "",
                                    occurredAt = ""
                                ),
                                lastActionStatus = "",
                                lastVerifyStatus = "",
                                lastActionAt = "",
                                remediationState = "",
                                auditTrail = emptyList(),
                                firstSeenAt = "",
                                lastSeenAt = "",
                                relativeSeen = ""
                            )
                        }
                    }.filter { it.problemClass.isNotBlank() || it.summary.isNotBlank() }
                )
            }
        }.sortedWith(
            compareBy<ServerState>(
                { it.healthValue() },
                { -it.latestMs() },
                { !it.underAutopilot() },
                { it.name }
            )
        )
        // A missing bridge object gives blank strings and zero counts.
        val bridge = json.optJSONObject("bridge") ?: JSONObject()
        return OverviewState(
            bridgeStatus = BridgeStatusState(
                status = bridge.optString("status"),
                listenAddr = bridge.optString("listen_addr"),
                startedAt = bridge.optString("started_at"),
                uptime = bridge.optString("uptime"),
                targetsCount = bridge.optInt("targets_count"),
                cacheEntries = bridge.optInt("cache_entries"),
                version = bridge.optString("version")
            ),
            servers = servers
        )
    }

    /** Parses a server detail report: name/health, guidance, recommendations and timeline. */
    fun parseServerDetail(json: JSONObject): ReportState {
        // Recommendations lose their blank strings, but timeline entries are kept as they come,
        // blank ones included.
        return ReportState(
            name = json.optString("name"),
            health = json.optString("health"),
            generatedAt = json.optString("generated_at"),
            lastIncident = parseLastIncident(json.optJSONObject("last_incident")),
            serverGuidance = parseGuidance(json.optJSONObject("server_guidance") ?: JSONObject()),
            recommendations = json.optJSONArray("recommendations").nonBlankStrings(),
            timeline = json.optJSONArray("timeline").orEmpty { obj -> parseTimelineEntry(obj) },
            dataSource = parseDataSource(json.optJSONObject("data_source") ?: JSONObject())
        )
    }

    /** Parses the `resources` object (CPU / memory / disk). Missing keys fall back to
     *  blanks/zeros. */
    fun parseServerResources(json: JSONObject): ResourceDetailState {
        // Each level falls back to an empty object, so a missing resources, cpu, memory or disk
        // key gives zeros and blanks instead of an exception.
        val res = json.optJSONObject("resources") ?: JSONObject()
        val cpu = res.optJSONObject("cpu") ?: JSONObject()
        val memory = res.optJSONObject("memory") ?: JSONObject()
        val disk = res.optJSONObject("disk") ?: JSONObject()
        // Mounts without a target and process rows without a pid are dropped; freshness keeps its
        // default until a fetch stamps it.
        return ResourceDetailState(
            serverName = json.optString("name"),
            health = json.optString("health"),
            cpu = CpuDetailState(
                cores = cpu.optInt("cores"),
                loadAverage = cpu.optString("load_average"),
                topProcesses = parseProcesses(cpu.optJSONArray("top_processes"))
            ),
            memory = MemoryDetailState(
                totalMemory = memory.optString("total"),
                usedMemory = memory.optString("used"),
                availableMemory = memory.optString("available"),
                cacheMemory = memory.optString("cached"),
                totalSwap = memory.optString("swap_total"),
                usedSwap = memory.optString("swap_used"),
                topProcesses = parseProcesses(memory.optJSONArray("top_processes"))
            ),
            disk = DiskDetailState(
                physicalTotal = disk.optString("physical_total"),
                mounts = disk.optJSONArray("mounts").orEmpty { obj ->
                    DiskMountState(
                        target = obj.optString("target"),
                        source = obj.optString("source"),
                        fsType = obj.optString("fstype"),
                        size = obj.optString("size"),
                        used = obj.optString("used"),
                        avail = obj.optString("avail"),
                        usePct = obj.optString("use_pct")
                    )
                }.filter { it.target.isNotBlank() }
            ),
            freshness = FreshnessState()
        )
    }

    /** Parses the `top` object (load average + process rows). Missing keys fall back to blanks. */
    fun parseServerProcesses(json: JSONObject): TopSnapshotState {
        // A missing top object gives a blank load average and no process rows; rows without a pid
        // are dropped by parseProcesses.
        val top = json.optJSONObject("top") ?: JSONObject()
        return TopSnapshotState(
            serverName = json.optString("name"),
            health = json.optString("health"),
            loadAverage = top.optString("load_average"),
            processes = parseProcesses(top.optJSONArray("processes")),
            freshness = FreshnessState()
        )
    }

    /**
     * The arguments are positional, so their order must match the AdminJobListState constructor.
     * Every job field is read as a string, status_code included, and is blank when missing. The
     * list is copied into an ArrayList.
     */
    fun parseJobList(json: JSONObject): AdminJobListState {
        return AdminJobListState(
            json.optString("contract_version"),
            json.optInt("total"),
            json.optInt("filtered"),
            json.optString("server_name"),
            json.optString("status"),
            json.optInt("limit"),
            ArrayList(json.optJSONArray("jobs").orEmpty { obj ->
                AdminJobItem(
                    contractVersion = obj.optString("contract_version"),
                    jobId = obj.optString("job_id"),
                    serverKey = obj.optString("server_key"),
                    serverName = obj.optString("server_name"),
                    actionKey = obj.optString("action_key"),
                    actionId = obj.optString("action_id"),
                    title = obj.optString("title"),
                    risk = obj.optString("risk"),
                    description = obj.optString("description"),
                    verifyStatus = obj.optString("verify_status"),
                    verifySummary = obj.optString("verify_summary"),
                    resolutionStatus = obj.optString("resolution_status"),
                    resolutionSummary = obj.optString("resolution_summary"),
                    remediationState = obj.optString("remediation_state"),
                    statusCode = obj.optString("status_code"),
                    status = obj.optString("status"),
                    message = obj.optString("message"),
                    output = obj.optString("output"),
                    error = obj.optString("error"),
                    createdAt = obj.optString("created_at"),
                    startedAt = obj.optString("started_at"),
                    finishedAt = obj.optString("finished_at")
                )
            })
        )
    }

    /**
     * Unlike the lite path in parseOverview, incidents are parsed here without a catch, so an
     * incident that throws fails the whole server.
     */
    fun parseServer(item: JSONObject): ServerState {
        // global_mode falls back to auto only when the key is absent, and a missing automation
        // object gives auto with no categories.
        val automationJson = item.optJSONObject("automation") ?: JSONObject()
        val incidents = item.optJSONArray("incidents") ?: JSONArray()
        return ServerState(
            name = item.optString("name"),
            group = item.optString("group"),
            distro = item.optString("distro"),
            address = item.optString("address"),
            health = item.optString("health"),
            lastUpdated = item.optString("last_updated"),
            summary = parseSummary(item.optJSONObject("summary") ?: JSONObject()),
            lastIncident = parseLastIncident(item.optJSONObject("last_incident")),
            serverGuidance = parseGuidance(item.optJSONObject("server_guidance") ?: JSONObject()),
            profile = parseServerInfo(item.optJSONObject("profile") ?: JSONObject()),
            dataSource = parseDataSource(item.optJSONObject("data_source") ?: JSONObject()),
            automation =
            AutomationPolicyState(
                globalMode = automationJson.optString("global_mode", "auto"),
                updatedAt = automationJson.optString("updated_at"),
                categories =
                (automationJson.optJSONObject("categories") ?: JSONObject()).let { cat ->
                    val map = mutableMapOf<String, String>()
                    // Every category key is copied, with its value read by optString, so numbers
                    // and booleans become their text.
                    cat.keys().forEach { key -> map[key] = cat.optString(key) }
                    map
                },
                requireConfirmationForCritical = automationJson.optBoolean("require_confirmation_for_critical")
            ),
            adminActions =
            (item.optJSONArray("admin_actions") ?: JSONArray()).orEmpty { action ->
                AdminActionState(
                    id = action.optString("id"),
                    title = action.optString("title"),
                    description = action.optString("description"),
                    risk = action.optString("risk"),
                    requiresConfirmation = action.optBoolean("requires_confirmation"),
                    kind = action.optString("kind"),
                    serviceUnit = action.optString("service_unit")
                )
            },
            incidents =
            incidents.orEmpty { incidentObj ->
                parseIncident(incidentObj)
            }
        )
    }

    /**
     * Null when the object is missing, or when problem class, summary and recommendation are all
     * blank; status or severity alone does not make a last incident.
     */
    private fun parseLastIncident(obj: JSONObject?): LastIncidentState? {
        if (obj == null) return null
        val state =
            LastIncidentState(
                problemClass = obj.optString("problem_class"),
                serviceVersion = obj.optString("service_version"),
                status = obj.optString("status"),
                severity = obj.optString("severity"),
                summary = obj.optString("summary"),
                recommendation = obj.optString("recommendation"),
                lastSeenAt = obj.optString("last_seen_at"),
                relativeSeen = obj.optString("relative_seen")
            )
        return state.takeIf { it.problemClass.isNotBlank() || it.summary.isNotBlank() || it.recommendation.isNotBlank() }
    }

    /**
     * The two age fields are read as Long and are 0 when missing.
     */
    private fun parseDataSource(obj: JSONObject): DataSourceState =
        DataSourceState(
            contractVersion = obj.optString("contract_version"),
            dataMode = obj.optString("data_mode"),
            metricsSource = obj.optString("metrics_source"),
            incidentsSource = obj.optString("incidents_source"),
            incidentsAge = obj.optString("incidents_age"),
            transportStatus = obj.optString("transport_status"),
            transportNote = obj.optString("transport_note"),
            snapshotGeneratedAt = obj.optString("snapshot_generated_at"),
            snapshotAgeSec = obj.optLong("snapshot_age_sec"),
            cacheAgeSec = obj.optLong("cache_age_sec")
        )

    /**
     * Missing numbers default to 0 and missing strings to blank; sizes in KB, lag in MB and
     * durations in ms are read as Long.
     */
    private fun parseServerInfo(obj: JSONObject): ServerProfileState =
        ServerProfileState(
            role = obj.optString("role"),
            runtime = obj.optString("runtime"),
            uptime = obj.optString("uptime"),
            kernelVersion = obj.optString("kernel_version"),
            domainIntent = obj.optString("domain_intent"),
            kubernetesIntent = obj.optString("kubernetes_intent"),
            webIntent = obj.optString("web_intent"),
            databaseIntent = obj.optString("database_intent"),
            mailIntent = obj.optString("mail_intent"),
            cpuPercent = obj.optInt("cpu_percent"),
            cpuCores = obj.optInt("cpu_cores"),
            ramPercent = obj.optInt("ram_percent"),
            diskPercent = obj.optInt("disk_percent"),
            memoryTotalKb = obj.optLong("memory_total_kb"),
            diskTotalKb = obj.optLong("disk_total_kb"),
            loadAverage = obj.optString("load_average"),
            kubeletStatus = obj.optString("kubelet_status"),
            containerdStatus = obj.optString("containerd_status"),
            kubernetesHealth = obj.optString("kubernetes_health"),
            pgConnectionsPct = obj.optInt("pg_connections_pct"),
            pgReplicationLagMb = obj.optLong("pg_replication_lag_mb"),
            pgLongQueries = obj.optInt("pg_long_queries"),
            pgDeadlocks = obj.optInt("pg_deadlocks"),
            pgCacheHitPct = obj.optInt("pg_cache_hit_pct"),
            criticalBackupProtectedCount = obj.optInt("critical_backup_protected_count"),
            criticalBackupAvailableCount = obj.optInt("critical_backup_available_count"),
            criticalBackupMissingCount = obj.optInt("critical_backup_missing_count"),
            criticalBackups = parseCriticalBackupStates(obj.optJSONArray("critical_backups")),
            packageManager = obj.optString("package_manager"),
            agentVersion = obj.optString("agent_version"),
            agentGoVersion = obj.optString("agent_go_version"),
            agentCollectorProfile = obj.optString("agent_collector_profile"),
            agentCycleDurationMs = obj.optLong("agent_cycle_duration_ms"),
            agentCollectDurationMs = obj.optLong("agent_collect_duration_ms"),
            agentDetectDurationMs = obj.optLong("agent_detect_duration_ms"),
            agentRemediationDurationMs = obj.optLong("agent_remediation_duration_ms"),
            agentSnapshotWriteDurationMs = obj.optLong("agent_snapshot_write_duration_ms"),
            agentCollectorsRun = obj.optInt("agent_collectors_run"),
            agentIncidentCount = obj.optInt("agent_incident_count"),
            agentProcessRssKb = obj.optLong("agent_process_rss_kb"),
            agentGoroutines = obj.optInt("agent_goroutines"),
            runtimeCredentialApplied = obj.optBoolean("runtime_credential_applied"),
            rolloutStatus = obj.optString("rollout_status"),
            rolloutNote = obj.optString("rollout_note"),
            serviceVersions =
            (obj.optJSONObject("service_versions") ?: JSONObject()).let { json ->
                val out = mutableMapOf<String, String>()
                // Versions are trimmed and blank ones skipped, so a service reported with an empty
                // version is left out of the map.
                val it = json.keys()
                while (it.hasNext()) {
                    val key = it.next()
                    val v = json.optString(key).trim()
                    if (v.isNotBlank()) out[key] = v
                }
                out
            },
            workloads =
            (obj.optJSONArray("workloads") ?: JSONArray()).orEmpty { workload ->
                WorkloadState(
                    name = workload.optString("name"),
                    unit = workload.optString("unit"),
                    status = workload.optString("status")
                )
            }.filter { it.name.isNotBlank() },
            storageAnalysis = parseGuidance(obj.optJSONObject("storage_analysis") ?: JSONObject()),
            networkAnalysis = parseGuidance(obj.optJSONObject("network_analysis") ?: JSONObject())
        )

    /**
     * Rows without a path are dropped; fetchBackupSnapshot filters on this path.
     */
    private fun parseCriticalBackupStates(array: JSONArray?): List<CriticalBackupState> =
        (array ?: JSONArray()).orEmpty { backup ->
            CriticalBackupState(
                path = backup.optString("path"),
                resolvedPath = backup.optString("resolved_path"),
                reason = backup.optString("reason"),
                exists = backup.optBoolean("exists"),
                currentSha256 = backup.optString("current_sha256"),
                driftState = backup.optString("drift_state"),
                latestBackupPath = backup.optString("latest_backup_path"),
                latestSha256 = backup.optString("latest_sha256"),
                sizeBytes = backup.optLong("size_bytes"),
                backedUpAt = backup.optString("backed_up_at"),
                versionCount = backup.optInt("version_count")
            )
        }.filter { it.path.isNotBlank() }

    /**
     * Only the two lists lose their blank strings; the other fields are taken as sent.
     */
    private fun parseGuidance(obj: JSONObject): AnalysisState =
        AnalysisState(
            primaryClass = obj.optString("primary_class"),
            severity = obj.optString("severity"),
            risk = obj.optString("risk"),
            summary = obj.optString("summary"),
            recommendation = obj.optString("recommendation"),
            actionPlan = obj.optJSONArray("action_plan").nonBlankStrings(),
            evidenceSummary = obj.optJSONArray("evidence_summary").nonBlankStrings()
        )

    /**
     * Rows without a pid are dropped; cpu and mem stay strings exactly as sent.
     */
    private fun parseProcesses(array: JSONArray?): List<ProcessStatState> =
        (array ?: JSONArray()).orEmpty { process ->
            ProcessStatState(
                pid = process.optString("pid"),
                user = process.optString("user"),
                cpu = process.optString("cpu"),
                mem = process.optString("mem"),
                command = process.optString("command")
            )
        }.filter { it.pid.isNotBlank() }

    /**
     * Array fields fall back to empty arrays, so the conversions below never see null.
     */
    private fun parseIncident(incident: JSONObject): IncidentState {
        val evidence = incident.optJSONArray("evidence") ?: JSONArray()
        val portAdvice = incident.optJSONArray("port_advice") ?: JSONArray()
        val credentialHint = incident.optJSONArray("credential_hint") ?: JSONArray()
        val auditTrail = incident.optJSONArray("audit_trail") ?: JSONArray()
        // k8sMissingTlsPaths accepts an array or one comma-separated string. The array wins when
        // it has a non-blank entry; otherwise the string is split, trimmed and stripped of blanks,
        // so "a, b,," gives [a, b]. The suspects are null unless parseOptionalGuidance finds
        // content.
        return IncidentState(
            incidentId = incident.optString("incident_id"),
            serverName = incident.optString("server_name"),
            rawProblemClass = incident.optString("raw_problem_class"),
            problemClass = incident.optString("problem_class"),
            serviceVersion = incident.optString("service_version"),
            serviceName = incident.optString("service_name"),
            status = incident.optString("status"),
            severity = incident.optString("severity"),
            confidence = incident.optString("confidence"),
            authBackend = incident.optString("auth_backend"),
            domainName = incident.optString("domain_name"),
            failureReason = incident.optString("failure_reason"),
            automationLevel = incident.optString("automation_level"),
            k8sCertScope = incident.optString("k8s_cert_scope"),
            k8sMissingTlsPaths =
            incident.optJSONArray("k8s_missing_tls_paths").nonBlankStrings()
                .ifEmpty { incident.optString("k8s_missing_tls_paths").split(',').map { it.trim() }.filter { it.isNotBlank() } },
            summary = incident.optString("summary"),
            recommendation = incident.optString("recommendation"),
            evidence = evidence.nonBlankStrings(),
            portAdvice = portAdvice.nonBlankStrings(),
            credentialHint = credentialHint.nonBlankStrings(),
            requiresApproval = incident.optBoolean("requires_approval"),
            approvalCategory = incident.optString("approval_category"),
            approvalReason = incident.optString("approval_reason"),
            source = incident.optString("source"),
            storageSuspect = parseOptionalGuidance(incident.optJSONObject("storage_suspect")),
            networkSuspect = parseOptionalGuidance(incident.optJSONObject("network_suspect")),
            lastAction =
            (incident.optJSONObject("last_action") ?: JSONObject()).let { action ->
                ActionRunState(
                    playbookId = action.optString("playbook_id"),
                    status = action.optString("status"),
                    errorMessage = action.optString("error_message"),
                    occurredAt = action.optString("occurred_at")
                )
            },
            lastActionStatus = incident.optString("last_action_status"),
            lastVerifyStatus = incident.optString("last_verify_status"),
            lastActionAt = incident.optString("last_action_at"),
            remediationState = incident.optString("remediation_state"),
            auditTrail =
            auditTrail.orEmpty { trailEntry ->
                AuditEntryState(
                    stage = trailEntry.optString("stage"),
                    message = trailEntry.optString("message")
                )
            },
            firstSeenAt = incident.optString("first_seen_at"),
            lastSeenAt = incident.optString("last_seen_at"),
            relativeSeen = incident.optString("relative_seen")
        )
    }

    /**
     * Null when the object is missing or has no class, summary, recommendation, plan or evidence;
     * severity and risk alone do not count.
     */
    private fun parseOptionalGuidance(obj: JSONObject?): AnalysisState? {
        if (obj == null) return null
        val guidance = parseGuidance(obj)
        return guidance.takeIf {
            it.primaryClass.isNotBlank() ||
                it.summary.isNotBlank() ||
                it.recommendation.isNotBlank() ||
                it.actionPlan.isNotEmpty() ||
                it.evidenceSummary.isNotEmpty()
        }
    }

    /**
     * Every summary field is a string and is blank when missing.
     */
    private fun parseSummary(json: JSONObject): ServerSummaryState =
        ServerSummaryState(
            contractVersion = json.optString("contract_version"),
            nodeKey = json.optString("node_key"),
            displayName = json.optString("display_name"),
            groupKey = json.optString("group_key"),
            roleKey = json.optString("role_key"),
            healthCode = json.optString("health_code"),
            transportCode = json.optString("transport_code")
        )

    /**
     * Entries are built as they come, and this function drops none of them.
     */
    private fun parseTimelineEntry(json: JSONObject): TimelineEntryState =
        TimelineEntryState(
            kind = json.optString("kind"),
            incidentId = json.optString("incident_id"),
            title = json.optString("title"),
            message = json.optString("message"),
            severity = json.optString("severity"),
            problemClass = json.optString("problem_class"),
            occurredAt = json.optString("occurred_at"),
            relativeTime = json.optString("relative_time")
        )

    /** Non-blank strings of a JSONArray, preserving order; null → empty list. */
    private fun JSONArray?.nonBlankStrings(): List<String> = (this ?: JSONArray()).let { array ->
        (0 until array.length()).map { idx -> array.optString(idx) }.filter { it.isNotBlank() }
    }

    /** Maps a JSONArray to a list, skipping entries the transform returns null for;
     *  a null array yields an empty list. */
    private fun <T> JSONArray?.orEmpty(transform: (JSONObject) -> T?): List<T> {
        // A null receiver is replaced with an empty array, so callers can pass optJSONArray
        // results straight in.
        val array = this ?: JSONArray()
        // Elements that are not objects are replaced with an empty object rather than skipped, so
        // the transform still runs and yields an all-blank row. The callers' blank-field filters
        // are what remove such rows; mapNotNull drops only null results.
        return (0 until array.length()).mapNotNull { idx -> transform(array.optJSONObject(idx) ?: JSONObject()) }
    }
}
