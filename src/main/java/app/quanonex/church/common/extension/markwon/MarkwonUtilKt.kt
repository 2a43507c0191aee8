package app.quanonex.church.common.extension.markwon

import ag.c_2
import android.content.Context
import android.widget.TextView
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.dp
import app.quanonex.church.common.extension.android.getBackgroundColor
import app.quanonex.church.common.extension.android.sp
import bf.x_2
import fb.e
import fb.h_2
import fb.j_2
import fb.k_2
import fb.n_2
import gb.p_2
import gb.q_2
import gb.r_2
import java.util.Collections
import zf.b_2
import zf.d_2
import zf.g_2
import zf.i_2
import zf.l_2
import zf.m_2

/**
 * Builds a renderer themed after textView. With a null textView it falls back to Lato regular, a
 * white background, colorPrimary text and 16sp.
 */
fun initialiseMarkwon(context: Context, textView: TextView?): e {
    val plugins = mutableListOf<h_2>()
    plugins.add(p_2())
    plugins.add(
        object : fb.a_2() {
            override fun configureTheme(builder: r_2.a_2) {
                val typeface = textView?.typeface
                    ?: d0.f_2.a(context, R.font.lato_regular)

                val backgroundColor: Int = textView?.getBackgroundColor() ?: android.graphics.Color.WHITE
                val textColor: Int = textView?.currentTextColor
                    ?: c0.a_2.b(context, R.color.colorPrimary)
                val textSize: Int = textView?.textSize?.toInt() ?: context.resources.sp(16)

                // Match the theme to the text view's font, colors and text size
                builder.d = context.resources.dp(4)
                builder.f = backgroundColor
                builder.g = 0
                builder.e = textColor
                builder.i = textSize
                if (typeface != null) {
                    builder.h = typeface
                    builder.l = typeface
                }
                builder.m = floatArrayOf(1f, 1f, 1f, 1f, 1f, 1f)
                builder.k = backgroundColor
                builder.j = 0
                builder.n = 0
            }

            override fun configureVisitor(builder: k_2.b_2) {
                // Assumes the builder is an n_2.a_2; any other builder type throws
                // ClassCastException here.
                val visitorImplBuilder = builder as n_2.a_2
                // Removed node types get no visitor of their own
                visitorImplBuilder.a.remove(b_2::class.java)
                // The length is read before the node's text is appended, so the call to e after it
                // gets the position where this code text starts.
                visitorImplBuilder.a.put(d_2::class.java, k_2.c_2<d_2> { visitor, code ->
                    // inline code span
                    val visitorImpl = visitor as n_2
                    val length = visitorImpl.d()
                    visitorImpl.c.t.append(code.f)
                    visitorImpl.e(code, length)
                })
                visitorImplBuilder.a.remove(l_2::class.java)
                visitorImplBuilder.a.remove(g_2::class.java)
                visitorImplBuilder.a.remove(m_2::class.java)
                visitorImplBuilder.a.put(i_2::class.java, k_2.c_2<i_2> { visitor, heading ->
                    val visitorImpl = visitor as n_2
                    val length = visitorImpl.d()

                    visitorImpl.g(heading)

                    q_2.d.b(visitorImpl.b, heading.f)

                    visitorImpl.e(heading, length)

                    // b() runs after the heading only when c(heading) is true.
                    if (visitorImpl.c(heading)) {
                        visitorImpl.b()
                    }
                })
            }
        }
    )
    plugins.add(fb.q_2())
    plugins.add(jb.a_2())
    plugins.add(
        mb.a_2(
            3,
            false
        )
    )
    if (plugins.isEmpty()) {
        throw IllegalStateException("No plugins were added to this builder. Use #usePlugin method to add them")
    }
    val registry = fb.p_2(plugins)
    // Every plugin goes through registry.a before b is read. The configure loop below walks
    // configureRegistry, not plugins.
    for (plugin in plugins) {
        registry.a(plugin)
    }
    val configureRegistry: List<h_2> = registry.b

    val parserBuilder =
        c_2.b_2()
    val textViewConfigureConfiguration =
        fb.f_2.b_2()

    val visitorBuilder =
        n_2.a_2()
    val markdownTheme = r_2.a_2()
    val spansFactoryBuilder =
        j_2.a_2()

    // Density
    val density = context.resources.displayMetrics.density
    // Converts dp to pixels, rounding to the nearest pixel by adding 0.5 before truncating. At
    // density 2.75: 8dp gives 22, 24dp gives 66, 4dp gives 11, 1dp gives 3.
    markdownTheme.g = (8 * density + 0.5f).toInt()
    markdownTheme.a = (24 * density + 0.5f).toInt()
    val fourDp = (4 * density + 0.5f).toInt()
    markdownTheme.b = fourDp
    val oneDp = (1 * density + 0.5f).toInt()
    markdownTheme.c = oneDp
    markdownTheme.j = oneDp
    markdownTheme.n = fourDp

    // collect props
    for (plugin in configureRegistry) {
        plugin.configureParser(parserBuilder)
        plugin.configureTheme(markdownTheme)
        plugin.configureConfiguration(textViewConfigureConfiguration)
        plugin.configureVisitor(visitorBuilder)
        plugin.configureSpansFactory(spansFactoryBuilder)
    }

    // apply props
    val markdownTheme1 = r_2(markdownTheme)
    val spansFactory = j_2(Collections.unmodifiableMap(spansFactoryBuilder.a))
    textViewConfigureConfiguration.a = markdownTheme1
    textViewConfigureConfiguration.g = spansFactory
    // Defaults fill only the slots no plugin set, so a plugin's own choice always wins.
    if (textViewConfigureConfiguration.b == null) {
        textViewConfigureConfiguration.b = a0.a_2()
    }
    if (textViewConfigureConfiguration.c == null) {
        textViewConfigureConfiguration.c = a0.a_2()
    }
    if (textViewConfigureConfiguration.d == null) {
        textViewConfigureConfiguration.d = fb.d_2()
    }
    if (textViewConfigureConfiguration.e == null) {
        textViewConfigureConfiguration.e = lb.a_2.b_2(null)
    }
    if (textViewConfigureConfiguration.f == null) {
        textViewConfigureConfiguration.f = x_2()
    }

    val textViewConfiguration = fb.f_2(textViewConfigureConfiguration, null)
    val renderer = fb.l_2(visitorBuilder, textViewConfiguration)
    return fb.g_2(
        TextView.BufferType.SPANNABLE,
        null,
        c_2(parserBuilder, null),
        renderer,
        textViewConfiguration,
        Collections.unmodifiableList(configureRegistry),
        true
    )
}
