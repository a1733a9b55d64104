// Stand-in for the host IDE's file chooser: reads a path from standard input.
package fleet.frontend.ui.dialogs

import fleet.common.fs.FileAddress
import noria.model.ActionContext

fun chooseFile(actionContext: ActionContext, title: String): FileAddress? {
  println(title)
  return readlnOrNull()?.takeIf(String::isNotBlank)?.let { FileAddress("local", it.split('/').drop(1)) }
}
