// Stand-in for the host IDE's editors and their layouts.
package fleet.frontend.editor

import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.Entity
import fleet.common.document.DocumentEntity
import fleet.frontend.layout.ViewEntity

class EditorEntity(val document: DocumentEntity, val visible: Boolean) : Entity

class EditorLayoutEntity(val view: ViewEntity, val editor: EditorEntity) : Entity

fun ViewEntity.editorLayouts() = Db.entities.filterIsInstance<EditorLayoutEntity>().filter { it.view == this }
