package app.healing

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The scanner's fixed composable slots. */
object ScannerLambdas {
    /** The label of QrScannerScreen's back button. */
    val backButtonContent: @Composable RowScope.() -> Unit = { Text("Назад") }
}
