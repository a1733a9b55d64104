// Stand-in for the host IDE's tooltip modifier.
package fleet.compose.theme.components.modifiers

import androidx.compose.ui.Modifier

class Tooltip(val text: String) : Modifier

fun Modifier.tooltip(text: String): Modifier = Tooltip(text)
