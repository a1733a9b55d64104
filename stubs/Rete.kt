// Stand-in for the host IDE's reactive queries: the body runs again on every database change.
package fleet.kernel.rete

import com.jetbrains.rhizomedb.Db
import kotlinx.coroutines.flow.map

class Match<T>(val value: T)

fun <T> query(body: () -> T) = body

fun <T> (() -> T).matchesFlow() = Db.version.map { Match(this()) }
