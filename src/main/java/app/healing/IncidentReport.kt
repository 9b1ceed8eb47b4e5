/*
 * Derives display strings and UI state objects from server snapshots, incidents and timeline
 * entries: one-line entry descriptions, status labels, per-service troubleshooting summaries,
 * certificate backup coverage, and placeholder log, resource and top snapshots marked WARM.
 * Services are grouped by two keyword classifiers: serviceFromProcess maps action ids and
 * serviceFromIncident maps incident text. Their ids must match the catalog in
 * buildServiceSummaries, or the matching actions and incidents never reach a summary.
 * actionPriority then orders each service's actions. Incidents are also sorted into certificate,
 * network, service, storage and resource categories by substring and regex tests over their text
 * fields. The classifiers lowercase with Locale.ROOT; the other functions use the default locale.
 */
package app.healing

import java.util.Locale

/**
 * Compared after trimming and lowercasing in normalizeText, so "N/A " or "NULL" also count as no
 * value; entries must stay lowercase to ever match.
 */
private val stopWords = setOf("нет данных", "нет", "—", "-", "n/a", "unknown", "none", "null")

/**
 * Builds one line from up to five parts joined by " • ", in a fixed order: title, incident, state
 * after the action, time, message. Parts that resolve to null are dropped. The title and message
 * always appear, because blanks are replaced with defaults.
 */
fun describeEntry(entry: TimelineEntryState, incidents: List<IncidentState>): String {
    val title = entry.title.ifBlank { "action" }
    val time = entryLabel(entry)
    val message = entry.message.ifBlank { "Результат действия без дополнительного сообщения." }
    // A blank incidentId skips the lookup, so an entry never attaches to an incident whose own id
    // is blank. An id with no match also gives null.
    val incident = if (entry.incidentId.isBlank()) {
        null
    } else {
        incidents.firstOrNull { it.incidentId == entry.incidentId }
    }
    // Example: problemClass "disk_full" and serviceVersion "2.4" give "disk_full v2.4". With both
    // blank, the joined text is empty and is turned into null, so no "Инцидент:" part appears.
    val incidentSummary = incident?.let { current ->
        listOfNotNull(
            current.problemClass.takeIf { it.isNotBlank() },
            current.serviceVersion.takeIf { it.isNotBlank() }?.let { "v$it" }
        ).joinToString(" ").ifBlank { null }
    }
    // Only a non-blank remediationState is passed to ActionCatalog.localizeState; otherwise the
    // "После:" part is omitted.
    val stateSummary = incident?.remediationState
        ?.takeIf { it.isNotBlank() }
        ?.let(ActionCatalog::localizeState)
    // time.ifBlank drops an empty label rather than leaving an empty segment between two
    // separators.
    return listOf(
        title,
        incidentSummary?.let { "Инцидент: $it" },
        stateSummary?.let { "После: $it" },
        time.ifBlank { null },
        message
    ).filterNotNull().joinToString(" • ")
}

/**
 * Picks one status text in order of precedence: remediation state, then action status, then plain
 * status. The action status comes from lastActionStatus, falling back to lastAction.status when
 * that is blank.
 */
fun statusText(incident: IncidentState): String {
    val actionStatus = incident.lastActionStatus.ifBlank { incident.lastAction.status }
        .trim()
    // Lowercased before localization, so the lookup sees the same key however the backend
    // capitalised it.
    val remediationState = incident.remediationState.trim().lowercase(Locale.getDefault())
    val status = incident.status.trim()
    return when {
        remediationState.isNotBlank() -> ActionCatalog.localizeState(remediationState)
        // Example: actionStatus "Успешно" with status "Открыт" gives "Успешно / Открыт". This
        // branch is reached only when remediationState is blank.
        actionStatus.isNotBlank() -> "$actionStatus / $status"
        else -> status.ifBlank { "статус неясен" }
    }
}

/**
 * Prefers lastSeenAt and falls back to firstSeenAt before formatting. When both the relative text
 * and the timestamp are present, they are shown as "relative • timestamp".
 */
fun incidentLabel(incident: IncidentState): String {
    val timestamp = formatTimestamp((incident.lastSeenAt.ifBlank { incident.firstSeenAt }))
    val relativeTime = incident.relativeSeen.trim()
    return when {
        // If neither is present, the else branch returns the formatted timestamp, whatever
        // formatTimestamp gives for blank input.
        timestamp.isNotBlank() && relativeTime.isNotBlank() -> "$relativeTime • $timestamp"
        relativeTime.isNotBlank() -> relativeTime
        else -> timestamp
    }
}

