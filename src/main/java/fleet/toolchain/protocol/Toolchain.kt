/*
 * A toolchain is a file address plus string properties, and getGroup reads its "group" entry, or
 * null.
 */
package fleet.toolchain.protocol

import fleet.common.fs.FileAddress

data class Toolchain(val fileAddress: FileAddress, val properties: Map<String, String>)

fun getGroup(properties: Map<String, String>): String? = properties["group"]
