/*
 * Drives the Database Comparer dialog end to end. Each test builds Firebird databases in a temp
 * folder, opens the dialog from the main window and types both paths. It then loads and ticks
 * tables, answers the alerts the transfer raises, and reads the target's IDs back by query.
 * transfer works on the pane that comparer returns, so comparer must run first. All UI work goes
 * through Fx so it runs on the FX thread.
 */
import java.io.File
import java.nio.file.Files
import javafx.scene.control.ButtonType
import javafx.scene.control.CheckBox
import javafx.scene.control.DialogPane
import javafx.scene.control.ListCell
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ComparerTest {
    /**
     * JUnit makes a new instance per test method, so each test gets its own folder and the fixed
     * names origem.fdb and destino.fdb never clash.
     */
    private val dir: File = Files.createTempDirectory("comparer").toFile()
    private val stage = Fx.startApp()

    private fun db(name: String, vararg sql: String) = File(dir, name).also { Fx.createDb(it, *sql) }

    /**
     * Gives the CREATE statement and then one INSERT per id, each row named n plus its id; with no
     * ids the table is created empty, so table("A") is a one-element list.
     */
    private fun table(name: String, vararg ids: Int) =
        listOf("CREATE TABLE $name (ID INTEGER PRIMARY KEY, NOME VARCHAR(20))") +
            ids.map { "INSERT INTO $name VALUES ($it, 'n$it')" }

    /**
     * IDs come back as strings in ascending order, so assertions compare lists such as listOf("1",
     * "2").
     */
    private fun ids(file: File, table: String) = Fx.query(file, "SELECT ID FROM $table ORDER BY ID")

    /** Opens the Database Comparer from the main window and fills both paths. */
    private fun comparer(source: String, target: String): DialogPane {
        Fx.click(stage.scene.root, "Database Comparer")
        val pane = Fx.dialog("Comparar e Transferir Dados entre Bancos")
        // The first two text fields found on the pane are taken as source and target, in lookup
        // order.
        Fx.fields(pane).let { (s, t) -> Fx.run { s.text = source; t.text = target } }
        return pane
    }

    /** Loads the tables, ticks them all, unticks [skip] and presses OK. */
    private fun transfer(pane: DialogPane, vararg skip: String) {
        // This is a lambda rather than a list, so each call looks the cells up again; only cells
        // whose graphic is a CheckBox count as table entries.
        val boxes = { Fx.run { pane.lookupAll(".list-cell").map { it as ListCell<*> }.filter { it.graphic is CheckBox } } }
        Fx.click(pane, "Carregar Tabelas")
        // Fx.click does not wait for the handler, so the test polls until the list holds cells.
        Fx.until { boxes().isNotEmpty() }
        Fx.click(pane, "Selecionar Todos")
        // Every box must be ticked before any is unticked, so the skipped ones end up clear.
        Fx.until { boxes().all { (it.graphic as CheckBox).isSelected } }
        val unticked = boxes().filter { it.text in skip }.map { it.graphic as CheckBox }
        // fire toggles each matched box off; a name in skip that matches no cell is simply dropped
        // by the filter.
        Fx.run { unticked.forEach { it.fire() } }
        Fx.answer(pane)
    }

    @Test
    fun `ticked tables are copied, a mixed-case one included, and the total is given`() {
        val pedidos = "\"Pedidos\""
        val source = db("origem.fdb", *(table("CLIENTES", 1, 2) + table(pedidos, 1, 2, 3) + table("OUTRA", 1)).toTypedArray())
        val target = db("destino.fdb", *(table("CLIENTES") + table(pedidos) + table("OUTRA")).toTypedArray())
        // OUTRA is left unticked, so CLIENTES gives 2 rows and Pedidos gives 3, which makes the 5
        // the total dialog must show.
        transfer(comparer(source.path, target.path), "OUTRA")
        Fx.answer(Fx.dialog("Total de registros transferidos: 5"))
        assertEquals(listOf("1", "2"), ids(target, "CLIENTES"))
        assertEquals(listOf("1", "2", "3"), ids(target, pedidos))
        assertEquals(emptyList<String>(), ids(target, "OUTRA"))
    }

    @Test
    fun `loading tables from a database the server cannot open shows the error`() {
        // Only the source points at a missing file; the load must end in the error dialog whose
        // text starts as shown.
        val pane = comparer(File(dir, "inexistente.fdb").path, "")
        Fx.click(pane, "Carregar Tabelas")
        Fx.answer(Fx.dialog("Erro ao carregar tabelas: "))
        // Cancel closes the comparer so no dialog is left showing.
        Fx.answer(pane, ButtonType.CANCEL.text)
    }

    @Test
    fun `a refused row asks the user, and Continuar skips the row, Pular Tabela the table, Cancelar the rest`() {
        val names = listOf("A", "B", "C", "D")
        val source = db("origem.fdb", *names.flatMap { table(it, 1, 2, 3) }.toTypedArray())
        // Targets A, B and C already hold row 1, so copying rows 1, 2 and 3 fails on row 1 in each
        // of them; D starts empty.
        val target = db("destino.fdb", *names.flatMap { if (it == "D") table(it) else table(it, 1) }.toTypedArray())
        transfer(comparer(source.path, target.path))
        // Continuar skips A's row 1 and copies 2 and 3, Pular Tabela leaves B at its own row 1,
        // and Cancelar stops C and D. This yields the expected [1,2,3], [1], [1] and [].
        for (answer in listOf("Continuar", "Pular Tabela", "Cancelar")) Fx.answer(Fx.dialog("Erro ao transferir dados"), answer)
        Fx.until { Fx.showing("Transferindo") == null }
        // This gives any late dialog a second to appear before the checks that none did.
        Thread.sleep(1000)
        assertNull(Fx.showing("Transferência concluída!"))
        assertNull(Fx.showing("cancelar a transferência"))
        assertEquals(listOf(listOf("1", "2", "3"), listOf("1"), listOf("1"), emptyList()), names.map { ids(target, it) })
    }

    @Test
    fun `the user's cancel stops the transfer before its next row`() {
        val source = db("origem.fdb", *table("A", 1, 2, 3).toTypedArray())
        val target = db("destino.fdb", *table("A", 1).toTypedArray())
        transfer(comparer(source.path, target.path))
        // The row error stays unanswered while the user cancels from the progress dialog.
        val error = Fx.dialog("Erro ao transferir dados")
        Fx.answer(Fx.dialog("Transferindo"), ButtonType.CANCEL.text)
        Fx.answer(Fx.dialog("Deseja realmente cancelar a transferência?"))
        // Continuar comes only after the cancel is confirmed, and rows 2 and 3 must still not be
        // copied, so A keeps just its own row 1.
        Fx.answer(error, "Continuar")
        Thread.sleep(1000)
        assertNull(Fx.showing("Transferência concluída!"))
        assertEquals(listOf("1"), ids(target, "A"))
    }
}
