// Stand-in for the host IDE's file system model: file addresses and project roots.
package fleet.common.fs

import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.Entity
import fleet.common.document.DocumentEntity

data class FileAddress(val host: String, val path: List<String>)

class RootEntity(val fileAddress: FileAddress) : Entity

class ProjectRoots(private val roots: Sequence<RootEntity>) {
  fun <R> flatMapIterable(transform: (RootEntity) -> Iterable<R>) = roots.flatMap(transform)
}

fun DocumentEntity.findProjectRoots() = ProjectRoots(Db.entities.asSequence().filterIsInstance<RootEntity>().filter {
  it.fileAddress == fileAddress.copy(path = fileAddress.path.take(it.fileAddress.path.size))
})
