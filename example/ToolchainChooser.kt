// The host's part of the toolchain chooser: sets up a project, opens the chooser, shows it as text.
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

/**
 * Drops the segment before the first slash, so "/project/A.java" becomes host "local" with path
 * ["project", "A.java"].
 */
fun address(path: String) = FileAddress("local", path.split('/').drop(1))

/**
 * Seeds Db.entities with a root at /project, an editor on args[0], a root-bound java binding
 * listing the toolchains parsed from the other arguments, and a JDK descriptor. It then builds the
 * provider, and args must not be empty.
 */
fun CoroutineScope.openChooser(args: List<String>): Pair<ToolchainGotoProvider, ActionContext> {
  val root = RootEntity(address("/project"))
  val editor = EditorEntity(DocumentEntity(address(args[0]), ""), true)
  val detected = args.drop(1).map {
    // Each later argument has the form path=version@group. "/b=17@b" gives /b, 17 and b, while
    // "/u=21" gives an empty group that the next line filters out.
    val properties = mapOf("version" to it.substringAfter('=', "").substringBefore('@'), "group" to it.substringAfter('@', ""))
    Toolchain(address(it.substringBefore('=')), properties.filterValues(String::isNotEmpty))
  }
  val binding = ActiveToolchainBindEntity("java", HostOrRoot.Root(root), detected)
  Db.entities += listOf(root, editor.document, editor, binding, ToolchainSettingsDescriptorEntity("java", "JDK", "Add JDK…", ToolchainSettingsTransformer("java")))
  val context = ActionContext(mapOf(FleetDataKeys.editor to editor, FleetDataKeys.window to "window"))
  val noria = NoriaContext(context, mapOf(localPluginScope to PluginScope(this)))
  // createProvider is an extension declared in the factory, so it is called inside
  // with(ToolchainGotoProvider).
  return with(ToolchainGotoProvider) { noria.createProvider(context) } as ToolchainGotoProvider to context
}

/**
 * Each round prints the header controls and the numbered items, then reads one command. "h" clicks
 * the first header control, "s N" clicks the first suffix control of item N, and a bare number
 * confirms item N.
 */
fun main(args: Array<String>) = runBlocking {
  val (provider, context) = openChooser(args.toList())
  while (true) with(provider) {
    val header = NoriaContext(context, emptyMap()).apply { headerSuffixContent(null) }.controls
    println(header.map { it.label })
    val items = search("", emptyMap(), 0).first().groups.flatten()
    if (items.isEmpty()) println(emptyText())
    val suffixes = items.mapIndexed { i, item ->
      NoriaContext(context, emptyMap()).apply { renderSuffixButton(this, item) }.controls.also {
        println("${i + 1}. ${itemIcon(item)?.let { "✓" } ?: " "} ${itemName(item)}  ${tailText(item) ?: ""}  ${groupTitle(item) ?: ""}  ${it.map { it.label }}")
      }
    }
    val command = readlnOrNull() ?: return@runBlocking
    if (command == "h") header[0].onClick()
    else if (command.startsWith("s ")) suffixes[command.drop(2).toInt() - 1][0].onClick()
    else command.toIntOrNull()?.let { onConfirm(context, items[it - 1]) }
    // Lets coroutines launched in this scope by the click or confirmation run before the settings
    // are printed.
    yield()
    println("settings.json: " + openTextDocument(getOrCreateHostSettingsFile("local")) { it.text })
  }
}
