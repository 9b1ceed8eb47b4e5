/*
 * Draws one of thirty fixed pieces of Compose content, chosen by the integer each slot is built
 * with: twenty-seven text labels, two identical divider items and one card row. Callers pass
 * invoke a receiver scope, a Composer and a flags number. Each branch casts these to the types it
 * expects and then emits its content, so the scope passed in must match the branch. The companion
 * object builds one shared instance per index, and callers pick content by referring to those
 * instances. Every call returns Unit.
 */
package app.healing

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Composable content slots (button labels, list spacer items and the auto-healing plan card),
 * selected by [index].
 */
class ActionButtonSlots(val index: Int) : app.healing.ComposableItem {
  /**
   * Dispatches on index alone, and the labels and layout take no values from the three arguments.
   * Each branch still casts them, so a receiver of the wrong scope type, a second argument that is
   * not a Composer, or a null or non-numeric third argument throws a cast exception before
   * anything is drawn.
   */
  override fun invoke(a: Any?, b: Any?, c: Any?): Any? {
    when (index) {
      // Indices 0 and 5 make the same divider call with PaddingValues(horizontal = 4 dp, vertical
      // = 6 dp), so the two companion instances for them draw the same item.
      0 -> {
        // The receiver here is a lazy list item scope rather than the row scope used by the label
        // branches, so this instance must be invoked from a lazy list's item content.
        val s = a as LazyItemScope
        @Suppress("UNUSED_VARIABLE") val lc = b as Composer
        @Suppress("UNUSED_VARIABLE") val flags = (c as Number).toInt()
        divider(PaddingValues(4.dp, 6.dp), null)
      }
      // Label branches 1 to 28 differ only in their text and in which font arguments they pass.
      // Branches that give no fontWeight, such as 3, 4, 15, 17, 20, 25 and 26, fall back to Text's
      // default weight.
      1 -> {
        val s = a as RowScope
        @Suppress("UNUSED_VARIABLE") val lc = b as Composer
        @Suppress("UNUSED_VARIABLE") val flags = (c as Number).toInt()
        Text(text = "Скопировать", fontWeight = N0.k.i)
      }
      2 -> {
        val s = a as RowScope
        @Suppress("UNUSED_VARIABLE") val lc = b as Composer
        @Suppress("UNUSED_VARIABLE") val flags = (c as Number).toInt()
        Text(text = "Отправить", fontWeight = N0.k.i)
      }
      3 -> {
        val s = a as RowScope
        @Suppress("UNUSED_VARIABLE") val lc = b as Composer
        @Suppress("UNUSED_VARIABLE") val flags = (c as Number).toInt()
        Text(text = "Разрешить")
      }
      4 -> {
        val s = a as RowScope
        @Suppress("UNUSED_VARIABLE") val lc = b as Composer
        @Suppress("UNUSED_VARIABLE") val flags = (c as Number).toInt()
        // The same cancel text appears under five indices. Indices 4, 15 and 20 pass no weight and
        // render alike, while 7 and 23 add the same weight, so the look depends on which instance
        // is chosen.
        Text(text = "Отмена")
      }
      5 -> {
        val s = a as LazyItemScope
        @Suppress("UNUSED_VARIABLE") val lc = b as Composer
        @Suppress("UNUSED_VARIABLE") val flags = (c as Number).toInt()
        divider(PaddingValues(4.dp, 6.dp), null)
      }
      6 -> {
        val s = a as RowScope
        @Suppress("UNUSED_VARIABLE") val lc = b as Composer
        @Suppress("UNUSED_VARIABLE") val flags = (c as Number).toInt()
        Text(text = "Подтвердить удаление", fontWeight = N0.k.i)
      }
      7 -> {
        val s = a as RowScope
        @Suppress("UNUSED_VARIABLE") val lc = b as Composer
        @Suppress("UNUSED_VARIABLE") val flags = (c as Number).toInt()
        Text(text = "Отмена", fontWeight = N0.k.i)
      }
      8 -> {
        val s = a as RowScope
        @Suppress("UNUSED_VARIABLE") val lc = b as Composer
        @Suppress("UNUSED_VARIABLE") val flags = (c as Number).toInt()
        Text(text = "Копировать", fontWeight = N0.k.i)
      }
      9 -> {
        val s = a as RowScope
        @Suppress("UNUSED_VARIABLE") val lc = b as Composer
        @Suppress("UNUSED_VARIABLE") val flags = (c as Number).toInt()
        Text(text = "Сохранить", fontWeight = N0.k.i)
      }
      10 -> {
        val s = a as RowScope
        @Suppress("UNUSED_VARIABLE") val lc = b as Composer
        @Suppress("UNUSED_VARIABLE") val flags = (c as Number).toInt()
        Text(text = "Поделиться", fontWeight = N0.k.i)
      }
      11 -> {
        val s = a as RowScope
        @Suppress("UNUSED_VARIABLE") val lc = b as Composer
        @Suppress("UNUSED_VARIABLE") val flags = (c as Number).toInt()
        Text(text = "Применить", fontWeight = N0.k.i)
      }
      12 -> {
        val s = a as RowScope
        @Suppress("UNUSED_VARIABLE") val lc = b as Composer
        @Suppress("UNUSED_VARIABLE") val flags = (c as Number).toInt()
        Text(text = "Сканировать QR", fontWeight = N0.k.i)
      }
      13 -> {
        val s = a as RowScope
        @Suppress("UNUSED_VARIABLE") val lc = b as Composer
        @Suppress("UNUSED_VARIABLE") val flags = (c as Number).toInt()
        // Indices 13 and 14 emit identical text with identical arguments, so what this class draws
        // for disconnectButton and disconnectOutlinedButton is the same.
        Text(text = "Отключиться", fontWeight = N0.k.i)
      }
      14 -> {
        val s = a as RowScope
        @Suppress("UNUSED_VARIABLE") val lc = b as Composer
        @Suppress("UNUSED_VARIABLE") val flags = (c as Number).toInt()
        Text(text = "Отключиться", fontWeight = N0.k.i)
      }
      15 -> {
        val s = a as RowScope
        @Suppress("UNUSED_VARIABLE") val lc = b as Composer
        @Suppress("UNUSED_VARIABLE") val flags = (c as Number).toInt()
        Text(text = "Отмена")
      }
      16 -> {
        val s = a as RowScope
        @Suppress("UNUSED_VARIABLE") val lc = b as Composer
        @Suppress("UNUSED_VARIABLE") val flags = (c as Number).toInt()
        Text(text = "Передать агенту", fontWeight = N0.k.i)
      }
      17 -> {
        val s = a as RowScope
        @Suppress("UNUSED_VARIABLE") val lc = b as Composer
        @Suppress("UNUSED_VARIABLE") val flags = (c as Number).toInt()
        Text(text = "Добавить")
      }
      18 -> {
        val s = a as RowScope
        @Suppress("UNUSED_VARIABLE") val lc = b as Composer
        @Suppress("UNUSED_VARIABLE") val flags = (c as Number).toInt()
        Text(text = "Установить выбранные", fontWeight = N0.k.i)
      }
      19 -> {
        val s = a as RowScope
        @Suppress("UNUSED_VARIABLE") val lc = b as Composer
        @Suppress("UNUSED_VARIABLE") val flags = (c as Number).toInt()
        Text(text = "Подключиться", fontWeight = N0.k.i)
      }
      20 -> {
        val s = a as RowScope
        @Suppress("UNUSED_VARIABLE") val lc = b as Composer
        @Suppress("UNUSED_VARIABLE") val flags = (c as Number).toInt()
        Text(text = "Отмена")
      }
      21 -> {
        val s = a as RowScope
        @Suppress("UNUSED_VARIABLE") val lc = b as Composer
        @Suppress("UNUSED_VARIABLE") val flags = (c as Number).toInt()
        // Index 21 also passes a style taken from the j member of a .current read. The explicit
        // fontWeight and fontFamily arguments take precedence over those fields of that style,
        // because Text applies direct arguments on top of the style.
        Text(text = "Сканировать QR-код", fontWeight = N0.k.i, fontFamily = N0.q_2.c, style = P.P0_2.a.current.j)
      }
      22 -> {
        val s = a as RowScope
        @Suppress("UNUSED_VARIABLE") val lc = b as Composer
        @Suppress("UNUSED_VARIABLE") val flags = (c as Number).toInt()
        Text(text = "Подключиться", fontWeight = N0.k.i, fontFamily = N0.q_2.c)
      }
      23 -> {
        val s = a as RowScope
        @Suppress("UNUSED_VARIABLE") val lc = b as Composer
        @Suppress("UNUSED_VARIABLE") val flags = (c as Number).toInt()
        Text(text = "Отмена", fontWeight = N0.k.i)
      }
      24 -> {
        val s = a as RowScope
        @Suppress("UNUSED_VARIABLE") val lc = b as Composer
        @Suppress("UNUSED_VARIABLE") val flags = (c as Number).toInt()
        // Index 24 is the only label branch that sets an explicit font size, 15 sp. The other
        // labels get their size from Text's defaults or from a passed style.
        Text(text = "Войти по биометрии", fontSize = 15.sp, fontWeight = N0.k.i, fontFamily = N0.q_2.c)
      }
      25 -> {
        val s = a as RowScope
        @Suppress("UNUSED_VARIABLE") val lc = b as Composer
        @Suppress("UNUSED_VARIABLE") val flags = (c as Number).toInt()
        Text(text = "Открыть настройки")
      }
      26 -> {
        val s = a as RowScope
        @Suppress("UNUSED_VARIABLE") val lc = b as Composer
        @Suppress("UNUSED_VARIABLE") val flags = (c as Number).toInt()
        Text(text = "Скрыть")
      }
      27 -> {
        val s = a as RowScope
        @Suppress("UNUSED_VARIABLE") val lc = b as Composer
        @Suppress("UNUSED_VARIABLE") val flags = (c as Number).toInt()
        Text(text = "Проверить", fontWeight = N0.k.i)
      }
      28 -> {
        val s = a as RowScope
        @Suppress("UNUSED_VARIABLE") val lc = b as Composer
        @Suppress("UNUSED_VARIABLE") val flags = (c as Number).toInt()
        Text(text = "Восстановить", fontWeight = N0.k.i)
      }
      else -> {
        // Every index not matched above lands here, which covers 29 (used by cardContentSlot) and
        // also any negative or larger value. Because the receiver is cast to ColumnScope, such an
        // instance must be invoked from column content.
        @Suppress("UNUSED_VARIABLE") val s = a as ColumnScope
        @Suppress("UNUSED_VARIABLE") val lc = b as Composer
        @Suppress("UNUSED_VARIABLE") val flags = (c as Number).toInt()
        // Lays out a row padded 14 dp on all sides, with 10 dp between the emoji and a text
        // column. The column gets weight 1f, so it fills whatever width the emoji leaves, and its
        // two texts sit 3 dp apart.
        androidx.compose.foundation.layout.Row(modifier = androidx.compose.ui.Modifier.padding(14.dp), horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(10.dp), verticalAlignment = e0.b_2.m) {
          Text(text = "🔒", style = P.P0_2.a.current.h)
          androidx.compose.foundation.layout.Column(modifier = androidx.compose.ui.Modifier.weight(1f), verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(3.dp), horizontalAlignment = e0.b_2.p) {
            // The heading uses a fixed color literal, while the hint below takes its color from
            // ServerFormatters.hintTextColor. The hint's line height scales with its style: a 12
            // sp caption, for example, gives 12 × 1.4 = 16.8 sp.
            Text(text = "Автолечение — от Starter", color = Color(0xFFFFC84A), fontWeight = N0.k.i, style = P.P0_2.a.current.m)
            // Line height is 1.4x the font size of the caption style.
            Text(text = "Сейчас: Free — только мониторинг. Перейдите на Starter, чтобы агент чинил серверы сам.", color = ServerFormatters.hintTextColor, lineHeight = P.P0_2.a.current.l.fontSize * 1.4f, style = P.P0_2.a.current.l)
          }
        }
      }
    }
    // Reached after whichever branch ran, so callers get Unit no matter what content was drawn.
    return Unit
  }

