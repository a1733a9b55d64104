// Stand-in for the host IDE's views and show options.
package fleet.frontend.layout

import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.Entity

data class ShowOpts(val showSettings: Boolean, val newTab: Boolean, val isPreview: Boolean, val productRoot: Any)

class ViewEntity(val viewId: String) : Entity

fun lastShownView(viewId: String) = Db.entities.filterIsInstance<ViewEntity>().lastOrNull { it.viewId == viewId }
