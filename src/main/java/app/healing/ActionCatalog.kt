/*
 * Maps raw action ids and state words from the bridge to Russian display text, and formats capped
 * counts for reports. Ids and states with no entry pass through mostly unchanged, so a new value
 * still shows up as readable text.
 */
package app.healing

import java.util.Locale

internal object ActionCatalog {

    /**
     * Keys are exact action ids. Lookup is case-sensitive, and any id missing here goes to the
     * fallback in localizeActionId.
     */
    val actionLabels: Map<String, String> = mapOf(
        "agent_check" to "Проверить агент",
        "agent_repair" to "Восстановить агент",
        "network_check" to "Диагностика сети",
        "updates_full_preview" to "Все обновления",
        "updates_security_preview" to "Обновления безопасности",
        "updates_full_apply" to "Установить обновления",
        "updates_security_apply" to "Установить обновления безопасности",
        "nginx_check" to "Проверить Nginx",
        "apache_check" to "Проверить Apache",
        "haproxy_check" to "Проверить HAProxy",
        "php_check" to "Проверить PHP-FPM",
        "postgres_check" to "Проверить PostgreSQL",
        "postgres_reload" to "Перечитать конфигурацию PostgreSQL",
        "mysql_check" to "Проверить MySQL",
        "mariadb_check" to "Проверить MariaDB",
        "disk_check" to "Состояние дисков",
        "cert_check" to "Сертификаты",
        "services_check" to "Сервисы",
        "cron_check" to "Cron-задачи",
        "reboot_now" to "Перезагрузка",
    )

    /**
     * A fixed list of suggestion texts in the order they are declared.
     */
    val suggestions: List<String> = listOf(
        "можно продолжать обычное администрирование",
        "следить за состоянием сервисов",
        "запускать анализ диска и сети",
        "проверить журнал агента и подтверждение сценария",
        "посмотреть журнал агента и признаки инцидента на ноде",
    )

    /**
     * Several synonyms collapse into one label each, for example "running" and "started" both
     * become "выполняется". Matching is exact and case-sensitive. Any other value is returned
     * unchanged.
     */
    fun localizeState(state: String): String = when (state) {
        "started", "in progress", "running" -> "выполняется"
        "completed", "ok", "done", "succeeded" -> "выполнено"
        "failed", "error" -> "не удалось"
        "queued", "planned", "scheduled" -> "запланировано"
        "rolled back", "rolled_back" -> "откатано"
        "skipped" -> "пропущено"
        else -> state
    }

    // Unknown ids fall back to the id itself with spaces and a title-cased first letter.
    fun localizeActionId(actionId: String): String =
        actionLabels[actionId] ?: actionId.replace('_', ' ').replaceFirstChar { it.titlecase(Locale.getDefault()) }

    /**
     * With verdict.capped true and totalCount 50, a count of 50 gives "50+" while 12 gives "12".
     * With capped false, no plus sign is ever added.
     */
    fun formatCount(verdict: ReportVerdict, count: Int): String =
        if (verdict.capped && count >= verdict.totalCount) "$count+" else count.toString()

    /**
     * "disk_check is rolled back." captures "disk_check" and "rolled back". The lazy second group
     * keeps the optional trailing period out. Only lowercase letters, digits, underscores and
     * spaces are accepted.
     */
    val statusSentencePattern = Regex("^([a-z0-9_]+) is ([a-z_ ]+?)\\.?\$")
}
