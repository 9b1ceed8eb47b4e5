/*
 * Finds the most recent admin job for a node whose action is one of a fixed set of certificate
 * checks, but only when the incident is a certificate issue. It then publishes that job, or null,
 * as Compose produced state.
 */
package app.healing

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

class CertActionFinder(
    val incident: IncidentState,
    val node: ServerState,
) {
    suspend operator fun invoke(result: ProduceStateScope<AdminJobItem?>) {
        val match =
            if (!isCertificateIssue(incident)) {
                null
            } else {
                // The job history is fetched on the IO dispatcher, so the caller's context does
                // not wait on the request.
                val history = withContext(Dispatchers.IO) {
                    fetchAdminJobs(node.name, limit = 12)
                }
                // Takes the first of up to 12 fetched jobs whose lowercased action id is in the
                // list below. A null history, a history with no jobs of that type, or no matching
                // id all give null.
                history?.jobs?.filterIsInstance<AdminJobItem>()?.firstOrNull {
                    when (it.actionId.lowercase(Locale.getDefault())) {
                        "k8s_cert_source_check",
                        "cert_restore_local_backup",
                        "certbot_lineage_check",
                        "certbot_lineage_renew",
                        "acmesh_deploy_check" -> true
                        else -> false
                    }
                }
            }
        result.value = match
    }
}