/**
 * Produces one ServiceFlowUi per catalog service that has evidence on this server. The output is
 * ordered by action count, highest first. The sort is stable, so services with equal counts keep
 * catalog order.
 */
fun buildServiceSummaries(server: ServerState): List<ServiceFlowUi> {
    // Each triple is a display title, a service id and a badge. The id must equal what
    // serviceFromProcess and serviceFromIncident return, and it is also the key into
    // profile.serviceVersions.
    val catalog = listOf(
        Triple("Agent", "healing-agent", "AGENT"),
        Triple("Mail", "mail", "MAIL"),
        Triple("Oracle", "oracle", "ORCL"),
        Triple("MySQL", "mysql", "MYSQL"),
        Triple("MariaDB", "mariadb", "MDB"),
        Triple("Java", "java", "JAVA"),
        Triple("BIND9", "bind9", "DNS"),
        Triple("PostgreSQL", "postgresql", "PG"),
        Triple("Nginx", "nginx", "NGINX"),
        Triple("Apache", "apache", "HTTPD"),
        Triple("HAProxy", "haproxy", "HAPX"),
        Triple("PHP", "php", "PHP"),
        Triple("Kubelet", "kubelet", "K8S")
    )
    // For each catalog service, the admin actions whose id classifies to it are collected and
    // sorted by actionPriority, highest first. The first of them becomes the primary action.
    return catalog.mapNotNull { (title, serviceId, badge) ->
        val actions = server.adminActions
            .filter { serviceFromProcess(it.id) == serviceId }
            .sortedByDescending { actionPriority(serviceId, it.id) }
        val incidents = server.incidents.filter { serviceFromIncident(it) == serviceId }
        val profile = server.profile
        // The intent text shared by a group of services is taken from the matching profile field;
        // the healing-agent and bind9 get an empty intent.
        val intent = when (serviceId) {
            "postgresql", "mysql", "mariadb", "oracle", "java" -> profile.databaseIntent
            "nginx", "apache", "haproxy", "php" -> profile.webIntent
            "mail" -> profile.mailIntent
            "kubelet" -> profile.kubernetesIntent
            else -> ""
        }
        // A missing version becomes an empty string, which every later blank check treats as
        // unknown.
        val version = profile.serviceVersions[serviceId].orEmpty()
        // A known version alone does not surface BIND9; it needs incidents.
        val explicitHit = when (serviceId) {
            "healing-agent" -> true
            "kubelet" -> profile.kubernetesHealth.isNotBlank() || profile.role.contains("k8s", ignoreCase = true)
            "bind9" -> false
            else -> version.isNotBlank()
        }
        // A service is skipped only when it has no incidents, no explicit hit, and is not the
        // healing-agent with actions. The healing-agent's explicitHit is always true, so it is
        // never skipped.
        if (incidents.isEmpty() && !explicitHit && !(serviceId == "healing-agent" && actions.isNotEmpty())) {
            null
        } else {
            // An incident whose status is "Открыт" in any case is preferred; otherwise the first
            // matching incident is used.
            val incident = incidents.firstOrNull { it.status.equals("Открыт", ignoreCase = true) }
                ?: incidents.firstOrNull()
            // Example: "14.2.1" gives "14.2". "17" has only one part, so the whole version "17" is
            // kept. An empty version stays empty.
            val versionFamily = version
                .split('.')
                .takeIf { it.size >= 2 }
                ?.let { "${it[0]}.${it[1]}" }
                ?: version
            val currentVersion = if (version.isBlank()) title else "$title $version"
            // A present incident wins, using its summary or "problemClass • status" when the
            // summary is blank. Without an incident, an intent containing "optional" takes
            // precedence over the health and version texts.
            val status = incident?.summary
                ?.ifBlank { "${incident.problemClass} • ${incident.status}" }
                ?: if (intent.contains("optional")) {
                    "$title отмечен как optional и не должен шуметь без явного сигнала."
                } else {
                    when {
                        // The kubelet uses the raw kubernetesHealth text as its summary when it is
                        // set.
                        serviceId == "kubelet" && profile.kubernetesHealth.isNotBlank() -> profile.kubernetesHealth
                        version.isNotBlank() -> "$title $version доступен как отдельный troubleshooting flow."
                        else -> "$title доступен как отдельный troubleshooting flow."
                    }
                }
            // The first action after the descending sort holds the highest priority, which is why
            // its id and title become the primary action.
            val latestAction = actions.firstOrNull()
            // A non-blank incident recommendation overrides the per-service default advice.
            // Several defaults embed the two-part versionFamily when it is known. Services without
            // a branch get an empty string.
            val nextMove = incident?.recommendation?.takeIf { it.isNotBlank() } ?: when (serviceId) {
                "healing-agent" -> "Сначала открыть agent logs, потом уже запускать repair."
                "postgresql" -> "Сначала сверить PostgreSQL logs и только потом делать reload/check."
                "nginx" -> "Сначала сверить nginx logs и конфиг перед restart/reload."
                "apache" -> if (versionFamily.isBlank()) {
                    "Сначала сверить Apache logs и config test перед reload."
                } else {
                    "Сначала сверить Apache $versionFamily logs и config test перед reload."
                }
                "haproxy" -> if (versionFamily.isBlank()) {
                    "Сначала сверить HAProxy logs и config check перед reload."
                } else {
                    "Сначала сверить HAProxy $versionFamily logs и config check перед reload."
                }
                "php" -> if (versionFamily.isBlank()) {
                    "Сначала сверить PHP-FPM logs и сокет/порт перед reload."
                } else {
                    "Сначала сверить PHP-FPM $versionFamily logs и сокет/порт перед reload."
                }
                "bind9" -> if (versionFamily.isBlank()) {
                    "Сначала сверить named logs и config check перед reload."
                } else {
                    "Сначала сверить BIND9 $versionFamily logs и config check перед reload."
                }
                "mysql" -> if (versionFamily.isBlank()) {
                    "Сначала сверить MySQL logs и порт 3306 перед reload/restart."
                } else {
                    "Сначала сверить MySQL $versionFamily logs и порт 3306 перед reload/restart."
                }
                "mariadb" -> if (versionFamily.isBlank()) {
                    "Сначала сверить MariaDB logs и порт 3306 перед reload/restart."
                } else {
                    "Сначала сверить MariaDB $versionFamily logs и порт 3306 перед reload/restart."
                }
                "oracle" -> "Сначала сверить listener и database logs, потом уже идти в Oracle-specific действия."
                "mail" -> "Сначала сверить mail logs и очередь, потом уже запускать repair."
                "java" -> versionFamily.takeIf { it.isNotBlank() }?.let {
                    "Сначала сверить Java $it service logs и listeners, затем уже трогать runtime."
                } ?: "Сначала сверить java service logs и listeners, затем уже трогать runtime."
                "kubelet" -> "Сначала сверить kubelet logs и container runtime state."
                else -> ""
            }
            // Only the first three action titles are kept, while actionCount reports the full
            // number. The titles are wrapped in an ArrayList for the UI model.
            ServiceFlowUi(
                title = currentVersion,
                focus = serviceId,
                badge = badge,
                intent = intent,
                version = version,
                majorVersion = versionFamily,
                summary = status,
                next = nextMove,
                actionCount = actions.size,
                actionTitles = ArrayList(actions.take(3).map { it.title }),
                primaryActionId = latestAction?.id,
                primaryActionTitle = latestAction?.title
            )
        }
    }.sortedByDescending(ServiceFlowUi::actionCount)
}

