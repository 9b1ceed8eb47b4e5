/*
 * Holds the data for an update preview, with its count and size as text plus its package items.
 */
package app.healing

data class UpdatePreviewModel(
    val mode: String,
    val title: String,
    val count: String,
    val size: String,
    val packages: ArrayList<UpdatePackageItem>,
)
