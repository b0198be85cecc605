package at.ralremex.app

import kotlinx.coroutines.launch

/** Gemeinsamer Abschluss: Detail schließen, Bestellungen und ggf. Archiv neu laden. */
private fun refreshAfterDetailAction(scope: kotlinx.coroutines.CoroutineScope, lic: License, isArch: Boolean) {
    // Detail closes at once; the archive reloads only after the order reload finishes.
    Term.selId = null; scope.launch { Term.reload(lic); if (isArch) Term.loadArchive(lic) }
}

/** Gemeinsamer Lauf für eine Detail-Aktion: setzt `busy`, führt Aktion aus, zeigt Fehler, lädt neu, schließt Detail bei Erfolg. */
private fun runDetailAction(scope: kotlinx.coroutines.CoroutineScope, lic: License, block: suspend () -> String?) = scope.launch {
    // On error the detail stays open with the message shown; success clears `info`. Orders reload
    // either way.
    Term.busy = true; val e = block(); Term.busy = false; Term.info = e ?: ""; Term.reload(lic); if (e == null) Term.selId = null
}