/**
 * Reports whether critical files have local backups, optionally limited to the requested paths.
 * Blank and padded paths are trimmed away first. An empty request list switches to the
 * profile-wide counters.
 */
fun buildCertCoverage(server: ServerState, paths: List<String>): CertificateBackupCoverage {
    val normalized = paths.map(String::trim).filter(String::isNotBlank)
    val candidates = server.profile.criticalBackups
    // With requested paths, only candidates matching one of them are considered. Without them,
    // only candidates that already have a backup path are considered.
    val coverageList = if (normalized.isNotEmpty()) {
        candidates.filter { candidate -> normalized.any { path -> pathMatches(candidate, path) } }
    } else {
        candidates.filter { candidate -> candidate.latestBackupPath.isNotBlank() }
    }
    val coveredList = coverageList.filter { it.latestBackupPath.isNotBlank() }
    // Requested paths not matched by any covered candidate. When the request list is empty, this
    // list is always empty.
    val missingList = normalized.filterNot { path -> coveredList.any { pathMatches(it, path) } }
    // Example: paths [a, b], where a has a backup and b has none. Then covered is [a] and missing
    // is [b], giving PARTIAL. If a also lacked a backup, covered would be empty and the result
    // would be MISSING.
    val state = when {
        // The profile-wide check is available before protected: any available backup gives KNOWN,
        // even if some files are unprotected.
        normalized.isEmpty() -> when {
            server.profile.criticalBackupAvailableCount > 0 -> "KNOWN"
            server.profile.criticalBackupProtectedCount > 0 -> "PARTIAL"
            else -> "UNKNOWN"
        }
        missingList.isEmpty() -> "KNOWN"
        coveredList.isNotEmpty() -> "PARTIAL"
        else -> "MISSING"
    }
    // Follows the same branch order as state, so the label and the summary text always describe
    // the same case.
    val summary = when {
        normalized.isNotEmpty() && missingList.isEmpty() ->
            "Есть локальная копия для всех критичных cert paths; агент может восстановить missing-файлы автоматически."
        normalized.isNotEmpty() && coveredList.isNotEmpty() ->
            "Локальная копия есть только для части cert paths; автоматическое восстановление покроет только найденные копии."
        normalized.isNotEmpty() ->
            "Для missing cert path локальной копии пока не найдено; это исключение, а не нормальный операторский путь."
        server.profile.criticalBackupAvailableCount > 0 ->
            "На ноде есть локальные backup-копии критичных файлов; missing-файлы из этого набора восстанавливаются агентом."
        server.profile.criticalBackupProtectedCount > 0 ->
            "Критичные файлы отслеживаются, но не все path уже защищены копией."
        else ->
            "Готовность restore source ещё не подтверждена bridge snapshot."
    }
    // Inside buildList, isEmpty refers to the notes collected so far. The count line is therefore
    // added only when no covered path, drift note or missing list was written.
    val notes = buildList {
        // At most three "path -> backup" lines are shown, however many candidates are covered.
        coveredList.take(3).forEach { add("${it.path} -> ${it.latestBackupPath}") }
        // Drift is checked over all considered candidates, including those without a backup.
        if (coverageList.any { it.driftState == "changed" }) {
            add("Drift не восстанавливается автоматически: агент не должен откатывать осознанные изменения.")
        }
        if (missingList.isNotEmpty()) {
            add("Без локальной копии: ${missingList.joinToString(", ")}")
        } else if (isEmpty()) {
            val missingCount = server.profile.criticalBackupMissingCount
            if (missingCount > 0) {
                // This line can only be reached without requested paths, because otherwise either
                // covered or missing entries would already be present.
                add("Отслеживается ${server.profile.criticalBackupProtectedCount}, без копии сейчас ${server.profile.criticalBackupMissingCount}.")
            }
        }
    }
    return CertificateBackupCoverage(
        label = state,
        summary = summary,
        lines = notes
    )
}

