/*
 * Supplies the body of a lazy list item for the healing inbox. Five untyped captures are stored by
 * slot, and on each composition they are cast back according to variant and handed to an
 * IncidentContent overload wrapped in AdminScreenBody. Variants 0 and 1 rely on callers filling
 * the slots in the layouts their branches cast to.
 */
package app.healing

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.composableLambda

// Body of a lazy list item; variant selects which captured values are handed to the incident content.
internal class ItemContentLambda(
    private val variant: Int,
    private val firstCapture: Any?,
    private val secondCapture: Any?,
    private val thirdCapture: Any?,
    private val fourthCapture: Any?,
    private val fifthCapture: Any?,
) : (LazyItemScope, Composer, Int) -> Unit {
    /**
     * Packs a server group item as variant 2, with toggleState in the second slot even though it
     * is the last parameter; this matches the order in which the else branch reads the slots back.
     */
    constructor(
        serverName: String,
        group: List<HealingIncidentGroupModel>,
        controller: HealingInboxController?,
        selection: InboxGroupActions,
        toggleState: MutableState<Boolean>,
    ) : this(
        variant = 2,
        firstCapture = serverName,
        secondCapture = toggleState,
        thirdCapture = group,
        fourthCapture = controller,
        fifthCapture = selection,
    )

    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // When the masked changed flags equal 16 and the composer allows skipping, the whole body
        // is skipped, casts included, and the composer jumps to the end of this group.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        // Only 0 and 1 have their own branches; 2 and every other value take the else branch.
        when (variant) {
            0 -> {
                // Variant 0 expects an IncidentState in the first slot and MutableState instances
                // in the other four; a slot holding some other class fails at its cast.
                val state = fifthCapture as MutableState<String?>
                val incident = firstCapture as IncidentState
                val firstState = secondCapture as MutableState<Boolean>
                val secondState = thirdCapture as MutableState<*>
                val thirdState = fourthCapture as MutableState<*>
                AdminScreenBody(
                    null,
                    composableLambda(
                        composer,
                        -1866851923,
                        true,
                        IncidentContent(incident, firstState, secondState, thirdState, state, 0),
                    ),
                    composer,
                    48,
                )
            }

            1 -> {
                // Variant 1 needs ArrayList instances in slots two to four, so any other List type
                // fails at these casts.
                val firstList = secondCapture as ArrayList<*>
                val secondList = thirdCapture as ArrayList<*>
                val thirdList = fourthCapture as ArrayList<*>
                val controller = fifthCapture as HealingInboxController
                val overview = firstCapture as InboxOverview
                AdminScreenBody(
                    null,
                    composableLambda(
                        composer,
                        692112897,
                        true,
                        IncidentContent(overview, firstList, secondList, thirdList, controller, 1),
                    ),
                    composer,
                    48,
                )
            }

            else -> {
                val serverName = firstCapture as String
                val toggleState = secondCapture as MutableState<Boolean>
                val group = thirdCapture as List<HealingIncidentGroupModel>
                val controller = fourthCapture as HealingInboxController?
                val selection = fifthCapture as InboxGroupActions
                AdminScreenBody(
                    null,
                    composableLambda(
                        composer,
                        -963159473,
                        true,
                        IncidentContent(serverName, group, controller, selection, toggleState),
                    ),
                    composer,
                    48,
                )
            }
        }
    }
}
