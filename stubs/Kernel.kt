// Stand-in for the host IDE's sagas: each is a coroutine launched in the plugin scope.
package fleet.kernel

import fleet.kernel.plugins.PluginScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun PluginScope.saga(vararg keys: Any, body: suspend CoroutineScope.() -> Unit) = launch(block = body)