/**
 * Matches a candidate by exact string equality against either its path or its resolved path. Blank
 * fields are dropped first, so a candidate with both blank never matches.
 */
private fun pathMatches(candidate: CriticalBackupState, requested: String): Boolean {
    val values = listOf(candidate.path, candidate.resolvedPath)
        .filter(String::isNotBlank)
    if (values.isEmpty()) return false
    return values.any { it == requested }
}

/**
 * Kubernetes-reported TLS paths take precedence and are returned unchanged; the text search runs
 * only when that list is empty.
 */
fun extractCertPaths(incident: IncidentState): List<String> {
    if (incident.k8sMissingTlsPaths.isNotEmpty()) return incident.k8sMissingTlsPaths
    // Matches absolute paths ending in .crt, .key or .pem, such as "/etc/ssl/site.crt". Each
    // occurrence is returned, so a path mentioned twice appears twice.
    val regex = Regex("""/[A-Za-z0-9_./-]+\.(crt|key|pem)""")
    val text = "${incident.summary} ${incident.recommendation} ${incident.evidence.joinToString(" ")}"
    return regex.findAll(text).map { it.value }.toList()
}

/**
 * Builds a placeholder log snapshot shown until a live one arrives. The result has a single
 * section with one fixed line, and fetchedAtMs is 0.
 */
