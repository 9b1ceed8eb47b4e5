/*
 * Fills the scope argument, taken as E.h_2, with exactly two blocks in order. The first is a
 * header built from headerState and headerItems, and the second is a body that receives every
 * other constructor value. invoke does no filtering or branching and only regroups the fields. The
 * controllers, the item lists and map, both counts, the clipboard, the launcher, the Android
 * context and ten S.c0_2 states all reach ListBodyContent.
 */
package app.healing

import android.content.ClipboardManager
import android.content.Context

/** Содержимое LazyColumn: шапка и основной блок списка. */
class IncidentListContent(
    val headerState: S.c0_2,
    val headerItems: S.g0_2,
    val primaryController: c0.q_2,
    val items: List<*>,
    val itemsByKey: Map<*, *>,
    val secondaryController: c0.q_2,
    val extraItems: List<*>,
    val firstCount: Int,
    val secondCount: Int,
    val scope: N2.B_2,
    val clipboard: ClipboardManager,
    val launcher: d.g_2,
    val context: Context,
    val firstState: S.c0_2,
    val secondState: S.c0_2,
    val thirdState: S.c0_2,
    val fourthState: S.c0_2,
    val fifthState: S.c0_2,
    val sixthState: S.c0_2,
    val seventhState: S.c0_2,
    val eighthState: S.c0_2,
    val ninthState: S.c0_2,
    val tenthState: S.c0_2,
) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        val lazyScope = p1 as E.h_2
        val header = headerState
        val headerList = this.headerItems
        // HeaderContent takes the fixed value 1 ahead of the header state and list.
        val headerContent = HeaderContent(1, header, headerList)
        E.h_2.a(lazyScope, null, a0.a_2(-742487952, headerContent, true), 3)
        val secondaryController = this.secondaryController
        val first = firstState
        val secondState = this.secondState
        val thirdState = this.thirdState
        val fourthState = this.fourthState
        val fifthState = this.fifthState
        val ninthState = this.ninthState
        val tenthState = this.tenthState
        val primaryController = this.primaryController
        val itemList = items
        val itemsByKey = this.itemsByKey
        val extraItems = this.extraItems
        val firstCount = this.firstCount
        val secondCount = this.secondCount
        val scope = this.scope
        val clipboardManager = clipboard
        val resultLauncher = this.launcher
        val context = this.context
        val sixthState = this.sixthState
        val seventhState = this.seventhState
        val eighthState = this.eighthState
        // ListBodyContent takes secondaryController after itemsByKey, and takes the states in
        // numbered order. Many parameters share a type, so this argument order has to follow its
        // constructor exactly.
        val bodyContent = ListBodyContent(
            primaryController, itemList, itemsByKey, secondaryController, extraItems, firstCount, secondCount, scope,
            clipboardManager, resultLauncher, context, first, secondState, thirdState, fourthState, fifthState,
            sixthState, seventhState, eighthState, ninthState, tenthState,
        )
        E.h_2.a(lazyScope, null, a0.a_2(-1186100327, bodyContent, true), 3)
    }
}
