package at.ralremex.app

// ---------------- UI ----------------

enum class Screen { LOGIN, MODES, WAITER, TABLE, ORDER, DONE, CASH, MYORDERS, PRINTERS, HUB, TERMINAL, KASSE, KITCHEN, ARCHIV, MENUED, HELP, EMERGENCY }
