/*
 * Settings row that inflates setting_view into itself, with an optional icon, a title and an
 * information line that each hide when empty or blank, a switch, and top and bottom dividers. When
 * built from XML attributes, init reads the icon, tint, divider flags and start margins, texts and
 * ripple choice from the SettingView styleable. It then sets the row's vertical padding from
 * whether the information line ended up visible. Tapping the container flips the switch, and each
 * checked change of the switch is forwarded to onCheckedChangeListener.
 */
package app.quanonex.church.common.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.addSubview
import app.quanonex.church.common.extension.android.drawable
import app.quanonex.church.common.extension.android.dp
import app.quanonex.church.common.extension.android.setMarginStart
import app.quanonex.church.common.extension.android.setPaddingBottom
import app.quanonex.church.common.extension.android.setPaddingTop
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textview.MaterialTextView

class SettingView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attributeSet, defStyleAttr) {

    /**
     * Blank text, including whitespace only, sets GONE, so the row collapses to its remaining
     * lines.
     */
    var title: String
        get() = findViewById<MaterialTextView>(R.id.settingTitleTextView).text.toString()
        set(value) {
            findViewById<MaterialTextView>(R.id.settingTitleTextView).text = value
            findViewById<View>(R.id.settingTitleTextView).visibility = if (value.isNotBlank()) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

    /**
     * Follows the same blank rule as title; init reads the resulting visibility afterwards to
     * choose the padding.
     */
    var information: String
        get() = findViewById<MaterialTextView>(R.id.settingInfoTextView).text.toString()
        set(value) {
            findViewById<MaterialTextView>(R.id.settingInfoTextView).text = value
            findViewById<View>(R.id.settingInfoTextView).visibility = if (value.isNotBlank()) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

    var isChecked: Boolean
        get() = findViewById<SwitchMaterial>(R.id.settingSwitch).isChecked
        set(value) {
            findViewById<SwitchMaterial>(R.id.settingSwitch).isChecked = value
        }

    /**
     * Receives the new state after each switch change, including ones made through isChecked and
     * container taps; while null, changes go unreported.
     */
    var onCheckedChangeListener: ((Boolean) -> Unit)? = null

    /**
     * A null tintList keeps the image view's current tint rather than clearing it, and a null
     * drawable hides the image view.
     */
    fun setImageDrawable(drawable: Drawable?, tintList: ColorStateList? = null) {
        findViewById<AppCompatImageView>(R.id.settingsImageView).setImageDrawable(drawable)
        findViewById<AppCompatImageView>(R.id.settingsImageView).imageTintList = tintList
            ?: findViewById<AppCompatImageView>(R.id.settingsImageView).imageTintList
        findViewById<View>(R.id.settingsImageView).visibility = if (drawable != null) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    init {
        addSubview(R.layout.setting_view)

        // Attributes are read only when the view is built with an attribute set; a view created in
        // code keeps the layout file's own visibility, padding and background.
        attributeSet?.let {
            // An icon resource id of -1 marks an unset icon, which passes null to setImageDrawable
            // and hides the image, and an unset tint leaves the current tint. Each divider stays
            // hidden unless its flag is true, and its start margin defaults to 16dp.
            val typedArray = context.obtainStyledAttributes(it, R.styleable.SettingView, 0, 0)

            // Icon
            typedArray.getResourceId(0, -1).takeIf { resId -> resId != -1 }?.let { resId ->
                drawable(resId)
            }.let { icon ->
                setImageDrawable(icon, typedArray.getColorStateList(1))
            }

            // Top divider
            findViewById<View>(R.id.settingsViewTopDividerView).visibility = if (typedArray.getBoolean(5, false)) View.VISIBLE else View.GONE
            findViewById<View>(R.id.settingsViewTopDividerView).setMarginStart(typedArray.getDimension(6, dp(16f)).toInt())

            // Bottom divider
            findViewById<View>(R.id.settingsViewBottomDividerView).visibility = if (typedArray.getBoolean(3, false)) View.VISIBLE else View.GONE
            findViewById<View>(R.id.settingsViewBottomDividerView).setMarginStart(typedArray.getDimension(4, dp(16f)).toInt())

            // Title
            title = typedArray.getText(8)?.toString().orEmpty()

            // Information
            information = typedArray.getText(7)?.toString().orEmpty()

            // When true, the container background is cleared with resource 0 instead of getting
            // the ripple shape.
            val noRipple = typedArray.getBoolean(2, false)

            // Set paddings
            val padding  = if (findViewById<View>(R.id.settingInfoTextView).isVisible) dp(16) else dp(8)
            // This must run after information is assigned, because the padding depends on that
            // line's visibility: 16dp top and bottom when the information line is shown, and 8dp
            // when it is blank.
            findViewById<ConstraintLayout>(R.id.settingViewContainer).apply {
                setPaddingTop(padding)
                setPaddingBottom(padding)

                setBackgroundResource(
                    if (noRipple) {
                        0
                    } else {
                        R.drawable.shape_square_transparent_with_ripple
                    }
                )
            }

            // Recycled once every index has been read; the typed array must not be used after
            // this.
            typedArray.recycle()
        }

        // Taps on the container toggle the switch through onContainerClick.
        findViewById<ConstraintLayout>(R.id.settingViewContainer).setOnClickListener {
            onContainerClick()
        }

        findViewById<SwitchMaterial>(R.id.settingSwitch).setOnCheckedChangeListener { _, isChecked ->
            onCheckedChangeListener?.invoke(isChecked)
        }
    }

    private fun onContainerClick() {
        // The toggle goes through the switch's isChecked, so the switch's own listener reports the
        // new state to onCheckedChangeListener.
        isChecked = !isChecked
    }
}
