package app.healing

import androidx.compose.foundation.layout.FillElement
import java.util.concurrent.ExecutorService

/**
 * Full-screen scanner: a camera preview in a rounded box, with a prompt and a back button placed
 * after it in the same box.
 */
class QrScannerScreen(
    @JvmField val executor: ExecutorService,
    @JvmField val onResult: D2.e_2,
    @JvmField val lifecycleOwner: androidx.lifecycle.v_2,
    @JvmField val state: S.c0_2,
    @JvmField val onBack: D2.a_2,
) : D2.e_2 {

    override fun invoke(first: Any?, second: Any?): Any? {
        val composer = first as S.p_2
        if (((second as Number).toInt() and 3) != 2 || !composer.B()) {
            val baseModifier = e0.l_2.a
            val insetModifier = androidx.compose.foundation.layout.a_2.d(androidx.compose.foundation.layout.c_2.d(baseModifier, 1.0f))
            val spacing = 16f
            val boxModifier = androidx.compose.foundation.a_2.b(U0.q_2.i(insetModifier, I.e_2.a(spacing)), l0.s_2.b, l0.I_2.a)
            val boxPolicy = D.p_2.e(e0.b_2.d, false)
            val boxKey = composer.P
            val boxLocals = composer.m()
            val boxMaterialized = e0.a_2.d(composer, boxModifier)
            val nodeFactory = z0.j_2.b
            composer.Y()
            if (composer.O) {
                composer.l(nodeFactory)
            } else {
                composer.h0()
            }
            val setMeasurePolicy = z0.j_2.f
            S.d_2.X(setMeasurePolicy, composer, boxPolicy)
            val setLocals = z0.j_2.e
            S.d_2.X(setLocals, composer, boxLocals)
            val setKeyHash = z0.j_2.g
            if (composer.O || composer.K() != boxKey) {
                kotlin.jvm.internal.j_2.l(boxKey, composer, boxKey, setKeyHash)
            }
            val setModifier = z0.j_2.d
            S.d_2.X(setModifier, composer, boxMaterialized)

            // Camera preview factory is rebuilt only when its inputs change.
            composer.U(1467439963)
            // `or` evaluates all three checks on every pass, so the number of composer calls stays
            // the same whether or not an earlier one reports a change. state is not checked, so a
            // new state object alone keeps the factory built with the earlier one.
            val changed = composer.h(executor) or composer.f(onResult) or composer.h(lifecycleOwner)
            var factory = composer.K()
            if (changed || factory === S.l_2.a) {
                factory = CameraPreviewFactory(executor, lifecycleOwner, state, onResult, 0)
                composer.e0(factory)
            }
            val previewFactory = factory as D2.c_2
            composer.p(false)
            val fillMaxSize: FillElement = androidx.compose.foundation.layout.c_2.c
            // The preview is emitted before the column, so the prompt and button come after it
            // inside the same box.
            androidx.compose.ui.viewinterop.a_2.b(previewFactory, fillMaxSize, null, composer, 48)

            // The column fills the box with padding of 16, the same value as the corner radius.
            val columnModifier = androidx.compose.foundation.layout.a_2.i(fillMaxSize, spacing)
            val columnPolicy = D.t.a(D.j_2.e, e0.b_2.p, composer, 6)
            val columnKey = composer.P
            val columnLocals = composer.m()
            val columnMaterialized = e0.a_2.d(composer, columnModifier)
            composer.Y()
            if (composer.O) {
                composer.l(nodeFactory)
            } else {
                composer.h0()
            }
            S.d_2.X(setMeasurePolicy, composer, columnPolicy)
            S.d_2.X(setLocals, composer, columnLocals)
            if (composer.O || composer.K() != columnKey) {
                kotlin.jvm.internal.j_2.l(columnKey, composer, columnKey, setKeyHash)
            }
            S.d_2.X(setModifier, composer, columnMaterialized)
            val labelColor = l0.s_2.c
            P.J0_2.b(
                "Наведите камеру на QR-код",
                null, labelColor, 0L, null, N0.k.i, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                (composer.k(P.P0_2.a) as P.O0_2).j, composer, 196998, 0, 65498,
            )
            val buttonShape = I.e_2.a(12f)
            val buttonColors = P.l_2.a(l0.s_2.b(0.2f, labelColor), labelColor, composer)
            val buttonModifier = androidx.compose.foundation.layout.c_2.d(baseModifier, 1.0f)
            val buttonContent = ScannerLambdas.backButtonContent
            P.m0_2.b(onBack, buttonModifier, false, buttonShape, buttonColors, null, null, null, null, buttonContent, composer, 805306416, 484)
            // The first call closes the column and the second closes the outer box.
            composer.p(true)
            composer.p(true)
        } else {
            composer.P()
        }
        return Unit
    }
}
