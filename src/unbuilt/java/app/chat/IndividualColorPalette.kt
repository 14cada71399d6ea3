/*
 * Supplies a single shared set of eleven fixed opaque colors to the uikit IndividualColors base,
 * passed by position in constructor order.
 */
package app.chat

import androidx.compose.ui.graphics.Color
import org.galtalin.uikit.compose.color.IndividualColors

object IndividualColorPalette: IndividualColors(
    Color(0xFF081A29),
    Color(0xFF112F49),
    Color(0xFF1A3E5E),
    Color(0xFF215583),
    Color(0xFF0474D9),
    Color(0xFF62AEF2),
    Color(0xFF39CB58),
    Color(0xFFEE5858),
    Color(0xFF1B45D3),
    Color(0xFFB33DCE),
    Color(0xFF5A11BF),
)
