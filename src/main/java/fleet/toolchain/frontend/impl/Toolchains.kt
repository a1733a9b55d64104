/*
 * Backs the toolchain chooser with data. The options are the paths listed in the host's
 * settings.json followed by the binding's detected toolchains. The current choice is the binding's
 * selection, or else the first detected toolchain. Adding or removing an entry rewrites
 * settings.json through the descriptor's transformer, and toolchains read from settings are tagged
 * with source "settings".
 */
package fleet.toolchain.frontend.impl

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.Entity
import fleet.common.document.DocumentEntity
import fleet.common.document.mediaType
import fleet.common.fs.FileAddress
import fleet.common.fs.RootEntity
import fleet.common.fs.findProjectRoots
import fleet.common.settings.getOrCreateHostSettingsFile
import fleet.frontend.navigation.openTextDocument
import fleet.frontend.ui.dialogs.chooseFile
import fleet.toolchain.common.impl.ActiveToolchainBindEntity
import fleet.toolchain.common.impl.HostOrRoot
import fleet.toolchain.common.impl.hostId
import fleet.toolchain.protocol.Toolchain
import noria.model.ActionContext
import noria.model.DataKey
import org.json.JSONObject

sealed class ToolchainItem {
  data object AddToolchain : ToolchainItem()
  data class SingleEntry(val toolchain: Toolchain) : ToolchainItem()
}

class ToolchainSettingsDescriptorEntity(val key: String, val name: String, val addButtonText: String?, val transformer: ToolchainSettingsTransformer?) : Entity {
  companion object {
    val key = Attribute(ToolchainSettingsDescriptorEntity::class.java) { it.key }
  }
}

/** Reads and edits the paths that settings.json holds at `{"toolchains": {"<key>": [...]}}`. */
class ToolchainSettingsTransformer(private val key: String) {
  /**
   * A missing key makes indexOf return -1, which is clamped to 0. For {"toolchains": {"java": []}}
   * with key java, the result is 16.
   */
  fun settingsOffset(document: DocumentEntity): Int = document.text.indexOf("\"$key\"").coerceAtLeast(0)

  /**
   * A missing "toolchains" object or key gives an empty list. Elements are kept as their toString
   * text, and text that is not valid JSON throws.
   */
  fun paths(document: DocumentEntity): List<String> =
    JSONObject(document.text).optJSONObject("toolchains")?.optJSONArray(key)?.map { it.toString() }.orEmpty()

  /**
   * The edit lambda receives the current paths. The whole object is then written back
   * pretty-printed with indent 2, which keeps other keys but replaces the document's formatting.
   */
  fun editPaths(document: DocumentEntity, edit: (MutableList<String>) -> Unit) {
    val settings = JSONObject(document.text)
    val toolchains = settings.optJSONObject("toolchains") ?: JSONObject()
    settings.put("toolchains", toolchains.put(key, paths(document).toMutableList().also(edit)))
    document.text = settings.toString(2)
  }
}

val gotoToolchainBindingDataKey = DataKey<ActiveToolchainBindEntity>()

class ToolchainPresentation(val title: String, val path: String)

/**
 * The version is used when present, otherwise the last path segment, so settings path /s gives the
 * title "JDK s". The path regains its leading slash, so it matches the strings stored in
 * settings.json.
 */
fun present(descriptor: ToolchainSettingsDescriptorEntity, toolchain: Toolchain) = ToolchainPresentation(
  "${descriptor.name} ${toolchain.properties["version"] ?: toolchain.fileAddress.path.lastOrNull()}",
  "/" + toolchain.fileAddress.path.joinToString("/"),
)

/**
 * Turns "/s" into path ["s"] on the given host, tagged so that isFromSettings is true.
 */
private fun settingsToolchain(host: String, path: String) =
  Toolchain(FileAddress(host, path.split('/').drop(1)), mapOf("source" to "settings"))

private fun settingsDocument(binding: ActiveToolchainBindEntity) = openTextDocument(getOrCreateHostSettingsFile(binding.host)) { it }

/**
 * Settings entries come first, so when a settings path equals a detected one, distinctBy keeps the
 * settings copy and drops the detected version and group.
 */
fun getDistinctOptions(binding: ActiveToolchainBindEntity): List<Toolchain> =
  (ToolchainSettingsTransformer(binding.key).paths(settingsDocument(binding)).map { settingsToolchain(binding.host, it) } +
   binding.detected).distinctBy { it.fileAddress }

class ToolchainSelection(val effective: Toolchain?)

fun getCurrentSelection(binding: ActiveToolchainBindEntity) =
  ToolchainSelection(binding.selection ?: binding.detected.firstOrNull())

/**
 * Passing null clears the choice, so getCurrentSelection falls back to the first detected
 * toolchain.
 */
fun changeSelection(binding: ActiveToolchainBindEntity, toolchain: Toolchain?) = Db.change { binding.selection = toolchain }

fun removeFromSettings(provider: ToolchainGotoProvider, item: ToolchainItem.SingleEntry) {
  // Removal matches by the presented path string. When the descriptor has no transformer, nothing
  // is removed.
  val path = present(provider.descriptor, item.toolchain).path
  provider.descriptor.transformer?.editPaths(settingsDocument(provider.binding)) { it.remove(path) }
}

fun addSdkAction(actionContext: ActionContext, provider: ToolchainGotoProvider) {
  val home = chooseFile(actionContext, "Choose the home of the ${provider.descriptor.name}") ?: return
  val path = "/" + home.path.joinToString("/")
  // The path is added only if absent, so choosing the same home twice leaves one entry. The
  // selection is changed even when no transformer exists.
  provider.descriptor.transformer?.editPaths(settingsDocument(provider.binding)) { if (path !in it) it += path }
  changeSelection(provider.binding, settingsToolchain(provider.binding.host, path))
}

fun selectedBindingFromRoot(root: RootEntity) =
  Db.entities.filterIsInstance<ActiveToolchainBindEntity>().filter { it.boundEntity == HostOrRoot.Root(root) }

fun DocumentEntity.relatedToolchainBindings() =
  findProjectRoots().flatMapIterable(::selectedBindingFromRoot).filter { it.key == mediaType }.toList().ifEmpty { null }

fun DocumentEntity.documentOrWorkspaceHost(): String? = fileAddress.hostId
