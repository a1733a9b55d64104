/*
 * Supplies the toolchain chooser for the goto panel. The companion factory picks an active
 * toolchain binding, first from the action context and otherwise from the document of a visible
 * editor, then looks up the binding's settings descriptor and builds the provider. The provider
 * runs a reactive database query that turns the binding's distinct options into list items,
 * grouped and sorted by group name. Selecting an item, resetting the choice, removing an entry and
 * adding a toolchain are each launched as sagas in the plugin scope, keyed on the binding and/or
 * descriptor.
 */
package fleet.toolchain.frontend.impl

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.takeIfExists
import fleet.common.document.mediaType
import fleet.common.fs.findProjectRoots
import fleet.common.settings.getOrCreateHostSettingsFile
import fleet.compose.theme.ThemeKey
import fleet.compose.theme.components.Button
import fleet.compose.theme.components.ghostButtonStyle
import fleet.compose.theme.components.modifiers.tooltip
import fleet.frontend.localPluginScope
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.actions.getLastEditorEntity
import fleet.frontend.editor.editorLayouts
import fleet.frontend.icons.IconKeys
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.lastShownView
import fleet.frontend.navigation.fileViewId
import fleet.frontend.navigation.navigate
import fleet.frontend.navigation.openTextDocument
import fleet.frontend.ui.gotoPanel.GotoProvider
import fleet.frontend.ui.gotoPanel.GotoProviderFactory
import fleet.frontend.ui.gotoPanel.GotoProviderSearchOption
import fleet.frontend.ui.gotoPanel.GotoProviderWithSeparatedGroups
import fleet.frontend.ui.gotoPanel.GotoProviderWithSeparatedGroupsResult
import fleet.frontend.ui.layout.closeDialogAction
import fleet.kernel.plugins.PluginScope
import fleet.kernel.rete.matchesFlow
import fleet.kernel.rete.query
import fleet.kernel.saga
import fleet.toolchain.common.impl.ActiveToolchainBindEntity
import fleet.toolchain.common.impl.isFromSettings
import fleet.toolchain.protocol.getGroup
import fleet.util.logging.KLoggers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapLatest
import noria.NoriaContext
import noria.OptOutFromScopes
import noria.model.ActionContext
import noria.model.FleetActionIds
import noria.model.Trigger
import noria.model.performAction
import noria.ui.components.Link

