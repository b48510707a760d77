/*
 * Checks that the window's log area shows the same lines, in the same order, that a backup writes
 * to the day's log file. The database has 300 empty tables. Each file line is cut after its first
 * "] ", and both sides are trimmed to run from "Iniciando backup..." to the success line.
 */
import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class LogAreaTest {
    @Test
    fun `log area holds every line a fast job writes to the log file`() {
        val dir = Files.createTempDirectory("log").toFile()
        val db = File(dir, "muitas.fdb").also { Fx.createDb(it, *Array(300) { i -> "CREATE TABLE T$i (ID INTEGER)" }) }
        val stage = Fx.startApp()
        val (gbak, database) = Fx.fields(stage.scene.root)
        Fx.run {
            gbak.text = File("stubs/firebird").absolutePath
            database.text = db.path
        }
        Fx.click(stage.scene.root, "Realizar Backup")
        Fx.answer(Fx.dialog("Backup realizado com sucesso!"))
        val last = "Backup concluído com sucesso!"
        Fx.until { Fx.log(stage).contains(last) }
        val file = Fx.logFile().readLines().map { it.substringAfter("] ") }
        val written = file.subList(file.lastIndexOf("Iniciando backup..."), file.lastIndexOf(last) + 1)
        val shown = Fx.log(stage).lines().dropWhile { it != "Iniciando backup..." }.dropLastWhile { it != last }
        // Sizes are compared first so a missing line shows as a count mismatch before the
        // line-by-line check.
        assertEquals(written.size, shown.size)
        assertEquals(written, shown)
    }
}
