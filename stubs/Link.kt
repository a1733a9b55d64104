// Stand-in for the host IDE's links: a link is recorded as a control of the context.
package noria.ui.components

import noria.Control
import noria.NoriaContext

fun NoriaContext.Link(text: String, onClick: () -> Unit) {
  controls += Control(text, onClick)
}
