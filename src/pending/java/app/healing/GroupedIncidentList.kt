/*
 * Fills the scope argument, taken as E.h_2, in a fixed order. The order is a top entry, a controls
 * block, an optional highlighted section and a section for otherItems. After those, each incident
 * group gets a header followed by its items. invoke wraps the stored callbacks, lists and state
 * values into content objects, and sharedState reaches the controls, both sections and the items
 * of every group.
 */
package app.healing

/** Содержимое LazyColumn: шапка, блоки управления и инциденты по группам. */
class GroupedIncidentList(
    val highlighted: List<*>,
    val incidents: List<*>,
    val controls: ControlsState,
    val onPrimary: Function0<*>,
    val onSecondary: Function0<*>,
    val firstState: S.c0_2,
    val sharedState: S.g0_2,
    val secondState: S.c0_2,
    val thirdState: S.c0_2,
    val fourthState: S.c0_2,
    val fifthState: S.c0_2,
    val sixthState: S.c0_2,
    val seventhState: S.c0_2,
    val eighthState: S.c0_2,
    val highlightedState: S.c0_2,
    val otherItems: List<*>,
    val otherFirstState: S.c0_2,
    val otherSecondState: S.c0_2,
    val onItem: Function1<*, *>,
    val onItemEvent: Function2<*, *, *>,
) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        val lazyScope = p1 as E.h_2
        // The first entry is ListSingletons.topItem, passed with a null key ahead of every other
        // block.
        E.h_2.a(lazyScope, null, ListSingletons.topItem, 3)
        val firstState = this.firstState
        val seventhState = this.seventhState
        val eighthState = this.eighthState
        val controls = this.controls
        val onPrimary = this.onPrimary
        val onSecondary = this.onSecondary
        val sharedState = this.sharedState
        val secondState = this.secondState
        val thirdState = this.thirdState
        val fourthState = this.fourthState
        val fifthState = this.fifthState
        val sixthState = this.sixthState
        // ControlsContent receives the controls state, both callbacks and nine of the state
        // values. highlightedState and the two other* states are kept for the sections below.
        val controlsContent = ControlsContent(
            controls, onPrimary, onSecondary, firstState, sharedState, secondState,
            thirdState, fourthState, fifthState, sixthState, seventhState, eighthState,
        )
        E.h_2.a(lazyScope, null, a0.a_2(-407517384, controlsContent, true), 3)
        val highlighted = this.highlighted
        // The highlighted section is skipped when its list is empty. The otherItems section below
        // is passed on even when it has no items.
        if (!highlighted.isEmpty()) {
            val highlightedState = this.highlightedState
            val highlightedSection = SectionContent(sharedState, highlightedState, seventhState, highlighted)
            E.h_2.a(lazyScope, null, a0.a_2(1086132628, highlightedSection, true), 3)
        }
        val otherFirstState = this.otherFirstState
        val otherSecondState = this.otherSecondState
        val otherItems = this.otherItems
        val otherSection = SectionContent(otherItems, otherFirstState, sharedState, otherSecondState)
        E.h_2.a(lazyScope, null, a0.a_2(1419981655, otherSection, true), 3)
        // Each group from groupIncidents is read as a pair of a String name and an item list. The
        // key for the header comes from A0.Y_2.i with "group-" and that name.
        for (group in IncidentsUi.groupIncidents(incidents)) {
            val name = group.first as String
            val groupItems = group.second as List<*>
            val key = A0.Y_2.i("group-", name)
            val groupHeader = GroupHeader(name, 0, groupItems)
            E.h_2.a(lazyScope, key, a0.a_2(1493942072, groupHeader, true), 2)
            // The items of the group go to lazyScope.b with their count, keys from S.Q_2 over
            // IncidentKey(0), an ItemContentType, and an IncidentItemContent that carries both
            // item callbacks and sharedState.
            val itemKey = IncidentKey(0)
            val size = groupItems.size
            val keys = S.Q_2(itemKey, 8, groupItems)
            val contentType = ItemContentType(0, groupItems)
            val onItem = this.onItem
            val onItemEvent = this.onItemEvent
            val itemContent = IncidentItemContent(groupItems, onItem, onItemEvent, sharedState)
            lazyScope.b(size, keys, contentType, a0.a_2(-1091073711, itemContent, true))
        }
    }
}
