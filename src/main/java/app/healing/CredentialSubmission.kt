/*
 * Holds one set of login details: server, auth backend, domain, username and password.
 */
package app.healing

data class CredentialSubmission(
    val serverName: String,
    val authBackend: String,
    val domainName: String,
    val username: String,
    val password: String
)
