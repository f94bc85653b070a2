package s0

import android.widget.EdgeEffect

/** Edge effect calls before API 31. */
object b_2 {
    fun a(effect: EdgeEffect, deltaDistance: Float, displacement: Float) = effect.onPull(deltaDistance, displacement)
}

/** Edge effect calls of API 31 and up. */
object c_2 {
    fun b(effect: EdgeEffect): Float = effect.distance

    fun c(effect: EdgeEffect, deltaDistance: Float, displacement: Float): Float =
        effect.onPullDistance(deltaDistance, displacement)
}
