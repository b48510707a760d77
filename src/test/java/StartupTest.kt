/*
 * Starts the app, checks the window title, and checks that the start banner reaches both the log
 * area and the day's log file.
 */
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StartupTest {
    @Test
    fun `main window opens and logs the start`() {
        val stage = Fx.startApp()
        assertEquals("Backup/Restore Firebird - v0.0.1", Fx.run { stage.title })
        Fx.until { Fx.log(stage).contains("=== Iniciando aplicação ===") }
        assertTrue(Fx.logFile().readText().contains("=== Iniciando aplicação ==="))
        Fx.run { stage.close() }
    }
}
