package com.norremex.app.face

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Memoized composable lambdas shared by the FaceScanView screen.
 */
@Suppress("UNCHECKED_CAST")
object ComposableSingletonsFaceScanView {

    /**
     * The first argument is the group key and false marks the lambda untracked; these bodies
     * capture only constants, so no state read here can trigger their recomposition.
     */
    internal val `lambda$-1383507861`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        -1383507861, false,
        @Composable { _: RowScope -> Text("Izinkan Kamera") }) as (RowScope, Composer, Int) -> Unit

    internal val `lambda$497521976`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        497521976, false,
        @Composable { _: RowScope -> Text("Batal", color = Color.White) }) as (RowScope, Composer, Int) -> Unit

    /**
     * Unlike the others this takes no RowScope, so it fits plain content slots rather than
     * row-scoped ones.
     */
    internal val `lambda$-1596749550`: (Composer, Int) -> Unit = composableLambdaInstance(
        -1596749550, false,
        @Composable {
            Text(
                "Sample tersimpan",
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                color = Color.White,
                fontSize = 9.5.sp
            )
        }) as (Composer, Int) -> Unit

    internal val `lambda$1350577244`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        1350577244, false,
        @Composable { _: RowScope ->
            Text("Rekam ulang wajah", color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp)
        }) as (RowScope, Composer, Int) -> Unit

    /**
     * Same text as the earlier "Batal" label but a separate instance with its own key, so the two
     * stay distinct groups.
     */
    internal val `lambda$-1414555126`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        -1414555126, false,
        @Composable { _: RowScope -> Text("Batal", color = Color.White) }) as (RowScope, Composer, Int) -> Unit
}