fun buildWarmLogs(server: ServerState, selectedServiceId: String?, preferredLogUnit: String?): LogSnapshotState {
    val serverName = server.name
    val health = server.health.orEmpty()
    // Section title precedence: the preferred log unit, then the selected service, then "journal".
    // Blank values count as absent.
    val unit = preferredLogUnit?.ifBlank { null } ?: selectedServiceId?.ifBlank { null } ?: "journal"
    // The unit field gets the selected service, or "healing-agent.service" when none is selected;
    // it does not use preferredLogUnit.
    val service = selectedServiceId?.ifBlank { null } ?: "healing-agent.service"
    return LogSnapshotState(
        serverName = serverName,
        health = health,
        sections = listOf(
            LogSectionState(
                title = unit,
                unit = service,
                summary = "warm fallback",
                lines = listOf(
                    "Показан тёплый log fallback. Живой journal snapshot ещё догружается."
                )
            )
        ),
        freshness = FreshnessState(
            mode = "WARM",
            label = "WARM • базовый журнал уже показан, live snapshot догружается",
            fetchedAtMs = 0L
        )
    )
}

/**
 * Fills a resource detail from profile totals only. Process lists and mounts are empty, and the
 * free, used and swap fields are empty strings until deep details load.
 */
fun buildServerDetail(server: ServerState?, serverName: String): ResourceDetailState {
    return ResourceDetailState(
        serverName = serverName,
        health = server?.health.orEmpty(),
        cpu = CpuDetailState(
            cores = server?.profile?.cpuCores ?: 0,
            loadAverage = server?.profile?.loadAverage.orEmpty(),
            topProcesses = emptyList()
        ),
        memory = MemoryDetailState(
            totalMemory = formatBytes((server?.profile?.memoryTotalKb ?: 0L) * 1024),
            totalSwap = "",
            availableMemory = "",
            cacheMemory = "",
            usedMemory = "",
            usedSwap = "",
            topProcesses = emptyList()
        ),
        disk = DiskDetailState(
            physicalTotal = formatBytes((server?.profile?.diskTotalKb ?: 0L) * 1024),
            mounts = emptyList()
        ),
        freshness = FreshnessState(
            mode = "WARM",
            label = "WARM • базовый snapshot уже показан, deep details догружаются",
            fetchedAtMs = 0L
        )
    )
}

/**
 * Top summary built from the stored load average alone, with an empty process list and a zero
 * fetch time.
 */
fun buildTopSummary(server: ServerState?, serverName: String): TopSnapshotState {
    return TopSnapshotState(
        serverName = serverName,
        health = server?.health.orEmpty(),
        loadAverage = server?.profile?.loadAverage.orEmpty(),
        processes = emptyList(),
        freshness = FreshnessState(
            mode = "WARM",
            label = "WARM • последний известный top summary, live snapshot догружается",
            fetchedAtMs = 0L
        )
    )
}

/**
 * The range 'А'..'я' spans both the upper and lower basic Cyrillic letters; ё and Ё sit outside it
 * and are checked separately.
 */
fun containsCyrillic(text: String): Boolean = text.any {
    it in 'а'..'я' || it in 'А'..'я' || it == 'ё' || it == 'Ё'
}

/**
 * Despite its name, returns a service id, not a sentence. It first uses the incident linked to the
 * first action entry in the timeline.
 */
fun lastActionSummary(server: ServerState, timeline: List<TimelineEntryState>): String? {
    val entry = findActionEntry(timeline)
    val incidentService = if (entry?.incidentId?.isNotBlank() == true) {
        server.incidents.firstOrNull { it.incidentId == entry.incidentId }?.let(::serviceFromIncident)
    } else {
        null
    }
    // An incident that is found but cannot be classified gives null here, so the lastIncident
    // fallback is tried instead.
    if (incidentService != null) return incidentService

    // Falls back to the first incident sharing lastIncident's problemClass. The return inside let
    // exits the function with that service id.
    server.lastIncident?.let { latest ->
        server.incidents.firstOrNull { existing -> existing.problemClass == latest.problemClass }?.let(::serviceFromIncident)?.let { return it }
    }
    return null
}

/**
 * Returns null when both the playbook id and the status are blank or stop words. Otherwise it
 * joins the localized action id and the readable status with " — ".
 */
