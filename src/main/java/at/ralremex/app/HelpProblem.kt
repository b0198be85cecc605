/*
 * Exposes the constructor's symptom and fix as problem and solution.
 */
package at.ralremex.app

class HelpProblem(symptom: String, fix: String) { val problem = symptom; val solution = fix }
