/*
 * Suspending action that loads the archive for the given license through Term.
 */
package at.ralremex.app

suspend fun loadArchiveAction(license: License) {
    Term.loadArchive(license)
}
