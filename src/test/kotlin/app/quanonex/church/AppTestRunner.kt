package app.quanonex.church

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox
import java.lang.reflect.Method

/**
 * The runner of every test class. Before the Application is created it has Robolectric install the
 * manifest's content providers, as a device does, and runs [TestSetUp.beforeApplication] inside the
 * sandbox (the stand-ins and the base-URL setting); after each test it runs [TestSetUp.afterTest].
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {

    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType)
            .invoke(environment, true)
        sandbox.robolectricClassLoader.loadClass(TestSetUp::class.java.name)
            .getMethod("beforeApplication").invoke(null)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }

    override fun afterTest(method: FrameworkMethod, bootstrappedMethod: Method) {
        try {
            bootstrappedMethod.declaringClass.classLoader.loadClass(TestSetUp::class.java.name)
                .getMethod("afterTest").invoke(null)
        } finally {
            super.afterTest(method, bootstrappedMethod)
        }
    }
}
