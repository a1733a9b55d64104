// Stand-in for the host IDE's frontend locals.
package fleet.frontend

import fleet.kernel.plugins.PluginScope
import noria.Local

val localPluginScope = Local<PluginScope>()
