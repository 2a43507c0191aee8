package app.quanonex.church.common.ui.material

import com.google.android.material.shape.EdgeTreatment
import com.google.android.material.shape.ShapePath

class CircleEdgeTreatment(private val radius: Float) : EdgeTreatment() {
    override fun getEdgePath(length: Float, center: Float, interpolation: Float, shapePath: ShapePath) {
        val left = center - radius
        val right = center + radius

        // Half circle of the given radius around the center of the edge
        with(shapePath) {
            lineTo(left, 0f)
            // The arc starts at 180° (left point) and sweeps 180° through y = -radius; radius 10
            // at center 50 spans x 40 to 60.
            addArc(left, -radius, right, radius, 180f, 180f)
            lineTo(right, 0f)
        }
    }
}
