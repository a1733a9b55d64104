// Stand-in for the host IDE's theme keys.
package fleet.compose.theme

data class ThemeKey<T>(val key: String)
