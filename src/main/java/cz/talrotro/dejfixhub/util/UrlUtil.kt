/*
 * normalizeUrl adds a default scheme and accepts only http or https URLs that have a host. domain
 * and hostOrUrl read the host with a lenient parse and never throw; instead they return null or
 * the input.
 */
package cz.talrotro.dejfixhub.util

import java.net.URI

/**
 * Normalizace odkazů a čtení jejich domény.
 */
object UrlUtil {
    private val SCHEME = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://")

    /** Trimmed, with "https://" in front when no scheme is given; only http(s) with a host passes. */
    fun normalizeUrl(input: String): String? {
        val trimmed = input.trim()
        if (trimmed.isEmpty()) return null
        val url = if (SCHEME.containsMatchIn(trimmed)) trimmed else "https://$trimmed"
        val uri = try { URI(url) } catch (_: Exception) { return null }
        val scheme = uri.scheme?.lowercase()
        if ((scheme != "http" && scheme != "https") || uri.host.isNullOrBlank()) return null
        return url
    }

    /** The host in lower case without "www.", the form the autofill service looks up. */
    fun domain(url: String): String? =
        host(url)?.lowercase()?.removePrefix("www.")?.takeIf { it.isNotBlank() }

    fun hostOrUrl(url: String): String = host(url) ?: url

    /**
     * Input that cannot be parsed gives null instead of an exception.
     */
    private fun host(url: String): String? =
        try { URI(url).host?.takeIf { it.isNotBlank() } } catch (_: Exception) { null }
}
