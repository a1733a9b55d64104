// Stand-in for the host IDE's Compose UI modifier.
package androidx.compose.ui

interface Modifier {
  companion object : Modifier
}
