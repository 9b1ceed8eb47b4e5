/*
 * Draws the app logo drawable as a square whose side is the given number of dp, e.g. 48 gives 48 ×
 * 48 dp.
 */
package app.healing

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.fennemex.android.R

@Composable
fun AppLogo(size: Int) {
    Image(painterResource(R.drawable.app_logo), contentDescription = "logo", modifier = Modifier.size(size.dp))
}
