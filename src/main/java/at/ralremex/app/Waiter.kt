package at.ralremex.app

/** Kellner (aktiv) wie ihn Api.loadWaiters liefert. */
data class Waiter(val id: String, val name: String)
