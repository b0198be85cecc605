package at.ralremex.app

private object OrderItemLabel : (TItem) -> CharSequence {
    /**
     * Example: quantity 2 and name "Tea" give the label "2× Tea".
     */
    override fun invoke(it: TItem): CharSequence = "${it.qty}× ${it.name}"
}
