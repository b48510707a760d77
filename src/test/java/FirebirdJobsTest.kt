/*
 * Runs the main window's backup, restore and automatic backup-and-restore jobs against a real
 * database, with one shared app and folder for all four tests. The tests are ordered because each
 * builds on the one before: test 2 restores the fbk that test 1 wrote and relies on the fields
 * test 1 filled. A shell script named gbak.exe in bin appends each command line to gbak.exe.args
 * and then execs the gbak.exe under stubs/firebird. This lets tests check the arguments the app
 * passed.
 */
import java.io.File
import java.nio.file.Files
import javafx.scene.control.TextField
import javafx.stage.WindowEvent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder

@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class FirebirdJobsTest {
    companion object {
        /**
         * These live in the companion so the folder, database and app are created once per class
         * rather than once per test method.
         */
        val dir: File = Files.createTempDirectory("jobs").toFile()
        val db = File(dir, "origem.fdb").also {
            Fx.createDb(
                it,
                "CREATE TABLE CLIENTES (ID INTEGER PRIMARY KEY, NOME VARCHAR(30))",
                "INSERT INTO CLIENTES VALUES (1, 'Ana')",
                "INSERT INTO CLIENTES VALUES (2, 'Bruno')",
            )
        }
        val stage = Fx.startApp()
        val root = stage.scene.root
        /**
         * These are assigned in init from the first three text fields, in lookup order.
         */
        val gbak: TextField
        val database: TextField
        val backup: TextField

        init {
            Fx.fields(root).let { (g, d, b) -> gbak = g; database = d; backup = b }
        }

        // A gbak.exe that notes its command line, then runs the stand-in.
        val bin = File(dir, "bin").apply {
            mkdir()
            File(this, "gbak.exe").apply {
                // $@ and $0 are escaped so the shell, not Kotlin, expands them; "$0.args" puts the
                // log beside the script as gbak.exe.args, which commandLines reads.
                writeText("#!/bin/sh\necho \"\$@\" >> \"\$0.args\"\nexec ${File("stubs/firebird/gbak.exe").absolutePath} \"\$@\"\n")
                setExecutable(true)
            }
        }

        /**
         * This throws if gbak never ran, since only the script creates this file.
         */
        fun commandLines() = File(bin, "gbak.exe.args").readText()

        fun rows(file: File) = Fx.query(file, "SELECT ID || ':' || NOME FROM CLIENTES ORDER BY ID")

        /**
         * A null backupDir leaves the backup field as it is, so the app may fill it from the
         * database path, as test 1 checks.
         */
        fun fill(gbakDir: String, dbPath: String, backupDir: String? = null) = Fx.run {
            gbak.text = gbakDir
            database.text = dbPath
            if (backupDir != null) backup.text = backupDir
        }
    }

    private val stubs = File("stubs/firebird").absolutePath

    @Test
    @Order(1)
    fun `backup writes a dated fbk in the folder the database field fills`() {
        fill(bin.path, db.absolutePath)
        // Filling the database field is enough to set the backup folder to the database's
        // directory.
        assertEquals(dir.path, Fx.run { backup.text })
        Fx.click(root, "Realizar Backup")
        Fx.answer(Fx.dialog("Backup realizado com sucesso!"))
        // The name must be backup_, eight digits, an underscore, six digits and .fbk, and exactly
        // one such file may exist.
        assertEquals(1, dir.listFiles()!!.count { it.name.matches(Regex("backup_\\d{8}_\\d{6}\\.fbk")) })
        // The SYSDBA password that Fx uses must not appear on gbak's command line.
        assertFalse(commandLines().contains("masterkey"))
    }

    @Test
    @Order(2)
    fun `restore puts the chosen backup into the chosen new database`() {
        // This takes the fbk that test 1 left in dir.
        val fbk = dir.listFiles()!!.first { it.name.endsWith(".fbk") }
        val dest = File(dir, "restaurado.fb")
        Fx.click(root, "Realizar Restore")
        // Two native choosers follow: first the open dialog for the backup, then the save dialog
        // for the new database.
        choose(fbk.absolutePath)
        choose(dest.absolutePath, save = true)
        Fx.answer(Fx.dialog("Restore realizado com sucesso!"))
        assertEquals(listOf("1:Ana", "2:Bruno"), rows(dest))
        assertFalse(commandLines().contains("masterkey"))
    }

    @Test
    @Order(3)
    fun `automatic backup and restore makes Banco_Restaurado, again over the last one, and keeps the fbk if the restore fails`() {
        val auto = Files.createTempDirectory(dir.toPath(), "auto").toFile()
        fill(bin.path, db.absolutePath, auto.path)
        // The job runs twice, so the second restore must replace the Banco_Restaurado.fb the first
        // one made; after each run the auto folder must empty again.
        repeat(2) {
            Fx.click(root, "Backup e Restore Automático")
            Fx.answer(Fx.dialog("Backup e Restore realizados com sucesso!"))
            Fx.until { auto.list()!!.isEmpty() }
        }
        // The restored file lands in dir, the database's folder, not in the backup folder.
        val restored = File(dir, "Banco_Restaurado.fb")
        assertEquals(listOf("1:Ana", "2:Bruno"), rows(restored))
        assertFalse(commandLines().contains("masterkey"))

        // Banco_Restaurado.fb open elsewhere: gbak cannot replace it.
        Fx.connect(restored).use {
            Fx.click(root, "Backup e Restore Automático")
            Fx.answer(Fx.dialog("Erro ao realizar restore!"))
        }
        Thread.sleep(1000)
        // After the failed restore the job's fbk must remain, so the auto folder holds exactly one
        // file.
        assertEquals(1, auto.list()!!.size)
    }

    @Test
    @Order(4)
    fun `jobs refuse empty fields, a folder without gbak, a database in use, and closing while running`() {
        // With an empty database field the check rejects the job before any gbak lookup.
        fill(stubs, "")
        Fx.click(root, "Realizar Backup")
        Fx.answer(Fx.dialog("Por favor, preencha todos os campos antes de prosseguir."))

        // dir has no gbak.exe of its own, only the bin subfolder.
        fill(dir.path, db.absolutePath)
        Fx.click(root, "Realizar Backup")
        Fx.answer(Fx.dialog("GBAK não encontrado no diretório especificado."))

        val empty = Files.createTempDirectory(dir.toPath(), "vazio").toFile()
        // A database file that does not exist is reported as in use, and the wait then confirms
        // nothing was written to the empty folder.
        fill(stubs, File(dir, "inexistente.fdb").path, empty.path)
        Fx.click(root, "Backup e Restore Automático")
        Fx.answer(Fx.dialog("O banco de dados está em uso."))
        Thread.sleep(1000)
        assertTrue(empty.list()!!.isEmpty())

        fill(stubs, db.absolutePath, empty.path)
        // The close request fires right after the click, while the backup is still running, and
        // must be refused.
        Fx.click(root, "Realizar Backup") { stage.fireEvent(WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)) }
        Fx.answer(Fx.dialog("Não é possível fechar o programa enquanto uma operação está em andamento."))
        Fx.answer(Fx.dialog("Backup realizado com sucesso!"))
        // The window is still open once the job ends.
        assertTrue(Fx.run { stage.isShowing })
    }
}
