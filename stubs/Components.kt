// Stand-in for the host IDE's buttons: a button is recorded as a control of the context.
package fleet.compose.theme.components

import androidx.compose.ui.Modifier
import fleet.compose.theme.ThemeKey
import fleet.compose.theme.components.modifiers.Tooltip
import noria.Control
import noria.NoriaContext

fun ghostButtonStyle() = "ghost"

fun NoriaContext.Button(modifier: Modifier, onClick: () -> Unit, content: ThemeKey<String>, style: String) {
  controls += Control((modifier as? Tooltip)?.text ?: content.key, onClick)
}
