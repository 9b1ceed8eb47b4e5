/*
 * Renders one row of the auto-healing category list for the given index. It maps the category to a
 * plan tier, a display title and a subtitle, and locks the row when that tier is not among
 * includedTiers. The toggle callback writes into the shared labels map, which this row reads back
 * to decide whether the category is in auto mode.
 */
package app.healing

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ResourceSectionLambda(
    private val sections: List<String>,
    private val labels: MutableState<Map<String, String>>,

    private val includedTiers: Set<String>,

) : ComposableRow {
    @Composable
    override fun invoke(context: LazyItemScope, index: Int) {
        val cat = sections[index]
        // A category with no entry in the map counts as "auto", so rows start in auto mode until
        // something else is stored.
        val s = labels.value[cat] ?: "auto"
        // For example, "domain" maps to tier "sso", and an unknown category falls back to
        // "auto_healing".
        val tier = when (cat) {
            "kubernetes" -> "kubernetes"
            "domain" -> "sso"
            else -> "auto_healing"
        }
        // For example, with includedTiers = {"auto_healing"}, "kubernetes" is excluded and gets
        // lock reason "Business".
        val included = tier in includedTiers
        val label0 = when (cat) {
            "resources" -> "Ресурсы"
            "services" -> "Сервисы"
            "storage" -> "Хранилище"
            "dns_network" -> "DNS и сеть"
            "packages" -> "Пакеты"
            "web" -> "Web"
            "kubernetes" -> "Kubernetes"
            "domain" -> "Домен"
            else -> cat
        }
        // Unknown categories keep their raw key as the title and get an empty subtitle.
        val sub0 = when (cat) {
            "resources" -> "Память, диск, CPU — кэши, ротация логов, рестарты"
            "services" -> "systemctl restart на failed-юнитах из мониторинга"
            "storage" -> "LVM/MD/multipath — recovery без потери данных"
            "dns_network" -> "Чинит resolv.conf, маршруты, networkd/NM"
            "packages" -> "apt/dnf фиксы, исправит сломанный package manager"
            "web" -> "nginx / apache — reload, проверка конфигов"
            "kubernetes" -> "kubelet / containerd — рестарт, восстановление сертификатов"
            "domain" -> "sssd / Active Directory / FreeIPA — recovery"
            else -> ""
        }
        val auto = s == "auto"
        val lockReason = if (!included) when (tier) {
            "sso" -> "Pro"
            "kubernetes" -> "Business"
            else -> "Starter"
        } else null
        // The keys make a new updater whenever the category at this index or its inclusion
        // changes; otherwise a stale cat would stay captured.
        val onToggleAuto = remember(included, labels, cat) {
            ModePreferenceUpdater(included, labels, cat)
        }
        ResourceSection(index, cat, label0, sub0, auto, included, lockReason, onToggleAuto)
    }
}
