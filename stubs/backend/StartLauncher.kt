// The README's start command (mvn -B -q test-compile exec:java): starts the backend stand-in on
// loopback with a few users, points the app at it (System property gayhub.api) and runs
// StartScreen under Robolectric, which launches the manifest's launcher activity and prints what
// the screen shows.
package stubs.backend

import org.junit.runner.JUnitCore
import kotlin.system.exitProcess

object StartLauncher {
    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false")
        val backend = Backend()
        System.setProperty("gayhub.api", backend.start())
        synchronized(backend.store) {
            listOf("阿杰", "小林", "大海").forEachIndexed { i, name ->
                backend.store.newUser("1370000000$i").apply {
                    nickname = name; sex = 1; age = 25 + i; birthday = "199${i}.01.01"; abode = "北京"
                    height = "17$i"; weight = "6$i"; job = "1"
                }
            }
        }
        val result = JUnitCore().run(StartScreen::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        backend.shutdown()
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