fun describeLastAction(incident: IncidentState): String? {
    val action = incident.lastAction
    val actionId = normalizeText(action.playbookId)
    val actionStatus = normalizeText(incident.lastActionStatus.ifBlank { action.status })
    if (actionId == null && actionStatus == null) return null
    // Example: status "Ошибка" lowercases to "ошибка" and maps to "не удалось". Unknown statuses
    // go through ActionCatalog.localizeState.
    val human = actionStatus?.trim()?.lowercase(Locale.getDefault())?.let { status ->
        when (status) {
            "успешно" -> "выполнено"
            "ошибка" -> "не удалось"
            "эскалация" -> "передано оператору"
            else -> ActionCatalog.localizeState(status)
        }
    }
    return "Последнее действие: ${listOfNotNull(actionId?.let(ActionCatalog::localizeActionId), human).joinToString(" — ")}"
}

/**
 * Order matters: prefix checks run before substring checks, and "agent_" is tested last. For
 * example, "agent_nginx_check" classifies as nginx rather than healing-agent.
 */
private fun serviceFromProcess(processName: String): String? = when {
    processName.lowercase(Locale.ROOT).startsWith("mail_") -> "mail"
    processName.lowercase(Locale.ROOT).startsWith("oracle_") -> "oracle"
    processName.lowercase(Locale.ROOT).startsWith("mysql_") -> "mysql"
    processName.lowercase(Locale.ROOT).startsWith("mariadb_") -> "mariadb"
    processName.lowercase(Locale.ROOT).startsWith("java_") -> "java"
    processName.lowercase(Locale.ROOT).startsWith("bind9_") || processName.lowercase(Locale.ROOT).startsWith("named_") -> "bind9"
    processName.lowercase(Locale.ROOT).startsWith("postgres_") -> "postgresql"
    processName.lowercase(Locale.ROOT).contains("nginx") -> "nginx"
    processName.lowercase(Locale.ROOT).contains("apache") || processName.lowercase(Locale.ROOT).contains("httpd") -> "apache"
    processName.lowercase(Locale.ROOT).contains("haproxy") -> "haproxy"
    processName.lowercase(Locale.ROOT).startsWith("php_") || processName.lowercase(Locale.ROOT).contains("php-fpm") -> "php"
    processName.lowercase(Locale.ROOT).contains("kubelet") -> "kubelet"
    // "containerd" has no catalog entry in buildServiceSummaries, so actions classified here are
    // not listed under any service.
    processName.lowercase(Locale.ROOT).contains("containerd") -> "containerd"
    processName.lowercase(Locale.ROOT).startsWith("agent_") -> "healing-agent"
    else -> null
}

/**
 * Classifies an incident by keywords over five text fields joined with spaces. Because matching is
 * by substring, the first branch in order wins when several services are mentioned.
 */
fun serviceFromIncident(incident: IncidentState): String? {
    val combined = listOf(
        incident.rawProblemClass,
        incident.problemClass,
        incident.summary,
        incident.recommendation,
        incident.authBackend
    ).joinToString(" ").lowercase(Locale.ROOT)
    return when {
        combined.contains("oracle") || combined.contains("tnslsnr") || combined.contains("ora_pmon") -> "oracle"
        combined.contains("mysql") -> "mysql"
        combined.contains("mariadb") -> "mariadb"
        combined.contains("bind9") || combined.contains("named") || combined.contains("dns server") -> "bind9"
        combined.contains("java") || combined.contains("tomcat") || combined.contains("jenkins") || combined.contains("sonarqube") || combined.contains("nexus") -> "java"
        // The specific *_health_failure markers are checked before the broad mail keywords.
        // Without this, an apache, haproxy or php health failure whose text mentions smtp or mail
        // would be classified as mail.
        combined.contains("mail_health_failure") -> "mail"
        combined.contains("apache_health_failure") -> "apache"
        combined.contains("haproxy_health_failure") -> "haproxy"
        combined.contains("php_fpm_health_failure") -> "php"
        // The bare "mail" check sits above postgres, nginx and the rest, so text naming both mail
        // and nginx resolves to mail.
        combined.contains("postfix") || combined.contains("dovecot") || combined.contains("exim") || combined.contains("smtp") || combined.contains("imap") || combined.contains("mail") -> "mail"
        combined.contains("postgres") -> "postgresql"
        combined.contains("nginx") -> "nginx"
        combined.contains("apache") || combined.contains("httpd") -> "apache"
        combined.contains("haproxy") -> "haproxy"
        combined.contains("php-fpm") || combined.contains("php fpm") || combined.contains("php") -> "php"
        combined.contains("kubelet") -> "kubelet"
        combined.contains("containerd") -> "containerd"
        combined.contains("sssd") -> "sssd"
        combined.contains("winbind") -> "winbind"
        combined.contains("pbis") || combined.contains("lsass") -> "lsassd"
        // Generic directory words map to sssd only after the specific sssd, winbind and pbis/lsass
        // keywords have had their turn.
        combined.contains("domain") || combined.contains("realm") -> "sssd"
        incident.rawProblemClass.lowercase(Locale.ROOT).contains("service_down") -> null
        else -> null
    }
}

