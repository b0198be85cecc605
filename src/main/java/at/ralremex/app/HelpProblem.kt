package at.ralremex.app

/**
 * Both strings are appended to HelpChapter.text() and so become searchable.
 */
class HelpProblem(val problem: String, val solution: String)
