// Stand-in for the host IDE's action model: data keys, triggers, performing an action.
package noria.model

class DataKey<T>

class ActionContext(private val data: Map<DataKey<*>, Any>) {
  @Suppress("UNCHECKED_CAST")
  operator fun <T> get(key: DataKey<T>) = data[key] as T?
}

data class Trigger(val id: String)

object FleetActionIds {
  object ShowGotoToolchainPanel {
    val id = Trigger("ShowGotoToolchainPanel")
  }
}

fun performAction(actionContext: ActionContext, action: Trigger) = println("perform ${action.id}")
