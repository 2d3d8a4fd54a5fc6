/*
 * Function object that looks up an Android Context in Koin on each call, passing along the
 * optional qualifier and parameters.
 */
package chat.ramble.connection.ble

import android.content.Context

import org.koin.core.annotation.KoinInternalApi
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

@OptIn(KoinInternalApi::class)
class ContextLookup(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> Context {
    override fun invoke(): Context {
        // A scope component resolves from its own scope; any other component falls back to the
        // root scope.
        val koin = when (component) {
            is KoinScopeComponent -> component.scope
            else                  -> component.getKoin().scopeRegistry.rootScope
        }
        return koin.get(Context::class, qualifier, parameters)
    }
}