/**
 * Certificate issue if the failure reason is a known certificate code, or Kubernetes reported
 * missing TLS paths. Otherwise the text must contain both a certificate term and one of the web or
 * Kubernetes components.
 */
fun isCertificateIssue(incident: IncidentState): Boolean {
    val reason = incident.failureReason.lowercase(Locale.getDefault())
    if (reason in setOf("certificate_missing", "certificate_expired", "certificate_untrusted", "missing_client_ca")) {
        return true
    }
    if (incident.k8sMissingTlsPaths.isNotEmpty()) return true
    val text = "${incident.problemClass} ${incident.rawProblemClass} ${incident.summary} ${incident.recommendation} ${incident.evidence.joinToString(" ")} ${incident.serviceName}"
        .lowercase(Locale.getDefault())
    // Example: "x509 expired on nginx" matches both patterns. "x509 expired on postfix" fails the
    // second one and returns false.
    return Regex("certificate|x509|tls|trust path|client ca|сертификат|tls").containsMatchIn(text) &&
        Regex("kubelet|kubernetes|nginx|apache|httpd").containsMatchIn(text)
}

/**
 * Any of the keywords, matched as substrings anywhere in the text, counts as a network issue;
 * "https" text also matches "http".
 */
fun isNetworkIssue(incident: IncidentState): Boolean {
    val text = "${incident.problemClass} ${incident.rawProblemClass} ${incident.summary} ${incident.recommendation} ${incident.portAdvice.joinToString(" ")}"
        .lowercase(Locale.getDefault())
    return Regex("network|dns|port|listener|tcp|route|exposure|public|http|https|mail|smtp|imap|сеть|порт|dns").containsMatchIn(text)
}

/**
 * Includes serviceVersion in the searched text. The pattern contains generic words such as "agent"
 * and "restart", so many incidents match.
 */
fun isServiceIssue(incident: IncidentState): Boolean {
    val text = "${incident.problemClass} ${incident.rawProblemClass} ${incident.summary} ${incident.recommendation} ${incident.serviceVersion}"
        .lowercase(Locale.getDefault())
    return Regex("service|systemd|unit|nginx|apache|haproxy|php|postgres|mysql|maria|oracle|java|mail|bind|kubelet|containerd|agent|restart|reload|сервис|unit").containsMatchIn(text)
}

/**
 * Keyword test over the problem classes, summary, recommendation and evidence lines.
 */
fun isStorageIssue(incident: IncidentState): Boolean {
    val text = "${incident.problemClass} ${incident.rawProblemClass} ${incident.summary} ${incident.recommendation} ${incident.evidence.joinToString(" ")}"
        .lowercase(Locale.getDefault())
    return Regex("disk|storage|mount|inode|filesystem|space|volume|i/o|latency|hdd|ssd|диск|хранилищ|inode|mount").containsMatchIn(text)
}

/**
 * Returns the first entry whose kind is "action" in any case, so the list's existing order decides
 * which action is treated as the latest.
 */
fun findActionEntry(entries: List<TimelineEntryState>): TimelineEntryState? = entries.firstOrNull { entry ->
    entry.kind.equals("action", ignoreCase = true)
}

/**
 * The first matching category wins in the order CPU, RAM, HDD. RAM and HDD are detected from the
 * raw class, or from Russian stems in problemClass.
 */
fun resourceCategory(incident: IncidentState): String {
    val classText = incident.rawProblemClass.lowercase(Locale.getDefault())
    val problemText = incident.problemClass.lowercase(Locale.getDefault())
    return when {
        classText.contains("cpu") || problemText.contains("cpu") -> "CPU"
        classText.contains("oom") || classText.contains("memory") || problemText.contains("памят") -> "RAM"
        classText.contains("disk") || classText.contains("inode") || problemText.contains("диск") -> "HDD"
        else -> "RES"
    }
}

/**
 * Keeps only unresolved incidents. They are sorted by severity, highest first, then by lastSeenAt
 * (or firstSeenAt) compared as strings, descending.
 */
