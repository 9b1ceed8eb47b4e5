package app.healing

import android.content.ClipboardManager
import android.content.Context

class InventoryExportScreen(
    val nodes: c0.q_2<Any?>,
    val selectedNodes: List<Any?>,
    val groupMap: Map<String?, String?>,
    val groupFilter: c0.q_2<String>,
    val nodeList: List<Any?>,
    val columnCount: Int,
    val rowCount: Int,
    val scope: N2.B_2,
    val clipboard: ClipboardManager,
    val exportConfig: d.g_2,
    val context: Context,
    val showCpu: S.c0_2<Boolean>,
    val showRam: S.c0_2<Boolean>,
    val showHdd: S.c0_2<Boolean>,
    val showOs: S.c0_2<Boolean>,
    val showKernel: S.c0_2<Boolean>,
    val showHeader: S.c0_2<Boolean>,
    val textScale: S.c0_2<Float>,
    val title: S.c0_2<String?>,
    val exportedText: S.c0_2<String?>,
    val exportStatus: S.c0_2<String?>,
) : (Any?, Any?) -> Any? {
    override fun invoke(rawComposer: Any?, rawChanged: Any?): Any? {
        var composer = rawComposer as S.p_2
        // The body re-runs unless the low two bits of rawChanged equal 2 and composer.B() returns
        // true; otherwise composer.P() in the else branch is the only call.
        if (((rawChanged as Number).toInt() and 3) != 2 || !composer.B()) {
            // Column with 12 spacing: measure policy, locals and modifier of the layout node
            var spacing = D.g_2(12)
            var modifier = e0.l_2.a
            var measurePolicy = D.t.a(spacing, e0.b_2.p, composer, 6)
            var compositeKeyHash = composer.P
            var localMap = composer.m()
            var materializedModifier = e0.a_2.d(composer, modifier)
            var nodeFactory = z0.j_2.b
            composer.Y()
            // The node is built from nodeFactory only on the composer.O branch; either branch must
            // follow composer.Y() directly.
            if (composer.O) {
                composer.l(nodeFactory)
            } else {
                composer.h0()
            }
            S.d_2.X(z0.j_2.f, composer, measurePolicy)
            S.d_2.X(z0.j_2.e, composer, localMap)
            var setCompositeKeyHash = z0.j_2.g
            // The key hash is written again on the composer.O branch or when the stored value
            // differs from composer.P.
            if (composer.O || composer.K() != compositeKeyHash) {
                kotlin.jvm.internal.j_2.l(compositeKeyHash, composer, compositeKeyHash, setCompositeKeyHash)
            }
            S.d_2.X(z0.j_2.d, composer, materializedModifier)
            P.J0_2.b(
                "Имя и IP включены по умолчанию. Остальные поля — ниже.",
                null,
                StatusTheme.mutedText,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                (composer.k(P.P0_2.a) as P.O0_2).l,
                composer,
                390,
                0,
                65530,
            )
            var cpuOn = showCpu.value
            var ramOn = showRam.value
            var hddOn = showHdd.value
            var osOn = showOs.value
            var kernelOn = showKernel.value
            var selectedFields = fillSummary(cpuOn, ramOn, hddOn, osOn, kernelOn)
            // Each composer.U(key) is closed by a later composer.p(false); keep these pairs
            // balanced when adding or removing branches.
            composer.U(1248788484)
            var toggleField = composer.K()
            // The lambda is created on the first pass, when K() returns S.l_2.a, stored with e0
            // and reused on every later pass.
            if (toggleField == S.l_2.a) {
                toggleField = ContentLambda2(showCpu, showRam, showHdd, showOs, showKernel)
                composer.e0(toggleField)
            }
            var onToggleField = toggleField as (String) -> Unit
            var nodeAction = A0.Y_2.g(composer, false, 1248807590)
            if (nodeAction == S.l_2.a) {
                nodeAction =
                    ActionLambda(
                        3,
                        nodes,
                    )
                composer.e0(nodeAction)
            }
            composer.p(false)
            var onNodeAction = nodeAction as (Any?, Any?) -> Unit
            ExportFieldSelector(nodes, selectedFields, onToggleField, onNodeAction, composer, 3462)
            // This group is opened and closed whether or not the selector is shown, so its U/p
            // pair stays outside the isEmpty check.
            composer.U(1248812126)
            if (selectedNodes.isEmpty().not()) {
                composer.U(1248822299)
                var groupToggle = composer.K()
                if (groupToggle == S.l_2.a) {
                    groupToggle =
                        CallbackDispatcher(
                            4,
                            groupFilter,
                        )
                    composer.e0(groupToggle)
                }
                var onGroupToggle = groupToggle as (String) -> Unit
                composer.p(false)
                GroupFilterSelector(selectedNodes, groupMap, groupFilter, onGroupToggle, null, composer, 3456)
            }
            composer.p(false)
            var nodeCount = nodeList.size
            // trimmed group names, blank ones dropped
            var trimmedGroups = ArrayList<String>(r2.o_2.Z(groupFilter))
            var groupIterator = groupFilter.iterator()
            while (groupIterator.hasNext()) {
                trimmedGroups.add(L2.k.B0(groupIterator.next()).toString())
            }
            var activeGroups = ArrayList<String>()
            var trimmedIterator = trimmedGroups.iterator()
            while (trimmedIterator.hasNext()) {
                var group = trimmedIterator.next()
                if (!L2.k.l0(group)) {
                    activeGroups.add(group)
                }
            }
            // An empty selectedNodes wins over any filter. Example: activeGroups ["web", "db"]
            // gives "Фильтр по 2 группам: web, db."
            var groupSummary =
                if (selectedNodes.isEmpty()) {
                    "Экспортируем все ноды из текущего inventory."
                } else if (activeGroups.isEmpty()) {
                    "Выбраны все группы inventory."
                } else if (activeGroups.size == 1) {
                    "Фильтр по группе: ${r2.m_2.h0(activeGroups)}."
                } else {
                    "Фильтр по ${activeGroups.size} группам: ${r2.m_2.n0(
                        activeGroups,
                        ", ",
                        null,
                        null,
                        null,
                        62,
                    )}."
                }
            // This is the same value as nodeCount; both are nodeList.size.
            var exportCount = nodeList.size
            var withCpu = showCpu.value
            var withRam = showRam.value
            var withHdd = showHdd.value
            var withOs = showOs.value
            var withKernel = showKernel.value
            // Output order is fixed and differs from the toggle order: имя and ip always come
            // first, then os, kernel, cpu, ram, hdd. Example: only ram and os on gives "имя, ip,
            // os, ram".
            var fields = U0.q_2.l()
            fields.add("имя")
            fields.add("ip")
            if (withOs) {
                fields.add("os")
            }
            if (withKernel) {
                fields.add("kernel")
            }
            if (withCpu) {
                fields.add("cpu")
            }
            if (withRam) {
                fields.add("ram")
            }
            if (withHdd) {
                fields.add("hdd")
            }
            var fieldsSummary = "CSV inventory по $exportCount нодам. Поля: ${r2.m_2.n0(
                U0.q_2.g(fields),
                ", ",
                null,
                null,
                null,
                62,
            )}."
            var withHeader = showHeader.value
            var scale = textScale.value
            var currentTitle = title.value
            composer.U(1248873797)
            // The cached action is rebuilt only when composer.h reports a change in scope,
            // nodeList or clipboard, or on the first pass.
            var copyChanged = composer.h(scope) or composer.h(nodeList)
            var copyInvalid = copyChanged or composer.h(clipboard)
            var copyAction = composer.K()
            if (copyInvalid || copyAction == S.l_2.a) {
                // Mode 0 writes its result to exportedText, which drives the preview below.
                copyAction =
                    ExportAction(
                        scope,
                        nodeList,
                        nodes,
                        clipboard,
                        showHeader,
                        textScale,
                        title,
                        showCpu,
                        showRam,
                        showHdd,
                        showOs,
                        showKernel,
                        exportedText,
                        0,
                    )
                composer.e0(copyAction)
            }
            var onCopy = copyAction as () -> Unit
            composer.p(false)
            composer.U(1248925130)
            var launcherChanged = composer.h(scope) or composer.h(nodeList)
            // This uses the same class as the copy action; mode 1 with exportConfig reports to
            // exportStatus instead.
            var launcherInvalid = launcherChanged or composer.h(exportConfig)
            var launcherAction = composer.K()
            if (launcherInvalid || launcherAction == S.l_2.a) {
                launcherAction =
                    ExportAction(
                        scope,
                        nodeList,
                        nodes,
                        exportConfig,
                        showHeader,
                        textScale,
                        title,
                        showCpu,
                        showRam,
                        showHdd,
                        showOs,
                        showKernel,
                        exportStatus,
                        1,
                    )
                composer.e0(launcherAction)
            }
            var onLauncherExport = launcherAction as () -> Unit
            composer.p(false)
            composer.U(1248974721)
            // This one is keyed on context rather than clipboard or exportConfig.
            var shareChanged = composer.h(scope) or composer.h(nodeList)
            var shareInvalid = shareChanged or composer.h(context)
            var shareAction = composer.K()
            if (shareInvalid || shareAction == S.l_2.a) {
                shareAction =
                    ShareAction(
                        scope,
                        nodeList,
                        nodes,
                        context,
                        showHeader,
                        textScale,
                        title,
                        showCpu,
                        showRam,
                        showHdd,
                        showOs,
                        showKernel,
                    )
                composer.e0(shareAction)
            }
            composer.p(false)
            ExportOptions(
                nodeCount,
                columnCount,
                rowCount,
                groupSummary,
                fieldsSummary,
                withHeader,
                scale,
                currentTitle,
                onCopy,
                onLauncherExport,
                shareAction as () -> Unit,
                composer,
                0,
                0,
            )
            var exported = exportedText.value
            composer.U(1249025310)
            // The preview appears only after a copy export has set exportedText.
            if (exported != null) {
                ExportPreview("ЭКСПОРТ", exported, androidx.compose.foundation.layout.c_2.d(modifier, 1.0f), composer, 390)
            }
            composer.p(false)
            // Unlike the p(false) calls above, this p(true) ends the column opened at the top.
            composer.p(true)
        } else {
            composer.P()
        }
        return Unit
    }
}
