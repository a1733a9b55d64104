// Stand-in for the host IDE's action data keys.
package fleet.frontend.actions

import fleet.frontend.editor.EditorEntity
import noria.model.ActionContext
import noria.model.DataKey

object FleetDataKeys {
  val window = DataKey<Any>()
  val editor = DataKey<EditorEntity>()
}

fun ActionContext.getLastEditorEntity() = this[FleetDataKeys.editor]
