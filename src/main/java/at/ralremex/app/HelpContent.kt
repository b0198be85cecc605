/*
 * Holds the app's help text as one read-only, ordered list of chapters, built once when the
 * singleton is first accessed and only read after that. Each chapter has an explicit number, a
 * title, an optional intro and either sections or problem/fix pairs. A section can combine a
 * title, body, bullets and note in any way. The last chapter has only an intro. Because many calls
 * leave out arguments, the constructors of the chapter, section and problem types must give those
 * parameters defaults. No code here formats, filters or sorts the text.
 */
package at.ralremex.app

// Anleitung für die RalreMex-App (Android-Stand 0.19). Die Inhalte sind
// statisch.
object HelpContent {

    /**
     * Chapter numbers are written as literal values rather than taken from the list position, and
     * they currently run from 1 to 16 in list order. Inserting or removing a chapter therefore
     * means renumbering every later one by hand. Cross-references inside the strings name chapters
     * by title, except chapter 12's note, which points to the next chapter and relies on the
     * emergency-mode chapter staying right after it. Some facts appear twice and must change
     * together: the receipt disclaimer (chapters 4 and 15), the PIN typo hint (2 and 14) and the
     * footer line on full receipts (2 and 6).
     */
    val chapters: List<HelpChapter> = listOf(
        HelpChapter(
            number = 1,
            title = "Was ist RalreMex?",
            intro = "RalreMex ist das Bestellsystem für Vereinsfeste. Kellner nehmen Bestellungen direkt am Tisch auf, das Terminal behält alle Bestellungen im Blick, bonieren und archiviert, die Kasse verkauft direkt an der Theke und die Küche sieht, was zubereitet werden muss. Diese App läuft auf Android-Handys und -Tablets; es gibt außerdem eine App für iPhone/iPad und eine Web-App im Browser – alle arbeiten mit denselben Daten.",
            sections = listOf(
                HelpSection(
                    title = "Wer macht was?",
                    bullets = listOf(
                        "Kellner: Bestellungen am Tisch aufnehmen, kassieren, ändern oder stornieren",
                        "Terminal: eingehende Bestellungen bonieren/drucken, kassieren, archivieren, Konten, Tisch-QR-Codes und Kellner verwalten",
                        "Kasse: Barverkauf an einer festen Theke mit Bondruck",
                        "Küche: offene Bestellungen anzeigen",
                        "Verwaltung: Speisekarte bearbeiten, Auswertung und großes Archiv, Druckerverwaltung",
                    ),
                ),
                HelpSection(
                    note = "Diese Anleitung beschreibt die Android-App im Stand 0.19. Einzelne Funktionen der iPhone-/iPad-App (z. B. Grundriss) gibt es noch nicht.",
                ),
            ),
        ),
        HelpChapter(
            number = 2,
            title = "Einrichtung",
            sections = listOf(
                HelpSection(
                    title = "Was ihr braucht",
                    bullets = listOf(
                        "Ein Android-Gerät pro Kellner, ein Tablet oder Handy als Terminal und ggf. als Kasse",
                        "Internet (WLAN oder Mobilfunk)",
                        "Bluetooth- oder LAN-Bondrucker für Küche, Theke oder Kasse",
                        "Die Lizenz-PIN eures Vereins (vom Vereinsverantwortlichen)",
                    ),
                ),
                HelpSection(
                    title = "Mit der Lizenz-PIN anmelden",
                    body = "Beim ersten Start fragt die App nach der Lizenz-PIN. Sie schaltet die Bestellungen, Speisekarte und das Archiv eures Vereins frei – andere Vereine sehen eure Daten nicht.",
                    bullets = listOf(
                        "PIN eingeben und „Freischalten“ antippen",
                        "Falsche PIN? Beim Vereinsverantwortlichen nachfragen, Tippfehler sind die häufigste Ursache",
                        "Über „Lizenz abmelden“ oben links in der Hauptübersicht kann man sich jederzeit abmelden, z. B. um das Gerät für ein anderes Fest umzustellen",
                    ),
                ),
                HelpSection(
                    title = "Hauptübersicht",
                    body = "Nach der Anmeldung zeigt die Hauptübersicht nur die Bereiche, die eure Lizenz freischaltet:",
                    bullets = listOf(
                        "Kellner, Terminal, Kasse, Küche als große Karten",
                        "Darunter „Verwaltung“: Speisekarte, Auswertung & großes Archiv, Druckerverwaltung, Druckzentrale",
                        "Oben rechts das Buch-Symbol öffnet diese Anleitung",
                        "Welche Funktionen eure Lizenz enthält, legt der Vereinsverantwortliche fest",
                    ),
                ),
                HelpSection(
                    title = "Bondrucker koppeln",
                    body = "Drucker werden einmalig pro Gerät eingerichtet: Hauptübersicht → Verwaltung → Druckerverwaltung.",
                    bullets = listOf(
                        "Bluetooth-Drucker: Bluetooth am Gerät einschalten, die App fragt beim ersten Mal nach der Berechtigung („Geräte in der Nähe“) – bitte erlauben",
                        "LAN-Drucker: braucht eine feste IP-Adresse im Netzwerk (im Router als Reservierung einrichten)",
                        "Mehrere Drucker lassen sich zu Stationen (z. B. „Theke“, „Küche“) zusammenfassen und beliebigen Speisekarten-Kategorien zuordnen",
                        "Bei der Station „Gesamtbon drucken“ ankreuzen, damit Kasse und Nachdruck den Gesamtbon dort drucken. Ohne Markierung wird der erste verbundene Drucker genommen",
                    ),
                    note = "Auf jedem Gesamtbon steht als letzte Zeile „bestellapp.example“. Küchen- und Kategoriebons haben keine Fußzeile und zeigen keine Preise.",
                ),
            ),
        ),
        HelpChapter(
            number = 3,
            title = "Kellner: Bestellungen aufnehmen",
            sections = listOf(
                HelpSection(
                    title = "Anmelden als Kellner",
                    bullets = listOf(
                        "Hauptübersicht → „Kellner – Bestellungen aufnehmen“",
                        "In der Liste „Wer bist du?“ den eigenen Namen antippen. Die Liste zeigt die aktiven Kellner (verwaltet im Terminal unter „QR & Kellner“)",
                        "Steht der Name nicht in der Liste, kann er unten eingetippt werden",
                    ),
                ),
                HelpSection(
                    title = "Tisch wählen und bestellen",
                    bullets = listOf(
                        "Tischnummer eingeben (1–9999), „Weiter“",
                        "Artikel mit „+“ hinzufügen, mit „−“ wieder wegnehmen. Ausgegraute Artikel sind gesperrt oder ausverkauft; „Noch n verfügbar“ zeigt den Restbestand",
                        "Mit „✎ Anmerkung“ (erscheint, sobald ein Artikel in der Bestellung ist) eine Notiz hinzufügen, z. B. „ohne Zwiebel“",
                        "Mit „Bestellen · €…“ abschicken. Die Speisekarte aktualisiert sich alle 30 Sekunden von selbst",
                    ),
                ),
                HelpSection(
                    title = "Sonderbon beim Bestellen",
                    body = "Bezahlt der Gast (teilweise) mit einem Sonderbon:",
                    bullets = listOf(
                        "„🎫 Sonderbon abziehen“ antippen",
                        "Pro Position die Menge einstellen, die über Sonderbon läuft, oder „Ganze Bestellung über Sonderbon“ einschalten",
                        "Diese Mengen zählen nicht zum Kassenbetrag. Küche und Bon sehen weiterhin die volle Menge",
                    ),
                ),
                HelpSection(
                    title = "Kassieren am Tisch",
                    body = "Nach „Bestellen“ erscheint der Bezahlbildschirm:",
                    bullets = listOf(
                        "„Zu zahlen“ zeigt den Betrag. Sagt der Gast „Mach 12“, diesen Betrag bei „Kunde sagt: Mach …“ antippen oder eintippen",
                        "Bei „Gegeben (€)“ das erhaltene Geld eintippen oder einen Vorschlag antippen – groß erscheint das Retourgeld",
                        "„🤝 Passt so – Trinkgeld“ bucht den ganzen Rest als Trinkgeld, der Umsatz bleibt unverändert",
                        "Beleg für den Gast: „📄 Papier“ oder „🧾 Digital (QR)“ – bei Digital erscheint nach „Fertig“ der QR-Code, den der Gast scannt",
                        "„✓ Fertig – Neuer Tisch“ beendet den Tisch. Die Bestellung bleibt für das Terminal sichtbar, dort wird sie archiviert",
                    ),
                ),
                HelpSection(
                    title = "Auf Konto buchen",
                    bullets = listOf(
                        "Am Bezahlbildschirm „📒 Auf Konto buchen (nicht kassieren)“: ein offenes Konto wählen oder mit „＋ Neues Konto“ eine Organisation (z. B. „FF Musterdorf“) oder einen Tisch anlegen. Optional ein Limit als Warnung",
                        "Der Betrag wird nicht kassiert, zählt aber zum Umsatz. Bezahlt wird später im Terminal unter „Konten“",
                        "Konten anlegen und buchen braucht eine Verbindung",
                    ),
                ),
                HelpSection(
                    title = "Rechnung teilen",
                    bullets = listOf(
                        "Am Bezahlbildschirm „✂ Rechnung teilen (mehrere Familien)“: Familie wählen und die Positionen antippen (je Tipp 1 Stück, „✕“ nimmt zurück). „Rest an …“ weist alles Übrige zu, mit „＋ Familie“ gibt es bis zu 6 Gruppen",
                        "„Weiter zum Bezahlen“: jede Familie zahlt ihren Teil mit dem normalen Rechner („💶 Zahlen“). „🧾“ zeigt vorab den Betrag der Familie als QR",
                        "Der Stand bleibt gespeichert, über „Meine offenen Bestellungen“ geht es jederzeit weiter. Nach der letzten Familie „Fertig – Neuer Tisch“",
                        "Teilen geht nicht bei Konto-Buchungen oder Bestellungen mit Teilstorno",
                    ),
                ),
                HelpSection(
                    title = "Sonderbon nachträglich",
                    bullets = listOf(
                        "„🎫 Sonderbon nachträglich“ am Bezahlbildschirm: Menge je Artikel wählen, die über Sonderbon bezahlt wird. Sie zählt nicht zum Betrag. In der Auswertung steht die Summe je Kellner (Reiter „Kellner“)",
                    ),
                ),
                HelpSection(
                    title = "Bons einlösen",
                    bullets = listOf(
                        "„🎫 Bons einlösen“ erscheint, wenn die Speisekarte Bon-Artikel enthält (oder immer als „Bon ohne Zuordnung“). Menge je Artikel wählen, den der Gast per Bon bezahlt",
                        "Die Menge wird aus der Rechnung genommen und als Bon-Position geführt; sie zählt nicht zum Betrag. Nicht möglich bei Konto, geteilter Rechnung oder wartender Bestellung",
                    ),
                ),
                HelpSection(
                    title = "Folgeartikel",
                    bullets = listOf(
                        "Hat ein Artikel Folgeartikel (in der Speisekarte festgelegt, z. B. Wein → Gläser), erscheint beim Antippen von „+“ die Frage „Dazu zu …?“. Anzahl eintragen und „übernehmen“ oder „Nein danke“",
                    ),
                ),
                HelpSection(
                    title = "Bestellung ändern oder stornieren",
                    bullets = listOf(
                        "„✎ Ändern“: pro Artikel die Menge mit „−“ / „+“ wählen und bestätigen (Teilstorno). Noch nicht bonierte Mengen werden entfernt, bereits bonierte per Gegenbuchung (Minus-Zeile) abgezogen. Die Liste zeigt, wie viel davon schon zubereitet war",
                        "„✕ Stornieren“ storniert die ganze Bestellung (mit Rückfrage)",
                        "Wird alles storniert und der Betrag ist 0, gilt die Bestellung als storniert",
                    ),
                ),
                HelpSection(
                    title = "Meine offenen Bestellungen",
                    bullets = listOf(
                        "Auf der Tischwahl: „📋 Meine offenen Bestellungen“ zeigt die eigenen, noch nicht archivierten Bestellungen der letzten 12 Stunden",
                        "Antippen öffnet den Bezahlbildschirm, dort ist auch Ändern und Stornieren möglich",
                    ),
                    note = "Bestellungen, die noch auf Verbindung warten (Offline-Warteschlange), lassen sich erst nach dem Senden ändern oder stornieren.",
                ),
            ),
        ),
        HelpChapter(
            number = 4,
            title = "Terminal: die Kommandozentrale",
            intro = "Das Terminal ist für das Gerät am Ausschank gedacht und hat oben fünf Reiter: Offen | Archiv | Konten | Sonderbon | QR & Kellner.",
            sections = listOf(
                HelpSection(
                    title = "Reiter „Offen“",
                    bullets = listOf(
                        "Links steht „Artikel offen“ – alle noch nicht bonierten Artikel, nach Kategorie. Rechts sind die Tische als Kacheln",
                        "Eine Kachel antippen öffnet die Bestellung. Dort kann man je Kategorie drucken & bonieren („Alles drucken & bonieren“), später einzelne Kategorien oder den Gesamtbon erneut drucken",
                        "„Bezahlt – archivieren“ bonierte und archiviert in einem Schritt: noch nicht bonierte Positionen werden dabei gedruckt (wenn ein Drucker bereit ist) und die Bestellung wird abgeschlossen",
                        "Bei Selbstbestellungen von Gästen steht „Selbstbestellung (Gast)“ – noch zu kassieren. Der weitere Ablauf ist derselbe",
                        "In jeder Bestellung gibt es „↩ Artikel stornieren (Teilstorno)“: Menge je Artikel wählen und bestätigen",
                        "Stornierte Bestellungen erscheinen rot. Hat ein Kellner storniert, bleibt die Kachel, bis „Storno bestätigen & archivieren“ gedrückt wird",
                    ),
                ),
                HelpSection(
                    title = "Digitaler Kassenzettel",
                    bullets = listOf(
                        "In jeder Bestellung gibt es „🧾 Digitaler Kassenzettel (QR)“. Der Gast scannt den Code und sieht den Zettel am Handy",
                        "Es ist eine Zahlungsbestätigung und kein Beleg im Sinne der Registrierkassenpflicht",
                    ),
                ),
                HelpSection(
                    title = "Reiter „Archiv“",
                    bullets = listOf(
                        "Zeigt die bezahlten und stornierten Bestellungen mit Zeitraum, Suche nach Tisch oder Kellner und Export (siehe Kapitel „Auswertung & großes Archiv“)",
                    ),
                ),
                HelpSection(
                    title = "Reiter „Konten“",
                    bullets = listOf(
                        "Zeigt offene Konten (z. B. Vereine oder Gruppen, die später zahlen) mit der Summe ihrer Bestellungen",
                        "„Abrechnen“ erfasst die Zahlung (Bar oder Überweisung, kassiert von, Notiz). „Wieder öffnen“ macht eine Abrechnung rückgängig",
                        "Pro Konto gibt es „⬇ CSV“ und „📄 PDF“ (Kontoauszug zum Speichern, Teilen oder Drucken). Dieselben Auszüge und eine Gesamtübersicht aller Konten stehen in der Auswertung im Reiter „Abrechnung“. Mit „Konto suchen“ lässt sich die Liste filtern",
                        "Kellner buchen eine Bestellung mit „📒 Auf Konto buchen“ auf ein Konto (siehe Kapitel „Kellner“).",
                    ),
                ),
                HelpSection(
                    title = "Reiter „Sonderbon“",
                    bullets = listOf("Siehe Kapitel „Sonderbons“"),
                ),
                HelpSection(
                    title = "Reiter „QR & Kellner“",
                    bullets = listOf(
                        "Selbstbestellung für Gäste pausieren oder wieder freigeben",
                        "Anzahl Tische einstellen und pro Tisch den QR-Code anzeigen",
                        "„Alle QR-Codes als PDF“: druckfertig, 8 Codes pro A4-Seite – speichern, teilen oder drucken",
                        "Küchen-Link: für ein Küchen-Tablet im Browser (ohne Anmeldung); kopieren oder als QR-Code anzeigen",
                        "Kellner anlegen, aktiv/deaktiviert schalten oder löschen. Nur aktive Kellner erscheinen bei „Wer bist du?“",
                    ),
                ),
            ),
        ),
        HelpChapter(
            number = 5,
            title = "Gäste können selbst bestellen (QR-Code am Tisch)",
            intro = "Optional können Gäste direkt am Tisch per QR-Code selbst bestellen – ohne Anmeldung. Bezahlt wird weiterhin bar durch den Kellner.",
            sections = listOf(
                HelpSection(
                    title = "Einrichten",
                    bullets = listOf(
                        "Terminal → Reiter „QR & Kellner“",
                        "Anzahl Tische einstellen, dann pro Tisch den QR-Code anzeigen oder alle als PDF drucken und laminieren",
                        "Den Code am jeweiligen Tisch gut sichtbar anbringen",
                        "Voraussetzung: Die Lizenz enthält die Funktion „Kellner“",
                    ),
                ),
                HelpSection(
                    title = "Ablauf für den Gast",
                    bullets = listOf(
                        "Code scannen, Artikel wählen, Bestellung abschicken",
                        "Der Gast sieht eine Bestätigung mit dem Gesamtbetrag und dem Hinweis, bar zu zahlen",
                    ),
                ),
                HelpSection(
                    title = "Pausieren",
                    body = "Wird es zu voll, lässt sich die Selbstbestellung kurzfristig sperren: Terminal → „QR & Kellner“ → „Pausieren“. Gäste sehen dann einen Hinweis. Kellner-Bestellungen sind nicht betroffen.",
                    note = "Die Tisch-Zuordnung steckt in der Internetadresse jedes QR-Codes. Ändert sich eure Web-App-Adresse, müssen die gedruckten Codes neu erzeugt werden.",
                ),
            ),
        ),
        HelpChapter(
            number = 6,
            title = "Kasse",
            intro = "Die Kasse ist für den Barverkauf an einer festen Theke gedacht (Bar-Zahlung statt Tischbestellung).",
            sections = listOf(
                HelpSection(
                    title = "Verkaufen",
                    bullets = listOf(
                        "Artikel antippen, Gesamtbetrag wird berechnet. „Leeren“ verwirft den Warenkorb",
                        "Pfand: Artikel mit Pfand zeigen „Pfand ×n“; „♻ Pfand zurück“ nimmt Pfand zurück",
                        "„Bezahlen“ öffnet den Rechner mit „Mach …“, Gegeben, Retourgeld, Trinkgeld und „Passt so“ (wie beim Kellner)",
                        "Beleg für den Gast: „📄 Papier“ oder „🧾 Digital (QR)“. Bei Digital entfällt der Papier-Gesamtbon, Einzelbons werden wie gewohnt gedruckt",
                        "Tagesumsatz und Anzahl der Verkäufe stehen oben",
                    ),
                ),
                HelpSection(
                    title = "Was wird gedruckt?",
                    body = "Über das Bon-Symbol oben:",
                    bullets = listOf(
                        "„Einzelbons“: jedes Stück bekommt einen eigenen Bon (20 Bier = 20 Bons), ohne Preis",
                        "„Gesamtbon“: ein Bon mit allen Positionen, Preisen und der Fußzeile „bestellapp.example“",
                        "Sind beide aus, wird nichts gedruckt – der Verkauf wird trotzdem verbucht",
                        "Der Drucker wird in der Druckerverwaltung bei der Station mit „Gesamtbon drucken“ festgelegt. Die Einstellung gilt für dieses Gerät",
                    ),
                ),
                HelpSection(
                    title = "Rücknahme",
                    bullets = listOf(
                        "„↩ Rücknahme“ einschalten, dann Artikel antippen: sie liegen als rote Minus-Zeile im Warenkorb (z. B. Ware oder Pfand zurück)",
                        "Ist der Betrag negativ, steht „Auszuzahlen“ statt „Zu zahlen“. Der Tagesumsatz sinkt entsprechend",
                    ),
                ),
                HelpSection(
                    title = "Mehrere Kassen",
                    bullets = listOf("Über „Diese Kasse heißt“ einen Namen wählen („Kasse 1/2/3“ oder eigener Name) – jede Kasse führt ihren eigenen Tagesumsatz"),
                ),
                HelpSection(
                    title = "Kassen-Archiv",
                    bullets = listOf(
                        "„📋 Archiv“ zeigt die eigenen Verkäufe (Heute oder 7 Tage), mit Suche nach Artikel",
                        "Verkauf antippen: „🖨 Bon erneut“ druckt den Gesamtbon noch einmal, „🧾“ zeigt den digitalen Kassenzettel",
                        "Einzelne Artikel lassen sich teilstornieren (Menge wählen, bestätigen). Ganze Verkäufe lassen sich stornieren – sie bleiben im Archiv sichtbar, zählen aber nicht mehr zum Umsatz",
                    ),
                ),
                HelpSection(
                    title = "Ohne Netz",
                    bullets = listOf("Ist kurz kein Internet da, wird der Verkauf auf dem Gerät gespeichert („⏳ Offline gespeichert“) und später automatisch gesendet. Die App dabei nicht schließen. Digitale Belege gehen erst nach dem Senden"),
                ),
            ),
        ),
        HelpChapter(
            number = 7,
            title = "Küchenanzeige",
            intro = "Zeigt der Küchencrew alle offenen Artikel, ohne dass ein Bon gedruckt werden muss.",
            sections = listOf(
                HelpSection(
                    bullets = listOf(
                        "Hauptübersicht → „Küche – offene Bestellungen“. Die Anzeige aktualisiert sich automatisch",
                        "Gezeigt wird je Artikel die Gesamtmenge; lange offene Positionen werden rot hervorgehoben",
                        "Kassenverkäufe (Barverkauf) werden bewusst ausgeblendet – die Küche sieht nur, was zubereitet werden muss",
                        "Für ein Küchen-Tablet ohne Anmeldung gibt es außerdem den Küchen-Link im Browser (Terminal → „QR & Kellner“)",
                    ),
                ),
            ),
        ),
        HelpChapter(
            number = 8,
            title = "Sonderbons",
            intro = "Für Gruppen- oder Sammelbestellungen, bei denen nicht jeder Artikel einzeln erfasst werden soll (z. B. „20× Essen, 15× Getränk“ für einen Ausflug).",
            sections = listOf(
                HelpSection(
                    bullets = listOf(
                        "Terminal → Reiter „Sonderbon“",
                        "Anzahl Essen/Getränke und den Preis pro Stück eintragen, optional einen Freitext",
                        "Beim Drucken entstehen die einzelnen Bons plus ein Gesamtbon mit Summen je Bon-Typ und Gesamtbetrag. Die Bons lassen sich auch als PDF (A4-Bogen zum Zuschneiden) speichern, teilen oder drucken",
                        "Sonderbons erscheinen im großen Archiv im Reiter „Sonderbons“ und in der Bon-Bilanz",
                    ),
                    note = "Nicht zu verwechseln mit der Sonderbon-Markierung einzelner Artikel in einer normalen Kellner-Bestellung (z. B. „2 von 5 Bier“), siehe Kapitel „Kellner“.",
                ),
            ),
        ),
        HelpChapter(
            number = 9,
            title = "Auswertung & großes Archiv",
            intro = "Erreichbar über Hauptübersicht → „Auswertung & großes Archiv“ (auch ohne Terminal-Funktion) und im Terminal-Reiter „Archiv“.",
            sections = listOf(
                HelpSection(
                    title = "Zeitraum und Ansichten",
                    bullets = listOf(
                        "Zeitraum: Heute / Woche / Monat / Eigener (frei gewählter Von–Bis-Zeitraum)",
                        "Reiter für Bestellungen, Tagesumsatz, Kellner, Artikel, Sonderbons und Abrechnung",
                        "Bezahlt und Storniert sind getrennt – Stornos verfälschen den Umsatz nicht",
                        "Das Umsatz-Banner zeigt Gesamtumsatz, Anzahl, Pfand, Trinkgeld und über Sonderbon abgedeckte Beträge getrennt",
                    ),
                ),
                HelpSection(
                    title = "Einzelne Bestellung",
                    bullets = listOf(
                        "Antippen zeigt Artikel, Mengen, Anmerkungen und Trinkgeld",
                        "„Bon erneut drucken“ druckt den Gesamtbon noch einmal (nicht bei stornierten Bestellungen; ein Drucker muss verbunden sein)",
                        "„Digitaler Kassenzettel (QR)“ für den Gast",
                        "Storno und Teilstorno sind möglich",
                    ),
                ),
                HelpSection(
                    title = "Abrechnung (Kassensturz)",
                    bullets = listOf(
                        "Je Kellner und Kasse das Wechselgeld zu Beginn eintragen, am Ende optional den gezählten Betrag",
                        "Die App rechnet Barumsatz (ohne Sonderbons und Trinkgeld, Pfand inklusive), Soll in der Kasse und die Differenz aus. Die Eingaben werden gespeichert und gelten auch in der Web-App",
                        "Ist die Musigkassa-Schnittstelle aktiviert, sendet „An Musigkassa senden“ den Barumsatz des gewählten Zeitraums",
                    ),
                ),
                HelpSection(
                    title = "Exportieren",
                    bullets = listOf(
                        "„Exportieren“ erzeugt eine CSV-Tabelle oder ein PDF. Am Ende steht eine Zusammenfassung „Verkaufte Artikel“",
                        "Die Datei lässt sich direkt am Gerät speichern, teilen (z. B. per E-Mail) oder drucken",
                    ),
                ),
            ),
        ),
        HelpChapter(
            number = 10,
            title = "Speisekarte bearbeiten",
            intro = "Hauptübersicht → „Speisekarte bearbeiten“ (auch ohne Terminal-Funktion).",
            sections = listOf(
                HelpSection(
                    bullets = listOf(
                        "Artikel anlegen, bearbeiten oder löschen, inkl. frei wählbarer Kategorie",
                        "Verfügbarkeit ein-/ausschalten, z. B. wenn etwas ausverkauft ist",
                        "Optional ein Stückzahl-Limit oder ein Zeit-Timer, nach dem ein Artikel automatisch wieder freigegeben wird",
                        "Pfand: pro Artikel „hat Pfand“ aktivieren; die Pfandhöhe gilt global",
                        "Bon-Artikel und Folgeartikel lassen sich im Artikel-Formular festlegen",
                    ),
                ),
                HelpSection(
                    title = "CSV importieren und exportieren",
                    bullets = listOf(
                        "„CSV“: „Exportieren“ erzeugt eine Tabelle (Excel), „Importieren“ liest sie wieder ein – ideal für jährlich wiederkehrende Feste",
                        "Spalten: Kategorie; Name; Preis; Pfand (Ja/Nein); Limit; Verfügbar (Ja/Nein). Der Preis darf mit Komma geschrieben werden",
                        "Artikel werden über Kategorie + Name zugeordnet: vorhandene werden aktualisiert, neue angelegt. Es wird nichts gelöscht",
                        "Vor dem Übernehmen zeigt eine Vorschau, was neu und was geändert ist",
                    ),
                ),
            ),
        ),
        HelpChapter(
            number = 11,
            title = "Druckzentrale (automatisch drucken)",
            intro = "Ein Gerät übernimmt das Drucken für alle Stationen – auch wenn niemand am Terminal steht. Eingehende Bestellungen werden automatisch je Kategorie an den Bondrucker der jeweiligen Station gesendet.",
            sections = listOf(
                HelpSection(
                    title = "Einrichten",
                    bullets = listOf(
                        "Hauptübersicht → „Druckerverwaltung“: jeder Station (z. B. Küche, Ausschank) den passenden Drucker zuweisen",
                        "Hauptübersicht → „Druckzentrale“ öffnen; sie zeigt Status, Stationen und ein Protokoll",
                        "Pro Fest nur EINE Druckzentrale starten, sonst wird doppelt gedruckt",
                    ),
                ),
                HelpSection(
                    title = "Während des Festes",
                    bullets = listOf(
                        "Das Gerät sollte am Strom hängen. Die Druckzentrale läuft als Dienst mit Benachrichtigung („Bestellungen werden automatisch gedruckt“) und arbeitet auch bei dunklem Bildschirm weiter",
                        "Schlägt ein Druck fehl, steht er im Protokoll und kann erneut gesendet werden",
                    ),
                ),
            ),
        ),
        HelpChapter(
            number = 12,
            title = "Offline-Warteschlange",
            intro = "Zeltfeste haben oft schlechtes WLAN. Bestellungen der Kellner und Verkäufe der Kasse gehen deshalb nicht verloren, wenn kurz kein Netz da ist.",
            sections = listOf(
                HelpSection(
                    bullets = listOf(
                        "Schlägt das Senden wegen fehlender Verbindung fehl, wird die Bestellung auf dem Gerät gespeichert. Der Bildschirm zeigt „Offline gespeichert“",
                        "Oben erscheint ein oranger Balken mit der Anzahl der wartenden Einträge. Sie werden alle 15 Sekunden automatisch gesendet; „Jetzt senden“ löst es sofort aus",
                        "Nach dem erfolgreichen Senden erscheint kurz ein grüner Balken",
                        "Trinkgeld, das bei einer wartenden Bestellung erfasst wird, wird mitgesendet",
                        "Ändern, Stornieren und der digitale Kassenzettel gehen erst, wenn die Bestellung gesendet ist",
                        "Lehnt der Server einen Eintrag ab, bleibt er sichtbar („abgelehnt“) und geht nicht verloren – bitte dem Support melden",
                    ),
                    note = "Die App nicht schließen, solange der orange Balken zu sehen ist. Fällt das Internet länger aus, hilft der Notfallmodus (nächstes Kapitel).",
                ),
            ),
        ),
        HelpChapter(
            number = 13,
            title = "Notfallmodus (lokaler Server)",
            intro = "Fällt das Internet länger aus, kann ein Terminal-Gerät im WLAN zum lokalen Server werden. Kellner bestellen weiter, Terminal, Kasse und Druckzentrale arbeiten mit den lokalen Daten.",
            sections = listOf(
                HelpSection(
                    title = "Vorbereitung",
                    bullets = listOf(
                        "Das Terminal-Gerät braucht eine Lizenz mit der Funktion „Terminal“ und sollte am Strom hängen",
                        "Am besten vor dem Fest einmal mit Internet „Notfallserver starten“ drücken, damit Speisekarte und Kellner gespeichert sind",
                        "In den Android-Einstellungen die Akku-Optimierung für RalreMex ausschalten, sonst kann das Gerät den Server im Hintergrund beenden",
                    ),
                ),
                HelpSection(
                    title = "Server starten",
                    bullets = listOf(
                        "Hauptübersicht → Verwaltung → „Notfallmodus“ → „Notfallserver starten“",
                        "Das Gerät muss im WLAN sein (oder einen Hotspot anbieten). Die Adresse (z. B. http://192.168.1.20:8787) und ein QR-Code erscheinen groß am Bildschirm",
                        "Pro Fest nur EIN Notfallserver im WLAN",
                    ),
                ),
                HelpSection(
                    title = "Kellner verbinden",
                    bullets = listOf(
                        "Android-App: auf dem Anmeldebildschirm „📡 Kein Internet? Notfallmodus“, IP-Adresse eingeben, „Verbinden“",
                        "Web-App oder iPhone: Adresse im Browser öffnen bzw. QR-Code scannen",
                        "Ein roter Balken zeigt, dass der Notfallmodus aktiv ist",
                    ),
                ),
                HelpSection(
                    title = "Einschränkungen",
                    bullets = listOf(
                        "Kellner können bestellen und stornieren. Ändern, Auf Konto, Bons, Rechnung teilen und digitaler Kassenzettel gehen im Notfallmodus nicht",
                        "Terminal, Kasse und Druckzentrale laufen auf dem Server-Gerät mit den lokalen Daten weiter",
                    ),
                ),
                HelpSection(
                    title = "Beenden & synchronisieren",
                    bullets = listOf(
                        "Wenn das Internet wieder da ist: „Notfallmodus beenden & synchronisieren“. Alle lokalen Bestellungen werden zum Server übertragen",
                        "Klappt das nicht sofort, bleiben sie gespeichert und werden automatisch erneut gesendet, solange die App geöffnet ist",
                        "Danach melden sich die Kellner wieder normal an",
                    ),
                    note = "Bestellungen gehen dabei nicht doppelt ein: jede hat eine feste Kennung.",
                ),
            ),
        ),
        HelpChapter(
            number = 14,
            title = "Häufige Probleme",
            problems = listOf(
                HelpProblem(
                    symptom = "Umlaute auf dem Bon falsch oder fehlen",
                    fix = "Druckerverwaltung → „Zeichensatz“: Standard „Ersatz“ druckt ae/oe/ue. Probiere CP858, CP850 oder Windows-1252 und prüfe mit dem Testdruck.",
                ),
                HelpProblem(
                    symptom = "Lizenz abgelaufen",
                    fix = "Beim Anmelden und beim App-Start wird der Ablauf geprüft. Zwei Wochen vorher erscheint ein Hinweis in der Hauptübersicht. Verlängerung über bestellapp.example.",
                ),
                HelpProblem(
                    symptom = "Drucker verbindet nicht",
                    fix = "Bluetooth am Gerät prüfen und die Berechtigung „Geräte in der Nähe“ erlauben. Drucker in der Druckerverwaltung neu koppeln. Bei LAN-Drucker prüfen, ob sich die IP-Adresse geändert hat.",
                ),
                HelpProblem(
                    symptom = "Nichts wird gedruckt",
                    fix = "Prüfen, ob in der Druckerverwaltung der Station ein verbundener Drucker zugewiesen ist. In der Kasse: ist „Einzelbons“ oder „Gesamtbon“ eingeschaltet? Bei der Druckzentrale: läuft nur ein Gerät?",
                ),
                HelpProblem(
                    symptom = "Speisekarte zeigt alte Artikel",
                    fix = "Kurz warten (sie aktualisiert sich automatisch) oder die App einmal schließen und neu öffnen.",
                ),
                HelpProblem(
                    symptom = "Login mit Lizenz-PIN klappt nicht",
                    fix = "PIN beim Vereinsverantwortlichen erfragen statt zu raten. Tippfehler sind die häufigste Ursache.",
                ),
                HelpProblem(
                    symptom = "Mein Name fehlt bei „Wer bist du?“",
                    fix = "Der Kellner ist vermutlich deaktiviert. Im Terminal unter „QR & Kellner“ wieder aktivieren oder den Namen unten eintippen.",
                ),
                HelpProblem(
                    symptom = "Bestellung falsch abgeschickt",
                    fix = "Im Bezahlbildschirm „✕ Stornieren“ oder „✎ Ändern“ nutzen, oder später unter „Meine offenen Bestellungen“.",
                ),
                HelpProblem(
                    symptom = "Kellner-Storno am Terminal als rote Kachel sichtbar",
                    fix = "Ganz normal: bleibt so, bis „Storno bestätigen & archivieren“ gedrückt wird.",
                ),
                HelpProblem(
                    symptom = "Orange Balken „offline gespeichert“",
                    fix = "Internet prüfen. Die Einträge werden automatisch gesendet, sobald wieder Verbindung besteht. App nicht schließen.",
                ),
                HelpProblem(
                    symptom = "Gäste können nicht selbst bestellen",
                    fix = "Prüfen, ob die Selbstbestellung unter „QR & Kellner“ pausiert ist oder die Lizenz die Funktion „Kellner“ nicht enthält.",
                ),
                HelpProblem(
                    symptom = "Gast-QR-Code zeigt „Website nicht erreichbar“",
                    fix = "Terminal → „QR & Kellner“: Code neu erzeugen und ausdrucken.",
                ),
                HelpProblem(
                    symptom = "Hauptübersicht zeigt nur einzelne Bereiche",
                    fix = "Die Lizenz enthält diese Funktion nicht. Beim Vereinsverantwortlichen nachfragen – er kann sie freischalten. Die Änderung kommt beim nächsten Anmelden an.",
                ),
                HelpProblem(
                    symptom = "Export lässt sich nicht speichern",
                    fix = "Beim Speichern einen Ordner wählen, in den die App schreiben darf (z. B. „Downloads“). Alternativ „Teilen“ nutzen und per E-Mail senden.",
                ),
            ),
        ),
        HelpChapter(
            number = 15,
            title = "Kurzer rechtlicher Hinweis",
            intro = "Kleine Vereinsfeste (von Vereinsmitgliedern getragen, ohne professionellen Gastro-Betrieb, innerhalb der gesetzlichen Stundengrenze pro Jahr) sind in Österreich in der Regel von der Registrierkassenpflicht ausgenommen. Ob euer Fest diese Voraussetzungen erfüllt, muss der Verein selbst prüfen – RalreMex ist ein Bestellsystem und keine Steuerberatung.",
            sections = listOf(
                HelpSection(
                    note = "Diese Anleitung ersetzt keine steuerliche oder rechtliche Beratung. Bei Unsicherheit bitte den Vereinssteuerberater oder das Finanzamt fragen. Der digitale Kassenzettel ist eine Zahlungsbestätigung und kein Beleg im Sinne der Registrierkassenpflicht.",
                ),
            ),
        ),
        HelpChapter(
            number = 16,
            title = "Support & Kontakt",
            intro = "Bei Fragen, Problemen während des Fests oder Wünschen für neue Funktionen: den Vereinsverantwortlichen oder RalreMex über bestellapp.example kontaktieren. Lizenzen anfragen oder verlängern: ebenfalls über bestellapp.example.",
        ),
    )
}