  /**
   * Holds one instance for each index from 0 to 29. Each instance holds only its immutable index,
   * so the same object can be reused wherever its content is needed. The names are not checked
   * against the content their index draws, and some pairs, such as spacerItem and spacerItemLazy,
   * draw the same thing.
   */
  companion object {
    /**
     * Despite its name, index 0 runs the divider branch rather than drawing an empty spacer.
     */
    val spacerItem = ActionButtonSlots(0)
    val copyButton = ActionButtonSlots(1)
    val sendButton = ActionButtonSlots(2)
    val allowButton = ActionButtonSlots(3)
    val cancelTextButton = ActionButtonSlots(4)
    val spacerItemLazy = ActionButtonSlots(5)
    val confirmDeleteButton = ActionButtonSlots(6)
    val cancelDialogButton = ActionButtonSlots(7)
    val copyActionButton = ActionButtonSlots(8)
    val saveButton = ActionButtonSlots(9)
    val shareButton = ActionButtonSlots(10)
    val applyButton = ActionButtonSlots(11)
    val scanQrButton = ActionButtonSlots(12)
    val disconnectButton = ActionButtonSlots(13)
    val disconnectOutlinedButton = ActionButtonSlots(14)
    val cancelOnlyTextButton = ActionButtonSlots(15)
    val passToAgentButton = ActionButtonSlots(16)
    val addButton = ActionButtonSlots(17)
    val installSelectedButton = ActionButtonSlots(18)
    val connectButton = ActionButtonSlots(19)
    val cancelAltButton = ActionButtonSlots(20)
    val scanQrCodeButton = ActionButtonSlots(21)
    val connectIconButton = ActionButtonSlots(22)
    val cancelBorderedButton = ActionButtonSlots(23)
    val biometricLoginButton = ActionButtonSlots(24)
    val openSettingsButton = ActionButtonSlots(25)
    val hideButton = ActionButtonSlots(26)
    val verifyButton = ActionButtonSlots(27)
    val restoreButton = ActionButtonSlots(28)
    /**
     * Index 29 has no case of its own and reaches the else branch, which draws the card row.
     * Adding a case 29 to the when would change what this instance draws.
     */
    val cardContentSlot = ActionButtonSlots(29)
  }
}
