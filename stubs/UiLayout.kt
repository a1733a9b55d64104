// Stand-in for the host IDE's dialog actions.
package fleet.frontend.ui.layout

import noria.model.Trigger

val closeDialogAction = Trigger("close dialog")