fun filterRelevant(incidents: List<IncidentState>): List<IncidentState> =
    incidents.filter { IncidentStatus.isUnresolved(it.status) }
        .sortedWith(compareBy<IncidentState> { -it.severity.severityRank() }.thenByDescending { it.lastSeenAt.ifBlank { it.firstSeenAt } })

/**
 * Ranks memory above CPU above disk; anything else ranks 0.
 */
fun resourceRank(incident: IncidentState): Int = when (resourceCategory(incident)) {
    "CPU" -> 2
    "RAM" -> 3
    "HDD" -> 1
    else -> 0
}

/**
 * Scores an action id for a service, where a higher score means it is listed first. Check actions
 * usually score 40 and reload or repair actions 30. The healing-agent is reversed, with repair at
 * 40 above check at 30.
 */
fun actionPriority(focus: String, actionId: String): Int {
    val normalized = actionId.lowercase(Locale.getDefault())
    return when (focus) {
        "mail" -> when (normalized) {
            "mail_check" -> 40
            "mail_repair" -> 30
            else -> 0
        }
        "oracle" -> when (normalized) {
            "oracle_check" -> 40
            else -> 0
        }
        "mysql" -> when (normalized) {
            "mysql_check" -> 40
            "mysql_reload" -> 30
            else -> 0
        }
        "mariadb" -> when (normalized) {
            "mariadb_check" -> 40
            "mariadb_reload" -> 30
            else -> 0
        }
        "java" -> when (normalized) {
            "java_check" -> 40
            else -> 0
        }
        "bind9" -> when (normalized) {
            "bind9_check" -> 40
            "bind9_reload" -> 30
            else -> 0
        }
        "postgresql" -> when (normalized) {
            "postgres_check" -> 40
            "postgres_reload" -> 30
            else -> 0
        }
        "nginx" -> when {
            // nginx and kubelet use substring tests instead of exact ids. For example,
            // "nginx_config_check" scores 40, "nginx_restart" 30 and "nginx_status" 20.
            normalized.contains("nginx") && normalized.contains("check") -> 40
            normalized.contains("nginx") && (normalized.contains("reload") || normalized.contains("restart")) -> 30
            normalized.contains("nginx") -> 20
            else -> 0
        }
        "apache" -> when (normalized) {
            "apache_check" -> 40
            "apache_reload" -> 30
            else -> 0
        }
        "haproxy" -> when (normalized) {
            "haproxy_check" -> 40
            "haproxy_reload" -> 30
            else -> 0
        }
        "php" -> when (normalized) {
            "php_check" -> 40
            "php_reload" -> 30
            else -> 0
        }
        "kubelet" -> when {
            normalized.contains("kubelet") && normalized.contains("check") -> 40
            normalized.contains("kubelet") && (normalized.contains("restart") || normalized.contains("repair") || normalized.contains("enable")) -> 35
            normalized.contains("containerd") && normalized.contains("restart") -> 25
            normalized.contains("kubelet") || normalized.contains("containerd") -> 20
            else -> 0
        }
        "healing-agent" -> when (normalized) {
            "agent_check" -> 30
            "agent_repair" -> 40
            else -> 0
        }
        else -> 0
    }
}

/**
 * Accepts Russian and English severity names in any case. Unknown or blank severities rank 0 and
 * sort last in filterRelevant.
 */
internal fun String.severityRank(): Int = when (lowercase(Locale.getDefault())) {
    "критическая", "critical" -> 4
    "высокая", "high" -> 3
    "средняя", "medium" -> 2
    "низкая", "low" -> 1
    else -> 0
}

/**
 * Trims the value and returns null for null, empty or stop-word input. Otherwise it returns the
 * trimmed text with its original case, so " N/A " becomes null and " Ok " becomes "Ok".
 */
private fun normalizeText(value: String?): String? {
    val normalized = value.orEmpty().trim()
    if (normalized.isEmpty()) return null
    val lower = normalized.lowercase(Locale.getDefault())
    return if (lower in stopWords) null else normalized
}

/** [normalizeText] called on the text itself, as ServerHeaderContent writes it. */
@JvmName("normalizeTextOf")
internal fun String?.normalizeText(): String? = normalizeText(this)

/** [containsCyrillic] called on the text itself, as ServerHeaderContent writes it. */
@JvmName("containsCyrillicOf")
internal fun String.containsCyrillic(): Boolean = containsCyrillic(this)
