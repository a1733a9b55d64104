// Stand-in for the host IDE's UI context: it records the controls rendered into it.
package noria

import noria.model.ActionContext

class Local<T>

annotation class OptOutFromScopes

class Control(val label: String, val onClick: () -> Unit)

class NoriaContext(val actionContext: ActionContext, private val locals: Map<Local<*>, Any>) {
  val controls = mutableListOf<Control>()

  @Suppress("UNCHECKED_CAST")
  fun <T> getCurrent(local: Local<T>) = locals[local] as T
}
