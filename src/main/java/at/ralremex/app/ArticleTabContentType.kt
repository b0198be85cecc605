/*
 * Gives every row a null content type, so all rows share one type.
 */
package at.ralremex.app

object ArticleTabContentType : (SoldRow) -> Any? {
	override fun invoke(
		row: SoldRow
	): Any? {
		return null
	}
}
