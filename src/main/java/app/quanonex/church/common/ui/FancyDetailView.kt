/*
 * Shows a detail screen with a large picture, a content card holding title, subtitle and
 * description, and a status bar and toolbar strip that fades in as the content scrolls up. The
 * layout fancy_detail_view is inflated into this FrameLayout, and children added after that are
 * placed inside the content card. Each scroll change runs four updates in a fixed order: status
 * bar tint, toolbar elevation, overlay alpha, and the crossfade between the title and the toolbar
 * strip. All four compare on-screen positions with the height of statusAndToolbarContainer.
 * Callers fill the text through updateUI and the picture through one of the updateImage overloads.
 */
package app.quanonex.church.common.ui

import android.animation.AnimatorSet
import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.doOnLayout
import androidx.core.view.isVisible
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.*
import app.quanonex.church.common.extension.android.animation.*
import app.quanonex.church.common.extension.android.locationOnScreen as pointOnScreen
import app.quanonex.church.common.extension.glide.*
import app.quanonex.church.model.Image
import androidx.appcompat.widget.AppCompatImageView
import androidx.transition.AutoTransition
import app.quanonex.church.common.ui.widget.BetterNestedScrollView
import com.bumptech.glide.load.model.GlideUrl
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textview.MaterialTextView

class FancyDetailView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    // The views of fancy_detail_view; contentCardView is null until the layout is inflated.
    private val contentCardView: MaterialCardView? get() = findViewById(R.id.contentCardView)
    private val nestedScrollView: BetterNestedScrollView get() = findViewById(R.id.nestedScrollView)
    private val detailsNestedScrollView: View get() = findViewById(R.id.detailsNestedScrollView)
    private val descriptionTextView: MaterialTextView get() = findViewById(R.id.descriptionTextView)
    private val titleTextView: MaterialTextView get() = findViewById(R.id.titleTextView)
    private val subtitleTextView: MaterialTextView get() = findViewById(R.id.subtitleTextView)
    private val toolbarTitleTextView: MaterialTextView get() = findViewById(R.id.toolbarTitleTextView)
    private val statusBarView: View get() = findViewById(R.id.statusBarView)
    private val statusAndToolbarContainer: View get() = findViewById(R.id.statusAndToolbarContainer)
    private val toolbar: MaterialToolbar get() = findViewById(R.id.toolbar)
    private val pictureImageView: AppCompatImageView get() = findViewById(R.id.pictureImageView)
    private val picturePlaceholderImageView: AppCompatImageView get() = findViewById(R.id.picturePlaceholderImageView)
    private val backButtonWhiteCircleView: View get() = findViewById(R.id.backButtonWhiteCircleView)
    private val rightButtonWhiteCircleView: View get() = findViewById(R.id.rightButtonWhiteCircleView)
    private val transparentOverlay: View get() = findViewById(R.id.transparentOverlay)

    init {
        addSubview(R.layout.fancy_detail_view)
        attrs?.let {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.FancyDetailView, 0, 0)
            // The card colour comes from the first attribute of the FancyDetailView styleable and
            // falls back to white when that attribute is not set.
            contentCardView!!.setCardBackgroundColor(typedArray.getColor(0, color(R.color.white)))
            typedArray.recycle()
        }

        nestedScrollView.setOnScrollChangeListener {
            updateStatusBar()
            updateToolbarElevation()
            updateTransparentOverlay()
            updateTitleAndNameContainerVisibilityIfNeeded()
        }

        descriptionTextView.setOnClickListener { toggleAboutMaxLines() }

        // The sizes below depend on this view's final height, so they are set only after the first
        // layout.
        doOnLayout {
            statusBarView.layoutHeight = activity.statusBarHeight
            pictureImageView.layoutHeight = (height * 0.55).toInt() // 55% of this view's height
            // Example: a height of 2000, a top margin of 40 and a picture height of 1100 give a
            // minimum of 940. The details then reach at least the bottom of the view even when
            // their text is short.
            detailsNestedScrollView.minimumHeight = height + ((detailsNestedScrollView.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0) - pictureImageView.layoutHeight
        }
    }

    /**************
     * Properties
     **************/

    private var animatorSet: AnimatorSet? = null
    /**
     * Set and cleared by the crossfade's start and end listeners, so a second crossfade cannot
     * begin while one is running.
     */
    private var isAnimating = false

    private var title: String? = null
        set(value) {
            field = value
            titleTextView.text = value
            toolbarTitleTextView.text = value
        }

    private var subtitle: String? = null
        set(value) {
            field = value
            subtitleTextView.text = value
        }

    private var description: String? = null
        set(value) {
            field = value
            descriptionTextView.text = value
        }

    var isSubtitleVisible: Boolean = true
        set(value) {
            field = value
            subtitleTextView.isVisible = value
        }

    var isDescriptionVisible: Boolean = true
        set(value) {
            field = value
            descriptionTextView.isVisible = value
        }

    var hasBackButton: Boolean = false
        set(value) {
            field = value
            backButtonWhiteCircleView.isVisible = value
        }

    var hasRightButton: Boolean = false
        set(value) {
            field = value
            rightButtonWhiteCircleView.isVisible = value
        }

    /*************
     * Overrides
     *************/

    override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams) {
        // Until contentCardView can be found, children go to this FrameLayout itself. After that,
        // every child, including children declared in XML for this view, is added to the card.
        val contentCardView = contentCardView
        if (contentCardView == null) {
            super.addView(child, index, params)
        } else {
            contentCardView.addView(child, index, params)
        }
    }

    /************
     * Helpers
     ************/

    private fun updateTitleAndNameContainerVisibilityIfNeeded() {
        // The strip and the title always get opposite alphas. When the title has passed under the
        // bar, the strip fades in and the title fades out.
        val containerAlpha = if (appBarThresholdExceeded) 1F else 0F
        val titleAlpha = if (appBarThresholdExceeded) 0F else 1F
        val animationDifferencePresent = statusAndToolbarContainer.alpha != containerAlpha

    // Fix fast scroll issue by resetting the alpha of the titleTextView and statusAndToolbarContainer
        if (titleTextView.pointOnScreen.y + titleTextView.height < appBarThreshold) {
            // Listeners are removed first so that cancel and end do not trigger the end listener,
            // which would start the crossfade again. The two alphas are then set straight to their
            // final values.
            animatorSet?.removeAllListeners()
            animatorSet?.cancel()
            animatorSet?.end()
            isAnimating = false
            statusAndToolbarContainer.alpha = 1f
            titleTextView.alpha = 0f
        }

        // A crossfade starts only if the strip is not already at its target alpha and no crossfade
        // is running.
        if (animationDifferencePresent && !isAnimating) {
            animatorSet = AnimatorSet().playParallel(statusAndToolbarContainer.alphaAnimator(containerAlpha), titleTextView.alphaAnimator(titleAlpha))
                .addOnAnimationStartListener { isAnimating = true }
                .addOnAnimationEndListener {
                    isAnimating = false
                    // Checks again after the crossfade ends, so scrolling that happened during the
                    // 300 ms animation is applied.
                    updateTitleAndNameContainerVisibilityIfNeeded()
                }
                .setDurationInMillis(300)
            animatorSet?.start()
        }
    }

    private fun updateToolbarElevation() {
        // Elevation is added only once the top of the details panel slides under the bar.
        // Otherwise it is zero.
        statusAndToolbarContainer.elevation = if (nestedScrollViewThresholdExceeded) activity.dimen(R.dimen.toolbar_elevation).toFloat() else 0f
        toolbar.elevation = if (nestedScrollViewThresholdExceeded) activity.dimen(R.dimen.toolbar_elevation).toFloat() else 0f
    }

    private fun updateStatusBar() {
        activity.useTintForLightStatusBar = appBarThresholdExceeded

        // Only on API level 22, the status bar colour is also set directly, to white or
        // transparent.
        if (Build.VERSION.SDK_INT == 22) {
            activity.window.statusBarColor = if (appBarThresholdExceeded) activity.color(R.color.white) else activity.color(R.color.transparent)
        }
    }

    private fun updateTransparentOverlay() {
        val topScrollViewGradientHeight = statusAndToolbarContainer.height.toFloat()
        // Example: a strip height of 200 and a details y of 400 give 400 + 100 − 200 = 300, so the
        // alpha is 100/300 ≈ 0.33. Once the details y reaches 200 or less, the value is held at
        // 100 and the alpha becomes 1.
        val scrollViewGradientHeight = detailsNestedScrollView.pointOnScreen.y + 100 - topScrollViewGradientHeight
        transparentOverlay.alpha = if (appBarThresholdExceeded) (100 / scrollViewGradientHeight.coerceAtLeast(100f)) else 0f
    }

    private fun toggleAboutMaxLines() {
        onUiThread {
            beginDelayedTransition(AutoTransition())
            // Switches between 3 lines and unlimited lines. AutoTransition animates the resulting
            // change in height.
            descriptionTextView.maxLines = if (descriptionTextView.maxLines == Integer.MAX_VALUE) 3 else Integer.MAX_VALUE
        }
    }

    /**********************
     *  Functional helpers
     **********************/

    fun updateImage(imageUri: Uri) {
        // An image given by URI never shows the placeholder.
        pictureImageView.loadImage(imageUri, null, null, true)
        picturePlaceholderImageView.isVisible = false
    }

    fun updateImage(image: Image?, fileUrl: (String?) -> GlideUrl?, placeHolderResId: Int? = null) {
        // A null image passes a null key to fileUrl. The placeholder is shown only when a resource
        // id is given.
        pictureImageView.loadImage(fileUrl(image?.key), null, null, true)
        picturePlaceholderImageView.isVisible = placeHolderResId != null

        placeHolderResId?.let { picturePlaceholderImageView.loadImage(drawable(placeHolderResId), null, null, true) }
    }

    fun updateUI(
        newTitle: String?,
        newSubtitle: String?,
        newDescription: String?
    ) {
        // Each assignment runs its setter, which pushes the text into the views. The title fills
        // both the title and the toolbar title.
        title = newTitle
        subtitle = newSubtitle
        description = newDescription
    }

    /**
     * In pixels; all three threshold checks use this same value.
     */
    private val appBarThreshold: Int
        get() = statusAndToolbarContainer.height

    /**
     * Compares the title's screen y with the bar's height, which assumes the bar starts at the top
     * of the screen.
     */
    private val appBarThresholdExceeded: Boolean
        get() = titleTextView.pointOnScreen.y <= appBarThreshold

    /**
     * Uses a strict less-than, unlike the title check, which also counts an exact match.
     */
    private val nestedScrollViewThresholdExceeded: Boolean
        get() = detailsNestedScrollView.pointOnScreen.y < appBarThreshold

}
