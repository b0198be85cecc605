package at.ralremex.app

/** Vorschau eines CSV-Imports: gültige Zeilen, Zeilenfehler und eine Meldung (leer = Datei lesbar). */
class CsvPlan(val rows: List<CsvRow>, val errors: List<String>, val message: String)
