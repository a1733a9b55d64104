/*
 * Binds a toolchain key to a host or a project root and holds the detected toolchains and an
 * optional selection. The host is taken from whichever of the two is bound.
 */
package fleet.toolchain.common.impl

import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.Entity
import fleet.common.fs.FileAddress
import fleet.common.fs.RootEntity
import fleet.toolchain.protocol.Toolchain

sealed interface HostOrRoot {
  data class Host(val hostId: String) : HostOrRoot
  data class Root(val root: RootEntity) : HostOrRoot
}

val FileAddress.hostId: String get() = host

val Map<String, String>.isFromSettings: Boolean get() = this["source"] == "settings"

class ActiveToolchainBindEntity(val key: String, val boundEntity: HostOrRoot, val detected: List<Toolchain>) : Entity {
  /**
   * Null means no explicit choice, so getCurrentSelection falls back to the first detected
   * toolchain.
   */
  var selection: Toolchain? = null

  // A host binding carries its host directly, while a root binding takes the host from the root's
  // file address.
  val host: String
    get() = when (val bound = boundEntity) {
      is HostOrRoot.Host -> bound.hostId
      is HostOrRoot.Root -> bound.root.fileAddress.hostId
    }

  companion object {
    /**
     * This uses data-class equality on Host, so bindings bound to a root on the same host are not
     * returned.
     */
    fun byHost(hostId: String) =
      Db.entities.filterIsInstance<ActiveToolchainBindEntity>().filter { it.boundEntity == HostOrRoot.Host(hostId) }
  }
}
