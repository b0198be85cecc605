package at.ralremex.app

// Auf Cent kaufmaennisch runden
fun r2(v:Double):Double = (Math.round(v*100.0)/100.0)
