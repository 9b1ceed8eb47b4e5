package app.healing

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

class CertActionFinder(
    val serverRepo: AppServerSnapshot,
    val node: ServerNode,
) {
    /**
     * Writes the first certificate-related job from this node's recent history, or null when there
     * is no certificate issue, no history, or no match.
     */
    suspend operator fun invoke(result: ProduceStateScope<AdminActionJob?>) {
        val match =
            if (!isCertificateIssue(serverRepo)) {
                null
            } else {
                val server = node.id
                val history = withContext(Dispatchers.IO) {
                    // Only the 12 jobs returned here are searched, so an older matching job is not
                    // found.
                    readAdminJobHistory(limit = 12, filterFrom = null, filterTo = server)
                }
                history?.jobs?.firstOrNull {
                    // Action names are lowercased first, so the match ignores case.
                    when (it.actionName.lowercase(Locale.getDefault())) {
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
