// Stand-in for the host IDE's documents: text that can be read and edited.
package fleet.common.document

import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.Entity
import fleet.common.fs.FileAddress

class DocumentEntity(val fileAddress: FileAddress, text: String) : Entity {
  var text = text
    set(value) = Db.change { field = value }

  override fun toString() = "$fileAddress"
}

val DocumentEntity.mediaType get() = fileAddress.path.last().substringAfterLast('.')

fun document(file: FileAddress, text: String = "") =
  Db.entities.filterIsInstance<DocumentEntity>().firstOrNull { it.fileAddress == file }
  ?: DocumentEntity(file, text).also { Db.entities += it }
