/*
 * Bundles a list of TOrder values with six totals and two integer counts.
 */
package at.ralremex.app

data class AStats(val list:List<TOrder>,val rev:Double,val dep:Double,val tip:Double,val sb:Double,val bon:Double,val part:Double,val pc:Int,val count:Int)
