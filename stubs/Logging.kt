// Stand-in for the host IDE's logging: warnings go to standard error.
package fleet.util.logging

import kotlin.reflect.KClass

class KLogger(val name: String?) {
  fun warn(message: () -> Any?) = System.err.println("WARN $name: ${message()}")
}

object KLoggers {
  fun logger(type: KClass<*>) = KLogger(type.simpleName)
}
