/*
 * Renders one entry of the help-thread message list. Given an index from the lazy list, it reads
 * that message and emits a full-width row holding a single text bubble. The message's fromAdmin
 * flag drives three choices together: the row arrangement, the text color and the bubble
 * background.
 */
package com.example.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.model.AdminSupportMessage
import com.example.ui.theme.PakBluePrimary
import com.example.ui.theme.PakTextPrimary
import com.example.ui.theme.PakWhite

/** Draws one support thread message as a bubble; admin messages sit on the right. */
internal class ThreadSheetItemContent(
  private val items: List<AdminSupportMessage>,
) {
  /**
   * The lazy list calls this once per visible index.
   */
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
      // index must lie within items, otherwise this throws.
      val m = items[index]
      // Admin messages are pushed to the right end of the row and all others to the start.
      val arrangement = if (m.fromAdmin) Arrangement.End else Arrangement.Start
      Row(Modifier.fillMaxWidth(), arrangement, Alignment.Top) {
      // White text goes on the PakBluePrimary bubble and PakTextPrimary text on the fixed ARGB
      // color.
      val textColor = if (m.fromAdmin) PakWhite else PakTextPrimary
      // Clip comes before background so the fill follows the 18dp corners. Padding (14dp
      // horizontal, 9dp vertical) sits inside the fill, and width is capped at 280dp.
      Text(m.body, Modifier.widthIn(max = 280.dp).clip(RoundedCornerShape(18.dp))
              .background(if (m.fromAdmin) PakBluePrimary else Color(0xFFE9E9EB)).padding(14.dp, 9.dp),
          textColor, 16.sp)
      }
  }
}
