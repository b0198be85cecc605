package at.ralremex.app

/**
 * Data class, so copy() can change one field such as qty and keep the rest.
 */
data class KRow(val id:String, val name:String, val qty:Int, val oldest:Long, val category:String)
