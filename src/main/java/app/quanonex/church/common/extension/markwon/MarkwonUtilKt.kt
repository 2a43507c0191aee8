package app.quanonex.church.common.extension.markwon

import android.content.Context
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.backgroundColor
import app.quanonex.church.common.extension.android.dp
import app.quanonex.church.common.extension.android.sp
import io.noties.markwon.AbstractMarkwonPlugin
import io.noties.markwon.Markwon
import io.noties.markwon.MarkwonVisitor
import io.noties.markwon.SoftBreakAddsNewLinePlugin
import io.noties.markwon.core.CoreProps
import io.noties.markwon.core.MarkwonTheme
import io.noties.markwon.movement.MovementMethodPlugin
import org.commonmark.node.BlockQuote
import org.commonmark.node.Code
import org.commonmark.node.FencedCodeBlock
import org.commonmark.node.Heading
import org.commonmark.node.Image
import org.commonmark.node.IndentedCodeBlock

/**
 * Builds a renderer themed after textView. With a null textView it falls back to Lato regular, a
 * white background, colorPrimary text and 16sp.
 */
fun initialiseMarkwon(context: Context, textView: TextView?): Markwon {
    // Markwon.builder adds the core plugin; the theme starts from Markwon's defaults (8dp code
    // block margin, 24dp block margin, 4dp block quote width and thematic break height, 1dp bullet
    // stroke and heading break height).
    return Markwon.builder(context)
        .usePlugin(
            object : AbstractMarkwonPlugin() {
                override fun configureTheme(builder: MarkwonTheme.Builder) {
                    val typeface = textView?.typeface
                        ?: ResourcesCompat.getFont(context, R.font.lato_regular)

                    val backgroundColor: Int = textView?.backgroundColor ?: android.graphics.Color.WHITE
                    val textColor: Int = textView?.currentTextColor
                        ?: ContextCompat.getColor(context, R.color.colorPrimary)
                    val textSize: Int = textView?.textSize?.toInt() ?: context.resources.sp(16)

                    // Match the theme to the text view's font, colors and text size
                    builder.bulletWidth(context.resources.dp(4))
                    builder.codeBackgroundColor(backgroundColor)
                    builder.codeBlockMargin(0)
                    builder.codeTextColor(textColor)
                    builder.codeTextSize(textSize)
                    if (typeface != null) {
                        builder.codeTypeface(typeface)
                        builder.headingTypeface(typeface)
                    }
                    builder.headingTextSizeMultipliers(floatArrayOf(1f, 1f, 1f, 1f, 1f, 1f))
                    builder.headingBreakColor(backgroundColor)
                    builder.headingBreakHeight(0)
                    builder.thematicBreakHeight(0)
                }

                override fun configureVisitor(builder: MarkwonVisitor.Builder) {
                    // Removed node types get no visitor of their own
                    builder.on(BlockQuote::class.java, null)
                    // The length is read before the node's text is appended, so
                    // setSpansForNodeOptional gets the position where this code text starts.
                    builder.on(Code::class.java, MarkwonVisitor.NodeVisitor<Code> { visitor, code ->
                        // inline code span
                        val length = visitor.length()
                        visitor.builder().append(code.literal)
                        visitor.setSpansForNodeOptional(code, length)
                    })
                    builder.on(Image::class.java, null)
                    builder.on(FencedCodeBlock::class.java, null)
                    builder.on(IndentedCodeBlock::class.java, null)
                    builder.on(Heading::class.java, MarkwonVisitor.NodeVisitor<Heading> { visitor, heading ->
                        val length = visitor.length()

                        visitor.visitChildren(heading)

                        CoreProps.HEADING_LEVEL.set(visitor.renderProps(), heading.level)

                        visitor.setSpansForNodeOptional(heading, length)

                        // ensureNewLine runs after the heading only when hasNext(heading) is true.
                        if (visitor.hasNext(heading)) {
                            visitor.ensureNewLine()
                        }
                    })
                }
            }
        )
        .usePlugin(SoftBreakAddsNewLinePlugin.create())
        .usePlugin(MovementMethodPlugin.create())
        // Linkify (web URLs and e-mail addresses) is left out: its plugin, markwon's linkify
        // module, is not served here.
        .build()
}
