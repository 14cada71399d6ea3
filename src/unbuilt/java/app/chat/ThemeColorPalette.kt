/*
 * Provides one shared theme palette of fifty colors to the uikit ThemeColors base; the arguments
 * bind by position, so reordering or removing one shifts every later slot.
 */
package app.chat

import androidx.compose.ui.graphics.Color
import org.galtalin.uikit.compose.color.ThemeColors

/**
 * Each value is 0xAARRGGBB, so the leading byte is alpha: the 677CA3 run steps FF, CC, 99, 33, 1A,
 * 00, i.e. 1.0, 0.8, 0.6, 0.2, about 0.1 and fully transparent. Equal values in different slots
 * remain separate arguments.
 */
object ThemeColorPalette : ThemeColors(
    Color(0xFF677CA3),
    Color(0xCC677CA3),
    Color(0x99677CA3),
    Color(0x33677CA3),
    Color(0x1A677CA3),
    Color(0x00677CA3),
    Color(0xFF495874),
    Color(0xFFFFFFFF),
    Color(0xCCFFFFFF),
    Color(0xFFFD8C00),
    Color(0xFFBE6900),
    Color(0xFF5C5135),
    Color(0xFFFFFFFF),
    Color(0xCCFFFFFF),
    Color(0xFFF54B4B),
    Color(0xFF684244),
    Color(0xFF503538),
    Color(0xFF878C92),
    Color(0xCC878C92),
    Color(0x99878C92),
    Color(0x66878C92),
    Color(0x33878C92),
    Color(0x1A878C92),
    Color(0x00878C92),
    Color(0xFFEDF2F8),
    Color(0xFF2B2C2D),
    Color(0x002B2C2D),
    Color(0xFF393A3B),
    Color(0x00393A3B),
    Color(0xFF222324),
    Color(0xFF333435),
    Color(0xFF465571),
    Color(0x9923262A),
    Color(0xFF283347),
    Color(0xFF1C2637),
    Color(0xFF677CA3),
    Color(0x99171B1F),
    Color(0xFF37393B),
    Color(0xFF585B5E),
    Color(0xFF585B5E),
    Color(0x4D585B5E),
    Color(0x99585B5E),
    Color(0xFF2F4670),
    Color(0xFF425C8E),
    Color(0xFF8DB1F3),
    Color(0x26FFFFFF),
    Color(0x33000000),
    Color(0x33000000),
    Color(0x52000000),
    Color(0xFFFFFFFF)
)
