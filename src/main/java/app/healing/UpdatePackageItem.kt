/*
 * An immutable package name and text line pair, compared by value.
 */
package app.healing

data class UpdatePackageItem(
    val name: String,
    val line: String
)
