/*
 * Renders one entry of the help-thread message list. Given an index from the lazy list, it reads
 * that message and emits a full-width row holding a single text bubble. The message's fromAdmin
 * flag drives three choices together: the row arrangement, the text color and the bubble
 * background. Recomposition is skipped when scope and index are reported unchanged, so the items
 * list is read only when the row is rebuilt.
 */
package com.example.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.model.AdminSupportMessage
import com.example.ui.theme.PakBluePrimary
import com.example.ui.theme.PakTextPrimary
import com.example.ui.theme.PakWhite

import kotlin.jvm.internal.Lambda

/** Draws one support thread message as a bubble; admin messages sit on the right. */
internal class ThreadSheetItemContent(
  private val items: MutableList<AdminSupportMessage>,
) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {
  /**
   * The lazy list calls this once per visible index. changed carries the caller's stability bits
   * for scope and index.
   */
  public override fun invoke(
    scope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int,
  ) {
    sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
    var dirty = changed
    // If the caller left scope's bits (0x6) unknown, the composer is asked: 0x4 means changed, 0x2
    // means same.
    if ((changed and 0x6) == 0) {
      dirty = dirty or (if (composer.changed(scope)) 0x4 else 0x2)
    }
    // Index works the same way in bits 0x30: 0x20 means changed, 0x10 means same.
    if ((changed and 0x30) == 0) {
      dirty = dirty or (if (composer.changed(index)) 0x20 else 0x10)
    }
    // The row is skipped only when the masked bits equal exactly 0x92 and the composer allows
    // skipping. For example, dirty 0x92 skips, but 0x94 (scope changed) masks to 0x90 and redraws.
    if ((dirty and 0x93) == 0x92 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
      }
      // index must lie within items, otherwise this throws.
      val m = items[index]
      // This group brackets the whole row and is closed by the endReplaceGroup below.
      composer.startReplaceGroup(-1717696899)
      sourceInformation(composer, "C*710@34440L837:AdminScreen.kt#7g3dmi")
      // Admin messages are pushed to the right end of the row and all others to the start.
      val arrangement = if (m.fromAdmin) Arrangement.End else Arrangement.Start
      val rowModifier = Modifier.fillMaxWidth()
      sourceInformationMarkerStart(composer, 693286680,
          "CC(Row)P(2,1,3)99@5018L58,100@5081L130:Row.kt#2w3rfo")
      val rowMeasurePolicy = rowMeasurePolicy(arrangement, Alignment.Top, composer, 0)
      sourceInformationMarkerStart(composer, -1323940314,
          "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh")
      val currentCompositeKeyHash = composer.compoundKeyHash
      val localMap = composer.currentCompositionLocalMap
      val materializedModifier = composer.materializeModifier(rowModifier)
      val factory = ComposeUiNode.Constructor
      sourceInformationMarkerStart(composer, -692256719,
          "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp")
      // Nodes can be built only with a real applier; without one this fails at once.
      if (composer.applier !is Applier<*>) {
        invalidApplier()
      }
      composer.startReusableNode()
      // A new layout node is created on first insertion; on later passes the existing node is
      // reused and only updated.
      if (composer.inserting) {
        composer.createNode(factory)
      } else {
        composer.useNode()
      }
      val helper = Updater<ComposeUiNode>(composer)
      helper.set(rowMeasurePolicy, ComposeUiNode.SetMeasurePolicy)
      helper.set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
      val compositeKeyHashUpdate = ComposeUiNode.SetCompositeKeyHash
      // The key hash is written only on insert or when it differs from the remembered value, which
      // avoids redundant node updates.
      if (composer.inserting || composer.rememberedValue() != currentCompositeKeyHash) {
        composer.updateRememberedValue(currentCompositeKeyHash)
        composer.apply(currentCompositeKeyHash, compositeKeyHashUpdate)
      }
      helper.set(materializedModifier, ComposeUiNode.SetModifier)
      sourceInformationMarkerStart(composer, -407840262, "C101@5126L9:Row.kt#2w3rfo")
      sourceInformationMarkerStart(composer, -1149625508, "C714@34673L578:AdminScreen.kt#7g3dmi")
      val body = m.body
      val fontSize = 16.sp
      // White text goes on the PakBluePrimary bubble and PakTextPrimary text on the fixed ARGB
      // color.
      val textColor = if (m.fromAdmin) PakWhite else PakTextPrimary
      // Clip comes before background so the fill follows the 18dp corners. Padding (14dp
      // horizontal, 9dp vertical) sits inside the fill, and width is capped at 280dp.
      Text(body, Modifier.widthIn(max = 280.dp).clip(RoundedCornerShape(18.dp))
              .background(if (m.fromAdmin) PakBluePrimary else Color(0xFFE9E9EB)).padding(14.dp, 9.dp),
          textColor, fontSize, null, null, null, 0L, null, null, 0L, 0, false,
          0, 0, null, null, composer, 3072, 0, 131056)
      // These markers close in reverse order of opening: the two content markers come first, then
      // endNode, then the ReusableComposeNode, Layout and Row markers.
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerEnd(composer)
      composer.endNode()
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerEnd(composer)
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
