/*
 * Holds a title and a growable list of untyped, nullable entries.
 */
package app.healing

class Section(val title: String) {
    val entries = ArrayList<Any?>()
}
