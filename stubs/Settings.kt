// Stand-in for the host IDE's settings: each host's settings.json.
package fleet.common.settings

import fleet.common.document.document
import fleet.common.fs.FileAddress

fun getOrCreateHostSettingsFile(hostId: String) =
  FileAddress(hostId, listOf(".fleet", "settings.json")).also { document(it, "{}") }
