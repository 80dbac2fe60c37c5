/*
 * Graphics-layer block that mirrors content horizontally by negating its X scale.
 */
package ir.ralviren.chat.ui.chat

import androidx.compose.ui.graphics.GraphicsLayerScope

internal object FlipGraphicsLayer :
    (GraphicsLayerScope) -> Unit {
    override fun invoke(layer: GraphicsLayerScope) {
        layer.scaleX = -1f
    }
}
