// Stand-in for the host IDE's icon keys.
package fleet.frontend.icons

import fleet.compose.theme.ThemeKey

object IconKeys {
  val Checkmark = ThemeKey<String>("checkmark")
  val Close = ThemeKey<String>("close")
  val Undo = ThemeKey<String>("undo")
}
