/*
 * Draws one of three fixed lazy-list rows, chosen by kind: a dark amber card with a centered
 * label, a one-line waiting notice, or a history header explaining that the feed is empty. Callers
 * use the shared companion instances instead of building their own.
 */
package app.healing

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class ListItemRenderer private constructor(private val kind: Int) : ComposableItem {
    @Composable
    override fun get(item: LazyItemScope) {
        val ctx = item
        with(ctx) {
            // A kind outside 0 to 2 matches no branch, and the item then draws nothing.
            when (kind) {
                // Color(0xFF...) values are ARGB with full alpha, so the card and its one-dp
                // border are opaque.
                0 -> Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFF2A2200)),
                    border = BorderStroke(1.dp, Color(0xFF6B5200)),
                ) {
                    Box(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 14.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("Открыть TOP", color = Color.White, fontWeight = FontWeight.SemiBold)
                    }
                }
                // The second argument is passed as null.
                1 -> InfoText("Ждём свежий срез журнала.", null)
                // Unlike the other rows, this header is given a full-width modifier explicitly.
                2 -> SectionHeader("ИСТОРИЯ", "Свежая лента пока пуста или ещё не дочиталась.", Modifier.fillMaxWidth())
            }
        }
    }

    /**
     * The constructor is private, so these three shared instances are the only ones. Their kinds must
     * stay in step with the branches above.
     */
    companion object {
        val spacerItem = ListItemRenderer(0)
        val newsItem = ListItemRenderer(1)
        val emptyStateItem = ListItemRenderer(2)
    }
}
