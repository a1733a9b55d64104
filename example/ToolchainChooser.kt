// The host's part of the toolchain chooser: puts a project into the database, opens the chooser
// as the host does on its trigger and shows the goto panel as text.
import com.jetbrains.rhizomedb.Db
import fleet.common.document.DocumentEntity
import fleet.common.fs.FileAddress
import fleet.common.fs.RootEntity
import fleet.common.settings.getOrCreateHostSettingsFile
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.editor.EditorEntity
import fleet.frontend.localPluginScope
import fleet.frontend.navigation.openTextDocument
import fleet.kernel.plugins.PluginScope
import fleet.toolchain.common.impl.ActiveToolchainBindEntity
import fleet.toolchain.common.impl.HostOrRoot
import fleet.toolchain.frontend.impl.ToolchainGotoProvider
import fleet.toolchain.frontend.impl.ToolchainSettingsDescriptorEntity
import fleet.toolchain.frontend.impl.ToolchainSettingsTransformer
import fleet.toolchain.protocol.Toolchain
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import noria.NoriaContext
import noria.model.ActionContext

fun address(path: String) = FileAddress("local", path.split('/').drop(1))

/** Puts the project root, the editor of [file] and a "java" binding of [toolchains] into the database. */
fun hostSetup(file: String, toolchains: List<String>): ActionContext {
  val root = RootEntity(address("/project"))
  val editor = EditorEntity(DocumentEntity(address(file), ""), visible = true)
  val detected = toolchains.map {
    val properties = mapOf("version" to it.substringAfter('=', "").substringBefore('@'), "group" to it.substringAfter('@', ""))
    Toolchain(address(it.substringBefore('=')), properties.filterValues(String::isNotEmpty))
  }
  val binding = ActiveToolchainBindEntity("java", HostOrRoot.Root(root), detected)
  val descriptor = ToolchainSettingsDescriptorEntity("java", "JDK", "Add JDK…", ToolchainSettingsTransformer("java"))
  Db.entities += listOf(root, editor.document, editor, binding, descriptor)
  return ActionContext(mapOf(FleetDataKeys.editor to editor, FleetDataKeys.window to "window"))
}

fun openChooser(actionContext: ActionContext, scope: CoroutineScope) = with(ToolchainGotoProvider) {
  NoriaContext(actionContext, mapOf(localPluginScope to PluginScope(scope))).createProvider(actionContext)
} as ToolchainGotoProvider

fun main(args: Array<String>) = runBlocking {
  val actionContext = hostSetup(args[0], args.drop(1))
  val provider = openChooser(actionContext, this)
  fun controls(render: NoriaContext.() -> Unit) = NoriaContext(actionContext, emptyMap()).apply(render).controls
  while (true) {
    val header = controls { with(provider) { headerSuffixContent(null) } }
    println("header: " + header.joinToString { "[${it.label}]" })
    val items = provider.search("", emptyMap(), 100).first().groups.flatten()
    if (items.isEmpty()) println(provider.emptyText())
    val suffixes = items.mapIndexed { i, item ->
      controls { provider.renderSuffixButton(this, item) }.also { suffix ->
        val mark = if (provider.itemIcon(item) == null) " " else "✓"
        val texts = listOfNotNull(provider.itemName(item), provider.tailText(item), provider.groupTitle(item))
        println("${i + 1}. $mark " + (texts + suffix.map { "[${it.label}]" }).joinToString("  "))
      }
    }
    val command = readlnOrNull()?.trim() ?: break
    when {
      command == "h" -> header.first().onClick()
      command.startsWith("s ") -> suffixes[command.drop(2).toInt() - 1].first().onClick()
      else -> provider.onConfirm(actionContext, items[command.toInt() - 1])
    }
    yield()
    println("settings.json: " + openTextDocument(getOrCreateHostSettingsFile("local")) { it.text })
  }
}
