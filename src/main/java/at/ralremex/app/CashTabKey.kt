package at.ralremex.app

/** Item key for a cash row. */
internal object CashTabKey : (CashRow) -> String {
    /**
     * The key depends only on the row name, so rows with equal names collide.
     */
    override fun invoke(row: CashRow): String = "c${row.name}"
}
