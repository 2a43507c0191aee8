/*
 * A card that places its fixed content layout inside itself and sets a 25 dp corner radius.
 */
package app.quanonex.church.common.ui

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.addSubview
import app.quanonex.church.common.extension.android.color
import app.quanonex.church.common.extension.android.dp
import com.google.android.material.card.MaterialCardView

class CreateGroupCard @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : MaterialCardView(context, attributeSet, defStyleAttr) {

    init {
        addSubview(R.layout.create_group_card)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            outlineAmbientShadowColor = color(R.color.black_elevation)
            outlineSpotShadowColor = color(R.color.black_elevation)
        }
        radius = dp(25f)
        // The shadow colors and the larger 8 dp elevation apply only on P and above. Older
        // versions get 4 dp with default shadow colors.
        cardElevation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) dp(8f) else dp(4f)
    }
}
