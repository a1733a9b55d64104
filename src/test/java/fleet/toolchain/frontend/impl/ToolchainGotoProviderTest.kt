/*
 * Tests ToolchainGotoProvider through openChooser with detected JDKs /b (17, group b), /u (21,
 * ungrouped) and /a (11, group a). Each test clears Db.entities, adds extra entities, and runs its
 * body on the provider and its action context. Controls are rendered into throwaway NoriaContexts
 * and clicked by index. Calls to yield give coroutines started by clicks or confirmations a turn
 * before the checks.
 */
package fleet.toolchain.frontend.impl

import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.Entity
import fleet.common.settings.getOrCreateHostSettingsFile
import fleet.frontend.navigation.openTextDocument
import fleet.toolchain.common.impl.ActiveToolchainBindEntity
import fleet.toolchain.common.impl.HostOrRoot
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import noria.NoriaContext
import noria.model.ActionContext
import openChooser
import java.io.*
import kotlin.test.*

class ToolchainGotoProviderTest {
  // Clearing first keeps entities from earlier tests out. Extra entities are added before
  // openChooser adds its own.
  private fun chooser(file: String = "/project/A.java", vararg entities: Entity, test: suspend ToolchainGotoProvider.(ActionContext) -> Unit) {
    Db.entities.clear()
    Db.entities += entities
    runBlocking { openChooser(listOf(file, "/b=17@b", "/u=21", "/a=11@a")).let { it.first.test(it.second) } }
  }

  private fun settings() = openTextDocument(getOrCreateHostSettingsFile("local")) { it }

  private suspend fun ToolchainGotoProvider.items() = search("", emptyMap(), 0).first().groups.flatten()

  private suspend fun ToolchainGotoProvider.marked() = items().filter { itemIcon(it) != null }.map(::itemName)

  // A null item renders the header suffix content instead of an item's suffix button. Clicking
  // throws when no control exists at the index.
  private fun ToolchainGotoProvider.click(context: ActionContext, item: ToolchainItem?, index: Int = 0) =
    NoriaContext(context, emptyMap()).apply { if (item == null) headerSuffixContent(null) else renderSuffixButton(this, item) }
      .controls[index].onClick()

  @Test
  fun `open takes the editor's binding, else the root's, else the host's, else throws`() {
    // Expects the root's java binding even though the file's type is kt.
    chooser("/project/A.kt") { assertEquals("java", binding.key) }
    // /A.java lies outside /project, so only the host-bound kt binding exists, and
    // IllegalArgumentException is expected.
    assertFailsWith<IllegalArgumentException> { chooser("/A.java", ActiveToolchainBindEntity("kt", HostOrRoot.Host("local"), listOf())) {} }
    assertFailsWith<IllegalStateException> { chooser("/A.java") {} }
  }

  @Test
  fun `search puts add and ungrouped entries first, then groups, again on change`() = chooser {
    // onEach writes settings after the first emission, so the second result must include /s, and
    // take(2) ends the flow.
    val results = search("", emptyMap(), 0).onEach { settings().text = """{"toolchains": {"java": ["/s"]}}""" }.take(2).toList()
    // The expected order is the add entry, then the ungrouped settings path /s before detected /u,
    // then group a, then group b.
    assertEquals(listOf(listOf("Add JDK… null null", "JDK s /s null", "JDK 21 /u null"), listOf("JDK 11 /a a"), listOf("JDK 17 /b b")),
                 results[1].groups.map { it.map { "${itemName(it)} ${tailText(it)} ${groupTitle(it)}" } })
  }

  @Test
  fun `choosing marks the choice, reset marks the auto-detected one`() = chooser { context ->
    assertEquals(listOf("JDK 17"), marked())
    // Item 1 is JDK 21, and confirming it must move the mark away from the first detected JDK 17.
    assertTrue(onConfirm(context, items()[1]))
    yield()
    assertEquals(listOf("JDK 21"), marked())
    // The header control clears the choice, which puts the mark back on the first detected
    // toolchain.
    click(context, null)
    yield()
    assertEquals(listOf("JDK 17"), marked())
  }

  @Test
  fun `only an ungrouped settings entry can be removed`() = chooser { context ->
    settings().text = """{"toolchains": {"java": ["/s", "/a"]}}"""
    // The last item is the grouped detected /b, which can't be removed, so the click must throw.
    assertFails { click(context, items().last()) }
    click(context, items()[1])
    yield()
    assertEquals("""{"toolchains": {"java": ["/a"]}}""", settings().text)
  }

  @Test
  fun `edit in settings json navigates and closes, or throws without a window`() {
    val out = ByteArrayOutputStream().also { System.setOut(PrintStream(it)) }
    chooser { context ->
      settings().text = """{"toolchains": {"java": []}}"""
      click(context, ToolchainItem.AddToolchain)
    }
    // 16 is the offset of "java" that settingsOffset finds in this settings text.
    assertContains(out.toString(), "at 16, ShowOpts(showSettings=true, newTab=false, isPreview=true, productRoot=window)\nperform close")
    assertFailsWith<NullPointerException> { chooser { click(ActionContext(emptyMap()), ToolchainItem.AddToolchain) } }
  }

  @Test
  fun `add puts the chosen home into settings and selects it, a blank answer adds nothing`() = chooser { context ->
    System.setIn("/n\n\n".byteInputStream())
    assertFalse(onConfirm(context, ToolchainItem.AddToolchain))
    yield()
    assertEquals(listOf("JDK n"), marked())
    // The blank answer adds nothing, so settings still hold a single /n.
    onConfirm(context, ToolchainItem.AddToolchain)
    yield()
    assertEquals("""{"toolchains": {"java": ["/n"]}}""", settings().text)
  }
}
