/*
 * Suspending effect that reloads the accounts for the license through Term.loadAccounts.
 */
package at.ralremex.app

suspend fun loadAccountsEffect(license: License) {
    Term.loadAccounts(license)
}
