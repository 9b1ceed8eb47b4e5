/*
 * Suspends to emit a single starting value, 0f, into the given collector.
 */
package app.healing

import kotlinx.coroutines.flow.FlowCollector

private suspend fun InitialValueEmitter(it: FlowCollector<Float>) {
    it.emit(0f)
}
