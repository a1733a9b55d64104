// Stand-in for the host IDE's entity database: an in-memory list whose changes bump a version.
package com.jetbrains.rhizomedb

import kotlinx.coroutines.flow.MutableStateFlow

interface Entity

object Db {
  val entities = mutableListOf<Entity>()
  val version = MutableStateFlow(0)
  fun <T> change(body: () -> T): T = body().also { version.value++ }
}

class Attribute<E : Entity, V>(val type: Class<E>, val read: (E) -> V)

fun <E : Entity, V> entity(attribute: Attribute<E, V>, value: V): E? =
  Db.entities.filterIsInstance(attribute.type).firstOrNull { attribute.read(it) == value }

fun <E : Entity> E.takeIfExists(): E? = takeIf { it in Db.entities }
