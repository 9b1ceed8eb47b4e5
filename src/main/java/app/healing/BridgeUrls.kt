/*
 * Normalizes, classifies and orders bridge URLs. Raw input is normalized and split into
 * candidates, the host that answered last is moved to the front, and the first entry becomes the
 * base for node requests. sanitizeBridgeUrl and the two route checks decide whether a stored
 * remote or local route may be kept.
 */
package app.healing

import java.net.URI

/**
 * Bridge URL rules. A base URL is scheme://host[:port][/path] with no trailing slash; a bare host
 * gets https. Several URLs are kept as one comma-separated list.
 */
fun normalizeBaseUrl(raw: String): String {
    val trimmed = raw.trim().trimEnd('/')
    if (trimmed.isBlank()) return ""
    return if (trimmed.contains("://")) trimmed else "https://$trimmed"
}

/** Loopback, private-network and .local hosts: routes that only work near the bridge. */
fun isLocalUrl(url: String): Boolean {
    // An unparsable URL or one with no host counts as not local. IPv6 brackets are stripped, so
    // "[::1]" compares as "::1".
    val host = runCatching { URI(normalizeBaseUrl(url)).host }.getOrNull()?.lowercase()?.trim('[', ']') ?: return false
    val octets = host.split('.').mapNotNull { it.toIntOrNull() }
    return host == "localhost" || host == "::1" || host.endsWith(".local") ||
        (octets.size == 4 && (octets[0] == 127 || octets[0] == 10 ||
            (octets[0] == 192 && octets[1] == 168) || (octets[0] == 172 && octets[1] in 16..31)))
}

/** Splits a list of URLs on commas, semicolons or white space; normalized, blanks and repeats dropped. */
fun splitUrls(raw: String, fallbackToDefaults: Boolean): List<String> {
    val urls = raw.split(',', ';', ' ', '\n', '\t').map { normalizeBaseUrl(it) }.filter { it.isNotBlank() }.distinct()
    // When nothing usable is left and fallbacks are allowed, the list holds whatever
    // HealingBridge.resolveBaseUrl gives for empty input.
    return if (urls.isEmpty() && fallbackToDefaults) listOf(HealingBridge.resolveBaseUrl("", "")) else urls
}

/**
 * The hosts to try in order: the host that answered last (when it is still one of the candidates),
 * then the given list, else the configured one.
 */
fun fallbackChain(configured: String, lastGood: String, baseUrlCsv: String?, propagateAuth: Boolean): List<String> {
    val candidates = splitUrls(baseUrlCsv ?: configured, fallbackToDefaults = true)
    // Example: candidates [a, b] with lastGood b yield [b, a]. A lastGood outside the list is
    // ignored.
    val preferred = normalizeBaseUrl(lastGood).takeIf { it in candidates }
    return listOfNotNull(preferred) + candidates.filter { it != preferred }
}

/** An http(s) URL with a host, normalized; null for anything else. */
fun sanitizeBridgeUrl(raw: String): String? {
    val url = normalizeBaseUrl(raw)
    val uri = runCatching { URI(url) }.getOrNull() ?: return null
    if (uri.scheme?.lowercase() !in setOf("https", "http") || uri.host.isNullOrBlank()) return null
    return url
}

/** A stored remote route that can no longer be used: not a valid URL, or a local one. */
fun isObsoleteRemoteUrl(url: String): Boolean = sanitizeBridgeUrl(url)?.let(::isLocalUrl) ?: true

/** A stored local route that is not a valid local URL. */
fun isUnusableLocalUrl(url: String): Boolean = sanitizeBridgeUrl(url)?.let { !isLocalUrl(it) } ?: true

/**
 * The one bridge base a node's POST goes to: among [nodeAddress] (a CSV, when given) or else the
 * configured [baseUrlCsv], the route that last answered, otherwise the first.
 */
fun resolveNodeUrl(baseUrlCsv: String, nodeAddress: String?): String =
    fallbackChain(baseUrlCsv, HealingBridge.lastGoodBaseUrl, nodeAddress?.takeIf { it.isNotBlank() }, false).first()

/** [resolveNodeUrl] under the name SubmitDomainCredentialsCoroutine uses. */
fun buildUrl(baseUrlCsv: String, serverUrl: String?): String = resolveNodeUrl(baseUrlCsv, serverUrl)
