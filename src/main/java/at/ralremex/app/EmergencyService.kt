package at.ralremex.app

/** Vordergrund-Dienst des Notfallservers: hält CPU und WLAN wach, solange der Server läuft. */
class EmergencyService : HubService() {
    override val channelId = "ralremex_notfall"
    override val channelName = "Notfallmodus"
    override val title = "RalreMex Notfallserver"
    override val text = "Lokaler Server im WLAN läuft (Port ${Emergency.PORT})"
    // Eigene Id, damit die Benachrichtigung der Druckzentrale daneben bestehen bleibt.
    override val notificationId = 2
    override val lockTag = "ralremex:notfall"
}
