/*
 * Suspending action that loads the accounts for the given license through Term.
 */
package at.ralremex.app

suspend fun loadAccountsAction(license: License) {
    Term.loadAccounts(license)
}
