import java.io.File
import java.sql.Connection
import java.sql.DriverManager
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import javafx.application.Platform
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.control.DialogPane
import javafx.scene.control.TextArea
import javafx.scene.control.TextField
import javafx.stage.Stage
import javafx.stage.Window
import org.firebirdsql.management.FBManager

/** Test helpers: the program's window on the FX thread, its alerts, and databases on the local Firebird server. */
object Fx {
    init {
        // As under `java -jar target/X.jar`: one class path entry in target/, so the log is target/logs/.
        System.setProperty("java.class.path", File("target/classes").absolutePath)
        Platform.startup {}
        // Without this, closing the last window would shut the toolkit down for the tests that
        // follow.
        Platform.setImplicitExit(false)
    }

    /**
     * This blocks the caller until the block has run on the FX thread, for at most 30 s. Called
     * from the FX thread itself, it can only time out.
     */
    fun <T> run(block: () -> T): T = FutureTask(block).also { Platform.runLater(it) }.get(30, TimeUnit.SECONDS)

    /** Starts the program's own Application on a new stage, as Application.launch does. */
    fun startApp(): Stage = run { Stage().also { FirebirdBackupApp().start(it) } }

    fun fields(root: Node): List<TextField> = run { root.lookupAll(".text-field").filterIsInstance<TextField>() }

    fun log(stage: Stage): String = run { (stage.scene.root.lookup(".text-area") as TextArea).text }

    /** Fires a button without waiting, since its handler may block in showAndWait; [then] runs right after, on the FX thread. */
    fun click(root: Node, text: String, then: () -> Unit = {}) {
        // A NoSuchElementException is thrown if no button has exactly this text.
        val button = run { root.lookupAll(".button").filterIsInstance<Button>().first { it.text == text } }
        // then() runs in the same FX task, once fire() returns.
        Platform.runLater { button.fire(); then() }
    }

    /** The showing dialog whose header or text holds [text], if any. */
    fun showing(text: String): DialogPane? = run {
        // Header and content are joined, so the text may match either one.
        Window.getWindows().filter { it.isShowing }.mapNotNull { it.scene?.root as? DialogPane }
            .firstOrNull { "${it.headerText} ${it.contentText}".contains(text) }
    }

    /** Waits for a showing dialog whose text holds [text] and returns its pane. */
    fun dialog(text: String): DialogPane = await(failure = "Nenhum diálogo com \"$text\"") { showing(text) }

    fun answer(pane: DialogPane, button: String = ButtonType.OK.text) {
        // The button is picked by its label; OK is the default.
        val node = run { pane.lookupButton(pane.buttonTypes.first { it.text == button }) as Button }
        Platform.runLater { node.fire() }
    }

    /** Polls [find] every 100 ms until it gives a value. */
    fun <T : Any> await(seconds: Int = 60, failure: String = "Tempo esgotado", find: () -> T?): T {
        // At the default of 60 s this makes 600 polls.
        repeat(seconds * 10) { find()?.let { return it }; Thread.sleep(100) }
        error(failure)
    }

    fun until(seconds: Int = 60, check: () -> Boolean) {
        // false becomes null, so await keeps polling.
        await(seconds) { check().takeIf { it } }
    }

    /**
     * The file name uses today's date in yyyyMMdd form.
     */
    fun logFile(): File = File("target/logs/backup_restore_${LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"))}.log")

    /**
     * %s takes the database's absolute path.
     */
    const val URL = "jdbc:firebirdsql:localhost:%s?encoding=WIN1252&sql_dialect=3"

    fun connect(file: File): Connection = DriverManager.getConnection(URL.format(file.absolutePath), "SYSDBA", "masterkey")

    fun createDb(file: File, vararg sql: String) {
        FBManager().apply {
            server = "localhost"
            start()
            createDatabase(file.absolutePath, "SYSDBA", "masterkey")
            stop()
        }
        // With JDBC's default auto-commit, a table created by one statement can take inserts in
        // the next.
        connect(file).use { conn ->
            conn.createStatement().use { st -> sql.forEach { st.execute(it) } }
        }
    }

    fun query(file: File, sql: String): List<String> =
        connect(file).use { conn ->
            conn.createStatement().use { st ->
                st.executeQuery(sql).use { rs -> generateSequence { if (rs.next()) rs.getString(1) else null }.toList() }
            }
        }
}

/** Answers GTK's native file chooser (an untitled X window) by typing the absolute path, as a user would. */
fun choose(path: String, save: Boolean = false) {
    // Only stdout is read. readLines waits until the command exits.
    fun sh(vararg cmd: String) = ProcessBuilder(*cmd).start().inputStream.bufferedReader().readLines()
    // The chooser is the visible window with no name.
    fun chooser() = sh("xdotool", "search", "--onlyvisible", "--class", ".").firstOrNull { sh("xdotool", "getwindowname", it).firstOrNull().isNullOrEmpty() }
    val wid = Fx.await { chooser() }
    Thread.sleep(500)
    sh("xdotool", "windowfocus", "--sync", wid)
    // In a save dialog, ctrl+a selects the name field; in an open dialog, ctrl+l opens the
    // location entry.
    sh("xdotool", "key", if (save) "ctrl+a" else "ctrl+l")
    sh("xdotool", "type", "--delay", "20", path)
    // Return is pressed again every second until the chooser window is gone.
    Fx.until(10) { sh("xdotool", "key", "Return"); Thread.sleep(1000); chooser() != wid }
}
