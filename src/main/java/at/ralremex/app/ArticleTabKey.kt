/*
 * Maps an index to key(rows[index]); an index outside rows throws.
 */
package at.ralremex.app

class ArticleTabKey(
	private val key: (SoldRow) -> Any,
	private val rows: List<SoldRow>
) : (Int) -> Any {
	override fun invoke(
		index: Int
	): Any {
		return key(rows[index])
	}
}
