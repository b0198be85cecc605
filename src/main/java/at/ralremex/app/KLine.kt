package at.ralremex.app

/**
 * Data class: identical fields compare equal, so duplicate entries cannot be told apart.
 */
data class KLine(val itemId:String, val name:String, val price:Double, val qty:Int, val hasDep:Boolean, val ret:Boolean)
