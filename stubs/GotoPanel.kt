// Stand-in for the host IDE's goto panel API: the members that the toolchain chooser uses.
package fleet.frontend.ui.gotoPanel

import fleet.compose.theme.ThemeKey
import kotlinx.coroutines.flow.Flow
import noria.NoriaContext
import noria.model.ActionContext
import noria.model.Trigger

interface GotoProviderSearchOption

interface GotoProvider<R>

class GotoProviderWithSeparatedGroupsResult<T>(val groups: List<List<T>>, val query: String, val message: String?)

abstract class GotoProviderWithSeparatedGroups<T> : GotoProvider<GotoProviderWithSeparatedGroupsResult<T>> {
  abstract suspend fun search(queryText: String, options: Map<GotoProviderSearchOption, Boolean>, limit: Int): Flow<GotoProviderWithSeparatedGroupsResult<T>>
  abstract val reactive: Boolean
  abstract val indentItemsWithoutIcons: Boolean
  abstract fun itemName(item: T): String
  abstract fun tailText(item: T): String?
  abstract fun tailTooltip(item: T): String?
  abstract fun groupTitle(item: T): String?
  abstract fun itemIcon(item: T): ThemeKey<String>?
  abstract fun renderSuffixButton(noriaContext: NoriaContext, item: T)
  abstract fun T.isCurrentlySelected(): Boolean
  abstract fun NoriaContext.headerSuffixContent(result: GotoProviderWithSeparatedGroupsResult<T>?)
  abstract fun emptyText(): String
  abstract fun onConfirm(actionContext: ActionContext, confirmedItem: T): Boolean
}

interface GotoProviderFactory<R> {
  class ID(val id: String)

  val name: String
  val plaqueText: String?
  val trigger: Trigger
  val useSelectionForInitialQuery: Boolean
  fun NoriaContext.createProvider(actionContext: ActionContext): GotoProvider<R>
}
