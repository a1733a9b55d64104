// Stand-in for the host IDE's reactive queries: the body runs again on every database change.
package fleet.kernel.rete

import com.jetbrains.rhizomedb.Db
import kotlinx.coroutines.flow.map

class Match<T>(val value: T)

class Query<T>(val body: () -> T)

fun <T> query(body: () -> T) = Query(body)

fun <T> Query<T>.matchesFlow() = Db.version.map { Match(body()) }
