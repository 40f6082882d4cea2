@file:Suppress("UNCHECKED_CAST")

package cn.ralberel.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Row-content lambdas, each wrapped with a fixed Compose group key.
object `ComposableSingletons$UpdateScreenKt` {
    /**
     * Held in an object so each lambda is built once and the same instance is reused across
     * recompositions; the cast narrows the returned lambda to the RowScope content signature.
     */
    internal val lambda_1: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1573765741, false, ComposableSingletonsUpdateScreen1) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Each lambda gets its own key, and false creates the instance untracked.
     */
    internal val lambda_2: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1776831634, false, ComposableSingletonsUpdateScreen2) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_3: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-957399306, false, ComposableSingletonsUpdateScreen3) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_4: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1881154935, false, ComposableSingletonsUpdateScreen4) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_5: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(366507146, false, ComposableSingletonsUpdateScreen5) as Function3<RowScope, Composer, Int, Unit>
}
