// Stand-in for the host IDE's navigation: opens documents and prints where it would go.
package fleet.frontend.navigation

import fleet.common.document.DocumentEntity
import fleet.common.document.document
import fleet.common.fs.FileAddress
import fleet.frontend.layout.ShowOpts

const val fileViewId = "file"

fun <T> openTextDocument(file: FileAddress, body: (DocumentEntity) -> T) = body(document(file))

fun navigate(file: FileAddress, offset: Int, opts: ShowOpts) = println("navigate to $file at $offset, $opts")
