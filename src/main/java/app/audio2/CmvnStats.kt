/*
 * Pairs means and vars arrays; generated equals compares the arrays by reference.
 */
package app.audio2

data class CmvnStats(val means: FloatArray, val vars: FloatArray)