class ToolchainGotoProvider(
  val binding: ActiveToolchainBindEntity,
  val descriptor: ToolchainSettingsDescriptorEntity,
  private val pluginScope: PluginScope,
) : GotoProviderWithSeparatedGroups<ToolchainItem>() {
  override suspend fun search(
    queryText: String,
    options: Map<GotoProviderSearchOption, Boolean>,
    limit: Int,
  ): Flow<GotoProviderWithSeparatedGroupsResult<ToolchainItem>> {
    // The "add" item and entries whose group is null share the null key, and sortedBy puts null
    // first, so that block leads. groupBy keeps insertion order, so the "add" item stays at its
    // top. For example, options in groups "b", none and "a" plus an add button give [[Add,
    // ungrouped], [a…], [b…]].
    return query {
      buildList {
        if (descriptor.addButtonText != null) {
          add(ToolchainItem.AddToolchain)
        }

        val entries = getDistinctOptions(binding)
        addAll(entries.map { toolchainProperties ->
          ToolchainItem.SingleEntry(toolchainProperties)
        })
      }.groupBy { toolchainItem ->
        if (toolchainItem is ToolchainItem.SingleEntry) {
          getGroup(toolchainItem.toolchain.properties)
        }
        else null
      }.entries
        .sortedBy { (group: String?, _: List<ToolchainItem>) -> group }
        .map { it.value }
    }.matchesFlow().mapLatest { match ->
      GotoProviderWithSeparatedGroupsResult(match.value, queryText, null)
    }
  }

  override val reactive: Boolean = true

  override fun itemName(item: ToolchainItem): String = when (item) {
    is ToolchainItem.SingleEntry -> present(descriptor, item.toolchain).title
    // This holds for items from search, which adds AddToolchain only when addButtonText is
    // non-null.
    ToolchainItem.AddToolchain -> requireNotNull(descriptor.addButtonText)
  }

  override fun tailText(item: ToolchainItem): String? = when (item) {
    is ToolchainItem.SingleEntry -> present(descriptor, item.toolchain).path
    ToolchainItem.AddToolchain -> null
  }

  /**
   * The path segments are joined with the default ", " separator.
   */
  override fun tailTooltip(item: ToolchainItem): String? = when (item) {
    is ToolchainItem.SingleEntry -> item.toolchain.fileAddress.path.joinToString()
    ToolchainItem.AddToolchain -> null
  }

  override fun groupTitle(item: ToolchainItem): String? = when (item) {
    is ToolchainItem.SingleEntry -> getGroup(item.toolchain.properties)
    ToolchainItem.AddToolchain -> null
  }

  @Composable
  override fun renderSuffixButton(noriaContext: NoriaContext, item: ToolchainItem) {
    // Without a transformer, no item gets a suffix button, so the remove button is hidden too.
    val transformer = descriptor.transformer ?: return
    with(noriaContext) {
      when (item) {
        ToolchainItem.AddToolchain -> {
          Link("Edit in settings.json") {
            pluginScope.saga(binding, descriptor) {
              val hostId = binding.host
              val toolchainSettingsFile = getOrCreateHostSettingsFile(hostId)
              // opens the settings file and locates the offset of the toolchain section
              val offset = openTextDocument(toolchainSettingsFile) { document ->
                transformer.settingsOffset(document)
              }
              // The navigation needs the window entity as productRoot, and `!!` throws if the
              // context has no window.
              val windowEntity = actionContext[FleetDataKeys.window]!!
              navigate(toolchainSettingsFile, offset, ShowOpts(showSettings = true, newTab = false, isPreview = true, productRoot = windowEntity))
              // The dialog is closed only after navigation has been issued.
              performAction(actionContext, closeDialogAction)
            }
          }
        }
        is ToolchainItem.SingleEntry -> {
          // Only ungrouped entries that come from settings can be removed.
          if (getGroup(item.toolchain.properties) != null) return
          if (!item.toolchain.properties.isFromSettings) return
          Button(
            modifier = Modifier.tooltip("Remove from list"),
            onClick = {
              pluginScope.saga(descriptor) {
                removeFromSettings(this@ToolchainGotoProvider, item)
              }
            },
            content = IconKeys.Close,
            style = ghostButtonStyle(),
          )
        }
      }
    }
  }

  /**
   * The comparison uses the effective selection, so an auto-detected toolchain is also marked as
   * current.
   */
  override fun ToolchainItem.isCurrentlySelected(): Boolean =
    when (this) {
      is ToolchainItem.SingleEntry -> toolchain == getCurrentSelection(binding).effective
      else -> false
    }

  /**
   * Only the current selection gets an icon; other items rely on indentItemsWithoutIcons for
   * alignment.
   */
  override fun itemIcon(item: ToolchainItem): ThemeKey<String>? {
    if (item.isCurrentlySelected()) {
      return IconKeys.Checkmark
    }
    return null
  }

  @OptOutFromScopes
  @Composable
  override fun NoriaContext.headerSuffixContent(
    result: GotoProviderWithSeparatedGroupsResult<ToolchainItem>?,
  ) {
    Button(
      modifier = Modifier.tooltip("Reset to auto-detected"),
      onClick = {
        pluginScope.saga(binding) {
          // A null selection clears the explicit choice.
          changeSelection(binding, null)
        }
      },
      content = IconKeys.Undo,
      style = ghostButtonStyle(),
    )
  }

  override fun emptyText(): String {
    return "No suitable toolchain found"
  }

  /**
   * The result differs by item: adding returns false and choosing an entry returns true.
   */
  override fun onConfirm(actionContext: ActionContext, confirmedItem: ToolchainItem): Boolean =
    when (confirmedItem) {
      ToolchainItem.AddToolchain -> {
        addSdk(actionContext)
        false
      }
      is ToolchainItem.SingleEntry -> {
        pluginScope.saga(binding) {
          // This stores the confirmed toolchain as the binding's selection in a saga.
          changeSelection(binding, confirmedItem.toolchain)
        }
        true
      }
    }

  override val indentItemsWithoutIcons: Boolean = true

  private fun addSdk(actionContext: ActionContext) {
    pluginScope.saga(binding, descriptor) {
      // The add flow runs in a saga over both the binding and the descriptor, and receives this
      // provider.
      addSdkAction(actionContext, this@ToolchainGotoProvider)
    }
  }

  /**
   * This factory registers the panel under the ShowGotoToolchainPanel trigger. It starts with an
   * empty query rather than the editor selection.
   */
  companion object : GotoProviderFactory<GotoProviderWithSeparatedGroupsResult<ToolchainItem>> {
    val ID: GotoProviderFactory.ID = GotoProviderFactory.ID("go-to-toolchain-chooser")
    override val name: String = "Toolchains"
    override val plaqueText: String? = null
    override val trigger: Trigger = FleetActionIds.ShowGotoToolchainPanel.id
    override val useSelectionForInitialQuery = false

    @Composable
    override fun NoriaContext.createProvider(
      actionContext: ActionContext,
    ): GotoProvider<GotoProviderWithSeparatedGroupsResult<ToolchainItem>> {
      // A binding supplied through gotoToolchainBindingDataKey wins. Otherwise the binding comes
      // from the last editor, or else from the first editor layout of the last shown file view.
      // Only a visible editor's document is used.
      val selectedBinding = actionContext[gotoToolchainBindingDataKey] ?: run {
        val editor = actionContext.getLastEditorEntity()
                     ?: lastShownView(fileViewId)?.editorLayouts()?.firstOrNull()?.takeIfExists()?.editor
        val document = editor?.takeIf { it.visible }?.document

        // The fallbacks run in order: the document's related bindings, then the selected binding
        // from the first project root that yields one, then all bindings of the document's host.
        val bindings = document?.relatedToolchainBindings() ?: run {
          if (document != null) {
            logger.warn { "Missing toolchain binding for ${document.mediaType} document $document. Trying first project root toolchain." }
            // try to show at least something if binding is missing
            val fromFirstRoot = document.findProjectRoots().flatMapIterable(::selectedBindingFromRoot).take(1).toList()
            fromFirstRoot.takeIf { it.isNotEmpty() }
              ?: run {
                document.documentOrWorkspaceHost()?.let { hostId ->
                  logger.warn { "Missing toolchain binding for document $document. Trying first host toolchain." }
                  // An empty host list becomes null, so it is treated the same as no host.
                  ActiveToolchainBindEntity.byHost(hostId).takeIf { it.isNotEmpty() }
                }
              }
          }
          else null
        }
        // With no binding from any source, error throws IllegalStateException and no provider is
        // built.
        bindings?.firstOrNull() ?: error("Cannot show any suitable toolchain selector.")
      }
      // The descriptor is looked up by the binding's key. requireNotNull throws
      // IllegalArgumentException if none exists.
      val descriptor = requireNotNull(entity(ToolchainSettingsDescriptorEntity.key, selectedBinding.key)) {
        "Missing toolchain settings descriptor for ${selectedBinding.key}"
      }
      // The plugin scope is read from the composition local and shared by every saga the provider
      // launches.
      return ToolchainGotoProvider(selectedBinding, descriptor, getCurrent(localPluginScope))
    }

    private val logger = KLoggers.logger(ToolchainGotoProvider::class)
  }
}
