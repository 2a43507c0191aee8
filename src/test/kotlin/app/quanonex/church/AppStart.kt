package app.quanonex.church

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

/**
 * README's start command: the host's part of starting the app, as Android does it. With the
 * shared set-up (the backend stand-in on 127.0.0.1, the base-URL setting) the manifest's
 * Application is created, the manifest's MAIN/LAUNCHER activity is launched with the launcher
 * intent and left to settle; its screen is saved as target/screens/launcher.png and its visible
 * texts are printed.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {

    @Test
    fun start() {
        val activity = Screens.launch(Screens.launcherIntent())
        Screens.settle()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/launcher.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Started ${activity.componentName.className}; screen saved as $file")
        Screens.visibleTexts(activity).forEach { println("  $it") }
    }
}

fun main() {
    val result = JUnitCore.runClasses(AppStart::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
