/*
 * Gives a JavaFX window that runs Firebird's gbak tool to back up a database, restore a backup, or
 * do both in one run. It also has a dialog that copies rows of chosen tables from one database to
 * another over JDBC. Each gbak run starts from a click handler. A worker thread reads its output
 * into appendLogWithBuffer, another polls the size of the output file, and a waiter thread posts
 * the exit code back to the FX thread. The isOperationRunning flag is set before a run and cleared
 * when it ends; it blocks a second run, stops the polling threads and keeps the window from
 * closing. Log lines go to a shared buffer and a daily file, and a daemon thread moves the buffer
 * into the text area every 100 ms.
 */
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.sql.Date
import java.sql.DriverManager
import java.sql.Timestamp
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Properties
import javafx.animation.PauseTransition
import javafx.application.Application
import javafx.application.Platform
import javafx.event.EventHandler
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Scene
import javafx.scene.control.Alert
import javafx.scene.control.Button
import javafx.scene.control.ButtonBar
import javafx.scene.control.ButtonType
import javafx.scene.control.CheckBox
import javafx.scene.control.ComboBox
import javafx.scene.control.ContentDisplay
import javafx.scene.control.Dialog
import javafx.scene.control.Label
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.scene.control.ProgressBar
import javafx.scene.control.TextArea
import javafx.scene.control.TextField
import javafx.scene.control.skin.VirtualFlow
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.input.ScrollEvent
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.stage.DirectoryChooser
import javafx.stage.FileChooser
import javafx.stage.Modality
import javafx.stage.Stage
import javafx.util.Duration

class FirebirdBackupApp : Application() {
    /**
     * Directory that must hold gbak.exe, and gfix.exe for validarBancoDados; each process is built
     * from this text and also runs with it as working directory.
     */
    private val tfGbakPath = TextField().apply { text = "C:\\Program Files\\Firebird\\Firebird_2_5\\bin" }
    /**
     * Database path handed to gbak; the listener added in createPathSelector copies the folder of
     * an existing file from here into tfBackupPath.
     */
    private val tfDatabasePath = TextField()
    /**
     * Folder where realizarBackup and realizarBackupERestore write their
     * backup_yyyyMMdd_HHmmss.fbk files.
     */
    private val tfBackupPath = TextField()
    /**
     * Read-only view of the log; only the updater thread from startLogUpdater writes to it,
     * through Platform.runLater.
     */
    private val taLog =
        TextArea().apply {
            isEditable = false
            prefRowCount = 10
            style = "-fx-font-family: monospace"
        }
    /**
     * Milliseconds between two drains of logBuffer into taLog.
     */
    private val updateInterval = 100L
    /**
     * Shared by worker threads and the FX thread; every access goes through
     * synchronized(logBuffer), which also puts file writes in one order.
     */
    private val logBuffer = StringBuilder()
    /**
     * True from the start of a gbak run until its waiter thread clears it on the FX thread; the
     * polling threads leave their loops once they see it false.
     */
    private var isOperationRunning = false
    /**
     * Assigned in start; setButtonsEnabled must not run before that, or the lateinit access
     * throws.
     */
    private lateinit var btnBackup: Button
    private lateinit var btnRestore: Button
    private lateinit var btnBackupAndRestore: Button
    private lateinit var btnComparer: Button
    /**
     * Stays hidden until atualizarProgresso or realizarBackupERestore shows it; resetarProgresso
     * hides it again.
     */
    private val progressBar =
        ProgressBar().apply {
            progress = 0.0
            prefWidth = 400.0
            isVisible = false
        }

    private val progressLabel =
        Label().apply {
            isVisible = false
        }

    /**
     * Choices for the comparer's charset combo; the chosen value becomes the encoding parameter of
     * both JDBC URLs.
     */
    private val charsetOptions = listOf("WIN1252", "UTF8", "ISO8859_1", "NONE")
    /**
     * Dialect choices for the comparer; "3" also makes quoteIdentifier wrap names in double
     * quotes.
     */
    private val dialectOptions = listOf("1", "3")

    /**
     * Set by initializeLogFile at the top of start; until then logToFile fails and only prints its
     * error to the console.
     */
    private lateinit var logFile: File

    private fun initializeLogFile() {
        // Takes the whole class path as one file path and uses its parent, so when the program
        // runs from a single jar the logs folder sits beside that jar.
        val jarDir = File(System.getProperty("java.class.path")).parentFile
        // mkdirs simply returns false when the folder already exists, so later starts reuse it.
        val logDir = File(jarDir, "logs").apply { mkdirs() }
        // Only the day goes into the name, so every run on the same day appends to the same file.
        val dateTime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"))
        logFile = File(logDir, "backup_restore_$dateTime.log")
    }

    /**
     * Writes one line per call, prefixed with a seconds-precision timestamp. Any error is caught
     * and printed instead of thrown, including logFile not yet set, so a logging failure never
     * stops the operation that logged.
     */
    private fun logToFile(message: String) {
        try {
            val timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
            val logMessage = "[$timestamp] $message\n"
            logFile.appendText(logMessage)
        } catch (e: Exception) {
            println("Erro ao escrever no arquivo de log: ${e.message}")
        }
    }

    /**
     * Can be called from any thread. The file gets the line at once, but the screen shows it only
     * at the next drain by startLogUpdater, up to 100 ms later.
     */
    private fun appendLogWithBuffer(message: String) {
        synchronized(logBuffer) {
            logBuffer.append(message).append("\n")
            // Writing the file inside the same lock keeps the file's line order equal to the
            // screen's when several threads log at once.
            logToFile(message)
        }
    }

    /**
     * Starts a loop that runs for the whole life of the process; start calls it once, after taLog
     * is in the scene.
     */
    private fun startLogUpdater() {
        val timer =
            Thread {
                // Every 100 ms the buffered text is taken and cleared under the lock, then handed
                // to the FX thread, so no line is lost or shown twice.
                while (true) {
                    Thread.sleep(updateInterval)
                    synchronized(logBuffer) {
                        if (logBuffer.isNotEmpty()) {
                            val text = logBuffer.toString()
                            logBuffer.clear()
                            Platform.runLater {
                                taLog.appendText(text)
                                // Setting the largest possible value moves the view to the end, so
                                // the newest line stays visible.
                                taLog.scrollTop = Double.MAX_VALUE
                            }
                        }
                    }
                }
            }
        // Daemon, so this endless loop does not keep the JVM running after the window closes.
        timer.isDaemon = true
        timer.start()
    }

    /**
     * Turns the four main buttons on or off together; called on the FX thread when a run starts,
     * ends or fails.
     */
    private fun setButtonsEnabled(enabled: Boolean) {
        btnBackup.isDisable = !enabled
        btnRestore.isDisable = !enabled
        btnBackupAndRestore.isDisable = !enabled
        btnComparer.isDisable = !enabled
    }

    /**
     * Builds the window in a fixed order: log file, header, path fields, buttons and handlers, log
     * and progress area, then show and the log updater. Lines logged while building, such as icon
     * errors, wait in the buffer until the updater drains them.
     */
    override fun start(stage: Stage) {
        // Must run before the first appendLogWithBuffer, or that message would reach the screen
        // but not the file.
        initializeLogFile()
        appendLogWithBuffer("=== Iniciando aplicação ===")

        stage.title = "Backup/Restore Firebird - v0.0.1"

        // Resolved from the class path root; null when styles.css is not packaged.
        val css = javaClass.getResource("/styles.css")?.toExternalForm()

        val mainContainer = VBox().apply { styleClass.add("root") }

        // Header com logo
        val header = HBox(10.0).apply {
            styleClass.add("header")
            alignment = Pos.CENTER_LEFT
            padding = Insets(10.0)
        }
        
        // Logo e título
        try {
            // The resource path is absolute, so the class used for the lookup does not matter; a
            // missing logo gives null and the header shows only the titles.
            val logo = header.javaClass.getResourceAsStream("/logo.png")?.let { 
                ImageView(Image(it)).apply {
                    fitHeight = 40.0
                    isPreserveRatio = true
                }
            }
            if (logo != null) header.children.add(logo)
        } catch (e: Exception) {
            println("Erro ao carregar logo: ${e.message}")
        }
        
        val titleLabel = Label("Backup/Restore Firebird").apply { 
            styleClass.add("header-label")
        }
        val versionLabel = Label("by Equipe Exemplo - v0.0.1").apply {
            style = "-fx-font-size: 12px; -fx-text-fill: #666666;"
        }
        
        val titleBox = VBox(5.0).apply {
            alignment = Pos.CENTER_LEFT
            children.addAll(titleLabel, versionLabel)
        }
        
        header.children.add(titleBox)

        // Conteúdo principal
        val content = VBox(10.0).apply {
            padding = Insets(20.0)
            alignment = Pos.TOP_CENTER
        }

        // Seletores de caminho
        val gbakGroup = createPathSelector("Selecione o diretório do GBAK:", tfGbakPath, true, stage)
        val dbGroup = createPathSelector("Selecione o banco de dados:", tfDatabasePath, false, stage)
        val backupGroup = createPathSelector("Selecione o diretório de backup:", tfBackupPath, true, stage)

        // Botões de ação
        val buttonsBox = HBox(10.0).apply {
            alignment = Pos.CENTER
            padding = Insets(20.0, 0.0, 20.0, 0.0)
        }

        val iconSize = 16.0
        // Each button tries to load a 16x16 icon. A missing resource leaves the button text-only,
        // and a load error is logged without stopping startup; the same pattern repeats for the
        // other three buttons.
        btnBackup = Button("Realizar Backup").apply {
            try {
                val iconStream = this.javaClass.getResourceAsStream("/icons/backup.png")
                if (iconStream != null) {
                    graphic = ImageView(Image(iconStream)).apply {
                        fitHeight = iconSize
                        fitWidth = iconSize
                    }
                }
            } catch (e: Exception) {
                appendLogWithBuffer("Erro ao carregar ícone de backup: ${e.message}")
            }
        }

        btnRestore = Button("Realizar Restore").apply {
            try {
                val iconStream = this.javaClass.getResourceAsStream("/icons/restore.png")
                if (iconStream != null) {
                    graphic = ImageView(Image(iconStream)).apply {
                        fitHeight = iconSize
                        fitWidth = iconSize
                    }
                }
            } catch (e: Exception) {
                appendLogWithBuffer("Erro ao carregar ícone de restore: ${e.message}")
            }
        }

        btnBackupAndRestore = Button("Backup e Restore Automático").apply {
            try {
                val iconStream = this.javaClass.getResourceAsStream("/icons/auto.png")
                if (iconStream != null) {
                    graphic = ImageView(Image(iconStream)).apply {
                        fitHeight = iconSize
                        fitWidth = iconSize
                    }
                }
            } catch (e: Exception) {
                appendLogWithBuffer("Erro ao carregar ícone de auto: ${e.message}")
            }
        }

        btnComparer = Button("Database Comparer").apply {
            try {
                val iconStream = this.javaClass.getResourceAsStream("/icons/compare.png")
                if (iconStream != null) {
                    graphic = ImageView(Image(iconStream)).apply {
                        fitHeight = iconSize
                        fitWidth = iconSize
                    }
                }
            } catch (e: Exception) {
                appendLogWithBuffer("Erro ao carregar ícone de compare: ${e.message}")
            }
        }

        buttonsBox.children.addAll(btnBackup, btnRestore, btnBackupAndRestore, btnComparer)

        // Eventos dos botões
        btnBackup.setOnAction { realizarBackup(stage) }
        btnRestore.setOnAction { realizarRestore(stage) }
        btnBackupAndRestore.setOnAction { realizarBackupERestore(stage) }
        // showAndWait blocks here until the comparer closes; the transfer itself starts from the
        // dialog's result converter.
        btnComparer.setOnAction { createComparerDialog(stage).showAndWait() }

        // Log
        val logLabel = Label("Log de operações:").apply { style = "-fx-font-weight: bold;" }
        // Replaces the style given in the field initializer, so the monospace font has to be
        // repeated here.
        taLog.style = "-fx-font-family: monospace; -fx-border-color: #70130E; -fx-border-width: 1px;"
        // Lets the log area take all spare vertical space when the window grows.
        VBox.setVgrow(taLog, Priority.ALWAYS)

        // Progresso
        val progressBox =
            VBox(5.0).apply {
                children.addAll(progressLabel, progressBar)
                alignment = Pos.CENTER
                isVisible = true
            }

        // The order of the children is the order top to bottom on screen.
        content.children.addAll(gbakGroup, dbGroup, backupGroup, buttonsBox, progressBox, logLabel, taLog)

        mainContainer.children.addAll(header, content)

        val scene =
            Scene(mainContainer, 700.0, 600.0).apply {
                stylesheets.add(css)
            }

        stage.scene = scene
        stage.show()

        // Begins draining the lines buffered so far, including the startup message and any icon
        // errors.
        startLogUpdater()

        // While a gbak run is active the close request is consumed and a warning shown; otherwise
        // the window closes normally.
        stage.setOnCloseRequest { event ->
            if (isOperationRunning) {
                event.consume()
                showAlert(
                    Alert.AlertType.WARNING,
                    "Aviso",
                    "Não é possível fechar o programa enquanto uma operação está em andamento.\nAguarde a conclusão.",
                )
            }
        }
    }

    /**
     * Returns a bold label above a text field and a select button. A chosen file or folder
     * replaces the field text with its absolute path, and cancelling the chooser leaves the text
     * as it was.
     */
    private fun createPathSelector(
        label: String,
        textField: TextField,
        isDirectory: Boolean,
        stage: Stage,
    ): VBox {
        // The VBox@ label lets the nested apply blocks add to the outer box instead of to the
        // Label or HBox they are inside.
        return VBox(5.0).apply VBox@{
            Label(label).apply {
                style = "-fx-font-weight: bold;"
                this@VBox.children.add(this)
            }

            HBox(10.0).apply {
                val btnSelect = Button("Selecionar").apply {
                    styleClass.add("select-button")
                }
                textField.apply {
                    style = "-fx-border-color: #70130E; -fx-border-width: 1px;"
                    // Only the database field gets this listener, matched by identity. Typing or
                    // choosing a path to an existing file fills the backup folder with that file's
                    // directory, e.g. dados/base.fdb gives dados; paths that do not exist leave
                    // the backup field alone.
                    if (!isDirectory && this == tfDatabasePath) {
                        textProperty().addListener { _, _, newValue ->
                            if (!newValue.isNullOrEmpty()) {
                                val bancoFile = File(newValue)
                                if (bancoFile.exists()) {
                                    tfBackupPath.text = bancoFile.parent
                                }
                            }
                        }
                    }
                }
                btnSelect.setOnAction {
                    val file =
                        if (isDirectory) {
                            DirectoryChooser().showDialog(stage)
                        } else {
                            FileChooser().showOpenDialog(stage)
                        }
                    file?.let { textField.text = it.absolutePath }
                }

                children.addAll(textField, btnSelect)
                // Lets the text field take the width the button does not need.
                HBox.setHgrow(textField, Priority.ALWAYS)
                this@VBox.children.add(this)
            }
        }
    }

    /**
     * Returns false only when a connection to the local server succeeds and the probe query runs.
     * Any exception, whether a lock, a missing file or a stopped server, is logged and read as "in
     * use" (true).
     */
    private fun verificarBancoEmUso(databasePath: String): Boolean {
        return try {
            // Always uses WIN1252 here, whatever the comparer's charset combo holds.
            val url = "jdbc:firebirdsql:localhost:$databasePath?encoding=WIN1252"
            val props = Properties().apply {
                setProperty("user", "SYSDBA")
                setProperty("password", "masterkey")
            }

            // use closes the statement and connection right after the probe, so this check holds
            // no connection while the backup runs.
            DriverManager.getConnection(url, props).use { conn ->
                conn.createStatement().use { stmt ->
                    stmt.executeQuery("SELECT 1 FROM RDB\$DATABASE")
                    false
                }
            }
        } catch (e: Exception) {
            appendLogWithBuffer("Erro ao verificar banco: ${e.message}")
            true
        }
    }

    /**
     * Shows the error alert itself and returns false when gbak.exe is absent, so callers only need
     * to return; it must run on the FX thread because the alert blocks.
     */
    private fun verificarGbak(): Boolean {
        val gbakPath = File(tfGbakPath.text, "gbak.exe")
        return if (!gbakPath.exists()) {
            showAlert(
                Alert.AlertType.ERROR,
                "Erro",
                "GBAK não encontrado no diretório especificado.\n" +
                    "Caminho esperado: ${gbakPath.absolutePath}\n" +
                    "Por favor, verifique se o Firebird 2.5 está instalado corretamente.",
            )
            false
        } else {
            true
        }
    }

    /**
     * Runs a gfix validation, and when its output mentions problems runs a mend and validates
     * again; returns success plus a message. Any exception gives false with the exception text.
     */
    private fun validarBancoDados(databasePath: String): Pair<Boolean, String> {
        try {
            appendLogWithBuffer("Iniciando validação do banco de dados...")
            
            // Primeiro, verificar integridade do banco
            val processoValidacao = ProcessBuilder(
                "${tfGbakPath.text}\\gfix.exe",
                "-v", "-full", databasePath
            ).apply {
                redirectErrorStream(true)
                environment()["ISC_USER"] = "SYSDBA"
                environment()["ISC_PASSWORD"] = "masterkey"
                directory(File(tfGbakPath.text))
            }.start()

            var errosEncontrados = 0
            // The whole output is read before waitFor, so the child never stalls on a full output
            // pipe.
            BufferedReader(InputStreamReader(processoValidacao.inputStream, Charsets.UTF_8), 8192).use { reader ->
                reader.lineSequence().forEach { line ->
                    appendLogWithBuffer(line)
                    // Matching is case-sensitive, so only lowercase occurrences count; e.g. two
                    // lines containing "corrupt" make errosEncontrados 2 and lead to the mend
                    // step.
                    if (line.contains("corrupt") || line.contains("error") || line.contains("damaged")) {
                        errosEncontrados++
                    }
                }
            }

            // The exit code only matters when no problem lines were found; success then needs both
            // a zero code and zero matches.
            val resultadoValidacao = processoValidacao.waitFor()

            if (errosEncontrados > 0) {
                appendLogWithBuffer("\nForam encontrados problemas no banco de dados.")
                appendLogWithBuffer("Tentando corrigir automaticamente...")

                // Tentar reparar o banco
                val processoCorrecao = ProcessBuilder(
                    "${tfGbakPath.text}\\gfix.exe",
                    "-mend",      // Reparar banco de dados
                    "-full",      // Correção completa
                    "-ignore",    // Ignorar erros
                    databasePath
                ).apply {
                    redirectErrorStream(true)
                    environment()["ISC_USER"] = "SYSDBA"
                    environment()["ISC_PASSWORD"] = "masterkey"
                    directory(File(tfGbakPath.text))
                }.start()

                BufferedReader(InputStreamReader(processoCorrecao.inputStream, Charsets.UTF_8), 8192).use { reader ->
                    reader.lineSequence().forEach { line ->
                        appendLogWithBuffer(line)
                    }
                }

                // A non-zero exit from the mend ends the method with failure, and the message
                // quotes the first pass's count.
                val resultadoCorrecao = processoCorrecao.waitFor()
                if (resultadoCorrecao == 0) {
                    appendLogWithBuffer("✓ Correção automática concluída")
                    
                    // Validar novamente após a correção
                    val processoRevalidacao = ProcessBuilder(
                        "${tfGbakPath.text}\\gfix.exe",
                        "-v", "-full", databasePath
                    ).apply {
                        redirectErrorStream(true)
                        environment()["ISC_USER"] = "SYSDBA"
                        environment()["ISC_PASSWORD"] = "masterkey"
                        directory(File(tfGbakPath.text))
                    }.start()

                    var errosAposCorrecao = 0
                    // After the mend, the verdict rests only on counting the same three words in
                    // this second pass's output.
                    BufferedReader(InputStreamReader(processoRevalidacao.inputStream, Charsets.UTF_8), 8192).use { reader ->
                        reader.lineSequence().forEach { line ->
                            appendLogWithBuffer(line)
                            if (line.contains("corrupt") || line.contains("error") || line.contains("damaged")) {
                                errosAposCorrecao++
                            }
                        }
                    }

                    return if (errosAposCorrecao == 0) {
                        appendLogWithBuffer("✓ Banco de dados corrigido com sucesso!")
                        Pair(true, "Banco corrigido com sucesso. Nenhum erro encontrado após correção.")
                    } else {
                        appendLogWithBuffer("⚠ Ainda existem problemas após a tentativa de correção")
                        Pair(false, "Foram encontrados $errosAposCorrecao problemas que não puderam ser corrigidos automaticamente.")
                    }
                } else {
                    appendLogWithBuffer("⚠ Não foi possível corrigir automaticamente")
                    return Pair(false, "Foram encontrados $errosEncontrados problemas que não puderam ser corrigidos.")
                }
            }

            // Reached only when the first pass found no problem lines.
            return if (resultadoValidacao == 0 && errosEncontrados == 0) {
                appendLogWithBuffer("✓ Validação concluída. Nenhum problema encontrado.")
                Pair(true, "Validação concluída com sucesso. Nenhum erro encontrado.")
            } else {
                Pair(false, "Validação concluída. Foram encontrados problemas que não puderam ser corrigidos.")
            }
        } catch (e: Exception) {
            appendLogWithBuffer("Erro durante a validação: ${e.message}")
            return Pair(false, "Erro durante a validação: ${e.message}")
        }
    }

    /**
     * Returns 95% of the size ratio, capped at 0.95. For example, 50 MB written of 100 MB expected
     * gives 0.475, and 120 MB gives 1.14, which is clamped to 0.95. A missing file or a read error
     * gives 0.0.
     */
    private fun monitorarTamanhoArquivo(arquivo: File, tamanhoEsperado: Long): Double {
        return try {
            if (arquivo.exists()) {
                val tamanhoAtual = arquivo.length().toDouble()
                val progresso = tamanhoAtual / tamanhoEsperado
                // Limita o progresso a 95% até a conclusão real do processo
                (progresso * 0.95).coerceIn(0.0, 0.95)
            } else {
                0.0
            }
        } catch (e: Exception) {
            0.0
        }
    }

    /**
     * Posts the bar value and label to the FX thread, so worker threads can call it; e.g. valor
     * 0.5 with the default flag gives "mensagem (50.0%)".
     */
    private fun atualizarProgresso(
        mensagem: String,
        valor: Double,
        mostrarPorcentagem: Boolean = true,
    ) {
        Platform.runLater {
            progressBar.isVisible = true
            progressLabel.isVisible = true
            progressBar.progress = valor
            progressLabel.text = "$mensagem${if (mostrarPorcentagem) " (${(valor * 100).format(1)}%)" else ""}"
        }
    }

    /**
     * Bytes become megabytes by dividing by 1024*1024. For example, 50 MiB of 200 MiB gives 0.25
     * and the label "… 50.00MB de 200.00MB (25.0%)". Unlike monitorarTamanhoArquivo, the ratio is
     * not scaled, only capped at 0.95.
     */
    private fun atualizarProgressoComTamanho(mensagem: String, atual: Long, total: Long) {
        val atualMB = atual.toDouble() / (1024 * 1024)
        val totalMB = total.toDouble() / (1024 * 1024)
        val progresso = (atual.toDouble() / total).coerceIn(0.0, 0.95) // Limita a 95% para evitar indicar conclusão antes da hora

        Platform.runLater {
            progressBar.isVisible = true
            progressLabel.isVisible = true
            progressBar.progress = progresso
            progressLabel.text = "$mensagem ${atualMB.format(2)}MB de ${totalMB.format(2)}MB (${(progresso * 100).format(1)}%)"
        }
    }

    /**
     * Starts a daemon thread that reports the size of arquivo against tamanhoEstimado every 500
     * ms, under the given prefix, for as long as isOperationRunning holds. Ticks are skipped until
     * the file exists, and the thread is returned to the caller.
     */
    private fun iniciarMonitoramentoProgresso(
        arquivo: File,
        tamanhoEstimado: Long,
        prefixo: String
    ): Thread {
        val thread = Thread {
            var running = true
            while (running) {
                Thread.sleep(500) // Atualiza a cada 500ms
                // The flag is read only after each sleep, so the thread ends up to 500 ms after
                // the run finishes.
                if (!isOperationRunning) {
                    running = false
                    continue
                }
                
                if (arquivo.exists()) {
                    val tamanhoAtual = arquivo.length()
                    atualizarProgressoComTamanho(
                        prefixo,
                        tamanhoAtual,
                        tamanhoEstimado
                    )
                }
            }
        }
        thread.isDaemon = true
        thread.start()
        return thread
    }

    /**
     * Zeroes and hides the bar and label on the FX thread; each run calls it before its first
     * update so nothing from the last run remains.
     */
    private fun resetarProgresso() {
        Platform.runLater {
            progressBar.progress = 0.0
            progressBar.isVisible = false
            progressLabel.isVisible = false
        }
    }

    /**
     * Shows a full bar with the final text for one second, then resetarProgresso hides it.
     */
    private fun finalizarProgresso(mensagem: String) {
        Platform.runLater {
            progressBar.progress = 1.0
            progressLabel.text = mensagem
            // Agenda o reset para acontecer após 1 segundo
            PauseTransition(Duration.seconds(1.0)).apply { setOnFinished { resetarProgresso() } }.play()
        }
    }

    /**
     * Checks the inputs on the FX thread, starts gbak in backup mode and returns at once. Three
     * threads then follow the run: one logs the output, one polls the backup file size, and a
     * waiter reports the exit code.
     */
    private fun realizarBackup(stage: Stage) {
        try {
            // Blocks a second run while one is active.
            if (isOperationRunning) {
                showAlert(Alert.AlertType.WARNING, "Aviso", "Uma operação já está em andamento. Aguarde a conclusão.")
                return
            }

            // Only empty fields are rejected; paths that do not exist are left for gbak to report
            // through its exit code.
            if (tfDatabasePath.text.isEmpty() || tfGbakPath.text.isEmpty() || tfBackupPath.text.isEmpty()) {
                showAlert(
                    Alert.AlertType.ERROR, 
                    "Erro", 
                    "Por favor, preencha todos os campos antes de prosseguir."
                )
                return
            }

            if (!verificarGbak()) return

            // Set before the process and threads start, so the size monitor does not stop at its
            // first check.
            isOperationRunning = true
            setButtonsEnabled(false)
            resetarProgresso()
            atualizarProgresso("Iniciando backup...", 0.0)

            // Estimar tamanho do backup baseado no banco original
            val bancoOriginal = File(tfDatabasePath.text)
            val tamanhoOriginal = bancoOriginal.length()
            // The backup is assumed to be 70% of the database size, e.g. 1000 MB gives an
            // estimated 700 MB; the estimate only scales the progress display.
            val tamanhoEstimado = (tamanhoOriginal * 0.7).toLong() // Estimativa conservadora

            // Time-stamped to the second, giving names such as backup_yyyyMMdd_HHmmss.fbk.
            val dateTime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))
            val backupFile = File(tfBackupPath.text, "backup_$dateTime.fbk")

            appendLogWithBuffer("Iniciando backup...")
            appendLogWithBuffer("Banco de dados: ${tfDatabasePath.text}")
            appendLogWithBuffer("Arquivo de destino: ${backupFile.absolutePath}")
            appendLogWithBuffer("Usando GBAK em: ${tfGbakPath.text}\\gbak.exe")

            // -b selects backup and -v makes gbak list each step, which the reader thread logs;
            // stderr is merged into the same stream by redirectErrorStream.
            val processo =
                ProcessBuilder(
                    File(tfGbakPath.text, "gbak.exe").path,
                    "-b",
                    "-v",
                    tfDatabasePath.text,
                    backupFile.absolutePath,
                ).apply {
                    redirectErrorStream(true)
                    // User and password reach gbak through environment variables instead of
                    // command-line switches.
                    environment()["ISC_USER"] = "SYSDBA"
                    environment()["ISC_PASSWORD"] = "masterkey"
                    directory(File(tfGbakPath.text))
                }.start()

            // Only the reader thread below changes this value; starting at 0.4 means the first
            // "processing" line shows 50%.
            var progresso = 0.4 // Inicia em 40% após preparação

            // Thread para ler a saída do processo
            Thread {
                try {
                    BufferedReader(
                        InputStreamReader(processo.inputStream, Charsets.UTF_8),
                        8192,
                    ).use { reader ->
                        reader.lineSequence().forEach { line ->
                            appendLogWithBuffer(line)
                            // Each line containing "processing" adds 0.1, capped at 0.9, so the
                            // fifth such line reaches 0.9 and the value stays there.
                            if (line.contains("processing")) {
                                progresso += 0.1 // Incrementa 10% a cada processamento detectado
                                if (progresso > 0.9) progresso = 0.9 // Mantém em 90% até conclusão
                                // This thread and the size monitor both post to the bar, so the
                                // value shown is whichever update ran last.
                                atualizarProgresso(
                                    "Processando backup...",
                                    progresso,
                                )
                            }
                        }
                    }
                } catch (e: Exception) {
                    appendLogWithBuffer("Erro na leitura do processo: ${e.message}")
                }
            }.apply {
                isDaemon = true
                start()
            }

            // Thread para monitorar o tamanho do arquivo
            Thread {
                var running = true
                while (running) {
                    // Wakes once per second until the waiter clears isOperationRunning.
                    Thread.sleep(1000)
                    if (!isOperationRunning) {
                        running = false
                        continue
                    }

                    // The bar gets the size-based value, which is at most 0.95, and the label
                    // shows megabytes written against the estimate.
                    val progresso = monitorarTamanhoArquivo(backupFile, tamanhoEstimado)
                    Platform.runLater {
                        progressBar.progress = progresso
                        val tamanhoAtual = (backupFile.length() / (1024.0 * 1024))
                        val tamanhoTotal = (tamanhoEstimado / (1024.0 * 1024))
                        progressLabel.text = "Backup em andamento: ${tamanhoAtual.format(2)}MB de ${tamanhoTotal.format(2)}MB estimados"
                    }
                }
            }.apply {
                isDaemon = true
                start()
            }

            // Not a daemon, so the JVM waits for gbak to end; every UI change after the exit is
            // posted to the FX thread.
            Thread {
                val resultado = processo.waitFor()
                Platform.runLater {
                    // Clearing the flag here also ends the size monitor at its next wake-up.
                    isOperationRunning = false
                    setButtonsEnabled(true)

                    if (resultado == 0) {
                        finalizarProgresso("Backup concluído com sucesso!")
                        appendLogWithBuffer("Backup concluído com sucesso!")
                        showAlert(Alert.AlertType.INFORMATION, "Sucesso", "Backup realizado com sucesso!")
                    } else {
                        // On failure the bar is hidden at once instead of being shown full.
                        resetarProgresso()
                        appendLogWithBuffer("Erro ao realizar backup! Código de erro: $resultado")
                        showAlert(Alert.AlertType.ERROR, "Erro", "Erro ao realizar backup!")
                    }
                }
            }.start()
        } catch (e: Exception) {
            // Reached for failures before the threads take over, such as gbak failing to launch;
            // the state is rolled back so the buttons work again.
            val errorMsg = "Erro ao realizar backup: ${e.message}"
            appendLogWithBuffer(errorMsg)
            appendLogWithBuffer(e.stackTraceToString())
            isOperationRunning = false
            setButtonsEnabled(true)
            resetarProgresso()
            showAlert(Alert.AlertType.ERROR, "Erro", errorMsg)
        }
    }

    /**
     * Works like realizarBackup, but the backup file and the target are picked in two choosers
     * instead of taken from the path fields, which are not checked here.
     */
    private fun realizarRestore(stage: Stage) {
        try {
            if (isOperationRunning) {
                showAlert(
                    Alert.AlertType.WARNING,
                    "Aviso",
                    "Uma operação já está em andamento. Aguarde a conclusão.",
                )
                return
            }

            if (!verificarGbak()) return

            // The buttons are disabled before the choosers open; cancelling either chooser
            // restores them and returns without starting gbak.
            isOperationRunning = true
            setButtonsEnabled(false)
            resetarProgresso()
            atualizarProgresso("Iniciando restore...", 0.0)

            val backupFile =
                FileChooser().apply {
                    extensionFilters.add(
                        FileChooser.ExtensionFilter("Firebird Backup (*.fbk)", "*.fbk"),
                    )
                }.showOpenDialog(stage) ?: run {
                    isOperationRunning = false
                    setButtonsEnabled(true)
                    resetarProgresso()
                    return
                }

            // Estimar tamanho do banco restaurado (geralmente maior que o backup)
            val tamanhoBackup = backupFile.length()
            // The restored database is assumed to be 1.5 times the backup, e.g. 400 MB gives 600
            // MB; the estimate only scales the progress display.
            val tamanhoEstimado = (tamanhoBackup * 1.5).toLong() // Estimativa conservadora

            val destFile =
                FileChooser().apply {
                    extensionFilters.add(
                        FileChooser.ExtensionFilter("Firebird Database (*.fb)", "*.fb"),
                    )
                    // Only a suggested name; the user may type another.
                    initialFileName = "Banco_Restaurado.fb"
                }.showSaveDialog(stage) ?: run {
                    isOperationRunning = false
                    setButtonsEnabled(true)
                    resetarProgresso()
                    return
                }

            appendLogWithBuffer("Iniciando restore...")
            appendLogWithBuffer("Arquivo de backup: ${backupFile.absolutePath}")
            appendLogWithBuffer("Arquivo de destino: ${destFile.absolutePath}")
            appendLogWithBuffer("Usando GBAK em: ${tfGbakPath.text}\\gbak.exe")

            // -c creates the database at destFile from the backup, and -v lists each step for the
            // log.
            val processo =
                ProcessBuilder(
                    File(tfGbakPath.text, "gbak.exe").path,
                    "-c",
                    "-v",
                    backupFile.absolutePath,
                    destFile.absolutePath,
                ).apply {
                    redirectErrorStream(true)
                    environment()["ISC_USER"] = "SYSDBA"
                    environment()["ISC_PASSWORD"] = "masterkey"
                    directory(File(tfGbakPath.text))
                }.start()

            // Starts at 0.3, so the first "restoring" line shows 40%; like the backup, it is
            // capped at 0.9.
            var progresso = 0.3 // Inicia em 30% após preparação

            // Thread para ler a saída do processo
            Thread {
                try {
                    BufferedReader(
                        InputStreamReader(processo.inputStream, Charsets.UTF_8),
                        8192,
                    ).use { reader ->
                        reader.lineSequence().forEach { line ->
                            appendLogWithBuffer(line)
                            if (line.contains("restoring")) {
                                progresso += 0.1
                                if (progresso > 0.9) progresso = 0.9
                                atualizarProgresso(
                                    "Restaurando banco de dados...",
                                    progresso,
                                )
                            }
                        }
                    }
                } catch (e: Exception) {
                    appendLogWithBuffer("Erro na leitura do processo: ${e.message}")
                }
            }.apply {
                isDaemon = true
                start()
            }

            // Thread para monitorar o tamanho do arquivo
            Thread {
                var running = true
                while (running) {
                    Thread.sleep(1000)
                    if (!isOperationRunning) {
                        running = false
                        continue
                    }

                    // Size progress is measured against the 1.5x estimate, capped at 0.95 by
                    // monitorarTamanhoArquivo.
                    val progresso = monitorarTamanhoArquivo(destFile, tamanhoEstimado)
                    Platform.runLater {
                        progressBar.progress = progresso
                        val tamanhoAtual = (destFile.length() / (1024.0 * 1024))
                        val tamanhoTotal = (tamanhoEstimado / (1024.0 * 1024))
                        progressLabel.text = "Restore em andamento: ${tamanhoAtual.format(2)}MB de ${tamanhoTotal.format(2)}MB estimados"
                    }
                }
            }.apply {
                isDaemon = true
                start()
            }

            // The waiter blocks on gbak's exit, then restores the flag and buttons on the FX
            // thread before reporting.
            Thread {
                val resultado = processo.waitFor()
                Platform.runLater {
                    isOperationRunning = false
                    setButtonsEnabled(true)

                    if (resultado == 0) {
                        finalizarProgresso("Restore concluído com sucesso!")
                        appendLogWithBuffer("Restore concluído com sucesso!")
                        showAlert(Alert.AlertType.INFORMATION, "Sucesso", "Restore realizado com sucesso!")
                    } else {
                        resetarProgresso()
                        appendLogWithBuffer("Erro ao realizar restore! Código de erro: $resultado")
                        showAlert(Alert.AlertType.ERROR, "Erro", "Erro ao realizar restore!")
                    }
                }
            }.start()
        } catch (e: Exception) {
            val errorMsg = "Erro ao realizar restore: ${e.message}"
            appendLogWithBuffer(errorMsg)
            appendLogWithBuffer(e.stackTraceToString())
            isOperationRunning = false
            setButtonsEnabled(true)
            resetarProgresso()
            showAlert(Alert.AlertType.ERROR, "Erro", errorMsg)
        }
    }

    /**
     * Chains a backup into a restore: it checks the fields, gbak and that the database accepts a
     * connection, then runs gbak -b. Only when that exits with 0 does it restore into
     * Banco_Restaurado.fb beside the original. The size bar covers the backup as the first half.
     */
    private fun realizarBackupERestore(stage: Stage) {
        try {
            if (isOperationRunning) {
                showAlert(Alert.AlertType.WARNING, "Aviso", "Uma operação já está em andamento. Aguarde a conclusão.")
                return
            }

            if (tfDatabasePath.text.isEmpty() || tfGbakPath.text.isEmpty() || tfBackupPath.text.isEmpty()) {
                showAlert(
                    Alert.AlertType.ERROR, 
                    "Erro", 
                    "Por favor, preencha todos os campos antes de prosseguir."
                )
                return
            }

            if (!verificarGbak()) return
            // The database must accept a test connection; any failure, including a server that is
            // not running, stops the run here.
            if (verificarBancoEmUso(tfDatabasePath.text)) {
                showAlert(Alert.AlertType.ERROR, "Erro", "O banco de dados está em uso. Feche todas as conexões antes de prosseguir.")
                return
            }

            isOperationRunning = true
            setButtonsEnabled(false)
            resetarProgresso()
            atualizarProgresso("Iniciando backup e restore...", 0.0)

            // Estimar tamanho do backup baseado no banco original
            val bancoOriginal = File(tfDatabasePath.text)
            val tamanhoOriginal = bancoOriginal.length()
            // Same 70% estimate as realizarBackup.
            val tamanhoEstimadoBackup = (tamanhoOriginal * 0.7).toLong()

            val dateTime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))
            val backupFile = File(tfBackupPath.text, "backup_$dateTime.fbk")

            appendLogWithBuffer("=== Iniciando processo de Backup e Restore automático ===")
            appendLogWithBuffer("Arquivo de backup temporário: ${backupFile.absolutePath}")

            // Inicializar progresso
            Platform.runLater {
                progressBar.isVisible = true
                progressLabel.isVisible = true
                progressBar.progress = 0.0
            }

            // Monitorar tamanho do arquivo de backup
            Thread {
                var running = true
                while (running) {
                    Thread.sleep(1000)
                    if (!isOperationRunning) {
                        running = false
                        continue
                    }

                    // Progress is halved, so a backup at the 0.95 cap shows 0.475. This thread
                    // watches only the backup file and keeps posting through the restore until the
                    // flag is cleared.
                    if (backupFile.exists()) {
                        val progresso = monitorarTamanhoArquivo(backupFile, tamanhoEstimadoBackup)
                        Platform.runLater {
                            progressBar.progress = progresso * 0.5 // Metade do progresso total para o backup
                            val tamanhoAtual = (backupFile.length() / (1024.0 * 1024))
                            val tamanhoTotal = (tamanhoEstimadoBackup / (1024.0 * 1024))
                            progressLabel.text = "Backup em andamento: ${tamanhoAtual.format(2)}MB de ${tamanhoTotal.format(2)}MB estimados"
                        }
                    }
                }
            }.apply {
                isDaemon = true
                start()
            }

            // 1. Realizar backup
            appendLogWithBuffer("\n=== Iniciando Backup ===")
            // Unlike the plain backup, -garbage and -ignore are added to the switches; the output
            // is only logged and does not move the bar.
            val processoBackup = ProcessBuilder(
                File(tfGbakPath.text, "gbak.exe").path,
                "-b", "-v",
                "-garbage",
                "-ignore",     // Ignora erros não críticos
                tfDatabasePath.text,
                backupFile.absolutePath
            ).apply {
                redirectErrorStream(true)
                environment()["ISC_USER"] = "SYSDBA"
                environment()["ISC_PASSWORD"] = "masterkey"
                directory(File(tfGbakPath.text))
            }.start()

            // Thread para ler a saída do processo de backup
            Thread {
                try {
                    BufferedReader(InputStreamReader(processoBackup.inputStream, Charsets.UTF_8), 8192).use { reader ->
                        reader.lineSequence().forEach { line ->
                            appendLogWithBuffer(line)
                        }
                    }
                } catch (e: Exception) {
                    appendLogWithBuffer("Erro na leitura do processo de backup: ${e.message}")
                }
            }.apply {
                isDaemon = true
                start()
            }

            // Aguarda o backup e executa o restore fora da thread da interface
            Thread {
                // This thread waits for the backup and then runs the whole restore, so blocking
                // stays off the FX thread; every UI change is posted with runLater.
                val resultadoBackup = processoBackup.waitFor()
                // A failed backup ends the run here and skips the restore; any backup file is
                // kept.
                if (resultadoBackup != 0) {
                    Platform.runLater {
                        isOperationRunning = false
                        setButtonsEnabled(true)
                        resetarProgresso()
                        appendLogWithBuffer("Erro ao realizar backup! Código de erro: $resultadoBackup")
                        showAlert(Alert.AlertType.ERROR, "Erro", "Erro ao realizar backup!")
                    }
                    return@Thread
                }

                Platform.runLater {
                    // Marks the halfway point, though the size monitor may overwrite the bar on
                    // its next tick.
                    atualizarProgresso("Backup concluído. Iniciando restore...", 0.5)
                    appendLogWithBuffer("Backup concluído com sucesso!")
                    appendLogWithBuffer("\n=== Iniciando Restore ===")
                }

                // Nome do novo banco será na mesma pasta do original com 'Banco_Restaurado.fb'
                val destFile = File(tfDatabasePath.text).parentFile.resolve("Banco_Restaurado.fb")

                Platform.runLater {
                    appendLogWithBuffer("Arquivo de destino: ${destFile.absolutePath}")
                }

                // 2. Realizar restore para o novo local
                val processoRestore = ProcessBuilder(
                    File(tfGbakPath.text, "gbak.exe").path,
                    "-rep",
                    "-v",
                    "-o",
                    backupFile.absolutePath,
                    destFile.absolutePath
                ).apply {
                    redirectErrorStream(true)
                    environment()["ISC_USER"] = "SYSDBA"
                    environment()["ISC_PASSWORD"] = "masterkey"
                    directory(File(tfGbakPath.text))
                }.start()

                // Ler a saída do processo de restore
                try {
                    // Output is read on this same thread before waitFor, so the pipe is drained
                    // and the exit code is read only after gbak closes its output.
                    BufferedReader(InputStreamReader(processoRestore.inputStream, Charsets.UTF_8), 8192).use { reader ->
                        reader.lineSequence().forEach { line ->
                            appendLogWithBuffer(line)
                        }
                    }
                } catch (e: Exception) {
                    appendLogWithBuffer("Erro na leitura do processo de restore: ${e.message}")
                }

                val resultadoRestore = processoRestore.waitFor()

                Platform.runLater {
                    isOperationRunning = false
                    setButtonsEnabled(true)

                    if (resultadoRestore == 0) {
                        finalizarProgresso("Backup e Restore concluídos com sucesso!")
                        appendLogWithBuffer("Backup e Restore concluídos com sucesso!")
                        appendLogWithBuffer("Novo banco restaurado em: ${destFile.absolutePath}")
                        showAlert(
                            Alert.AlertType.INFORMATION,
                            "Sucesso",
                            "Backup e Restore realizados com sucesso!\nNovo banco restaurado em: ${destFile.absolutePath}",
                        )
                    } else {
                        resetarProgresso()
                        appendLogWithBuffer("Erro ao realizar restore! Código de erro: $resultadoRestore")
                        showAlert(Alert.AlertType.ERROR, "Erro", "Erro ao realizar restore!")
                    }

                    // Deletar o arquivo de backup temporário (mantido se o restore falhou)
                    if (resultadoRestore == 0 && backupFile.exists()) {
                        backupFile.delete()
                        appendLogWithBuffer("Arquivo de backup temporário removido")
                    }
                }
            }.start()
        } catch (e: Exception) {
            // Covers failures before the worker threads take over, such as gbak failing to start.
            val errorMsg = "Erro ao realizar backup/restore: ${e.message}"
            appendLogWithBuffer(errorMsg)
            appendLogWithBuffer(e.stackTraceToString())
            isOperationRunning = false
            setButtonsEnabled(true)
            resetarProgresso()
            showAlert(Alert.AlertType.ERROR, "Erro", "Erro ao realizar backup/restore: ${e.message}")
        }
    }

    /**
     * Builds a modal dialog to pick a source and target database, a dialect and a charset, load
     * the source's user tables and tick some of them. OK starts transferData with the ticked
     * names.
     */
    private fun createComparerDialog(stage: Stage): Dialog<Unit> {
        return Dialog<Unit>().apply dialog@{
            title = "Database Comparer"
            headerText = "Comparar e Transferir Dados entre Bancos"
            initOwner(stage)
            initModality(Modality.APPLICATION_MODAL)
            isResizable = true

            // Campos de entrada
            val sourceDbField = TextField()
            val targetDbField = TextField()

            // Botões de seleção
            val btnSourceDb = Button("Selecionar").apply {
                // Choosers are owned by the dialog's owner, the main stage.
                setOnAction {
                    FileChooser().apply {
                        title = "Selecionar Banco de Origem"
                    }.showOpenDialog(this@dialog.owner)?.let { file ->
                        sourceDbField.text = file.absolutePath
                    }
                }
            }
            val btnTargetDb = Button("Selecionar").apply {
                setOnAction {
                    FileChooser().apply {
                        title = "Selecionar Banco de Destino"
                    }.showOpenDialog(this@dialog.owner)?.let { file ->
                        targetDbField.text = file.absolutePath
                    }
                }
            }

            // ComboBoxes para dialect e charset
            val dialectCombo = ComboBox<String>().apply {
                items.addAll(dialectOptions)
                value = "3"  // Dialect 3 por padrão
                prefWidth = 100.0
            }

            val charsetCombo = ComboBox<String>().apply {
                items.addAll(charsetOptions)
                value = "WIN1252"  // WIN1252 por padrão
                prefWidth = 100.0
            }

            // Lista de tabelas com checkbox
            val tableList = ListView<TableItem>().apply {
                // Each row is drawn by TableCell, whose checkbox writes straight into
                // TableItem.selected.
                setCellFactory { TableCell() }
                prefHeight = 200.0
                // Replaces the wheel's pixel scrolling with steps of whole rows; see
                // TableListScrollHandler.
                setOnScroll(TableListScrollHandler(this))
            }

            // Botões de seleção múltipla
            val btnSelectAll = Button("Selecionar Todos").apply {
                setOnAction {
                    // Items are changed in place, so refresh is needed to make the cells redraw
                    // their checkboxes.
                    tableList.items.forEach { it.selected = true }
                    tableList.refresh()
                }
            }

            val btnDeselectAll = Button("Desselecionar Todos").apply {
                setOnAction {
                    tableList.items.forEach { it.selected = false }
                    tableList.refresh()
                }
            }

            val selectButtons = HBox(10.0).apply {
                children.addAll(btnSelectAll, btnDeselectAll)
                alignment = Pos.CENTER
            }

            // Botão para carregar tabelas
            val btnLoadTables = Button("Carregar Tabelas").apply {
                setOnAction {
                    // An empty source path does nothing. loadTables runs inside this click
                    // handler, so the dialog does not respond until the query returns.
                    if (sourceDbField.text.isNotEmpty()) {
                        loadTables(sourceDbField.text, charsetCombo.value, dialectCombo.value, tableList)
                    }
                }
            }

            // Layout
            val content = VBox(10.0).apply {
                padding = Insets(20.0)
                children.addAll(
                    Label("Banco de Origem (com dados):"),
                    HBox(10.0).apply {
                        children.addAll(sourceDbField, btnSourceDb)
                        HBox.setHgrow(sourceDbField, Priority.ALWAYS)
                    },
                    Label("Banco de Destino (vazio):"),
                    HBox(10.0).apply {
                        children.addAll(targetDbField, btnTargetDb)
                        HBox.setHgrow(targetDbField, Priority.ALWAYS)
                    },
                    HBox(20.0).apply {
                        children.addAll(
                            VBox(5.0).apply {
                                children.addAll(Label("Dialect:"), dialectCombo)
                            },
                            VBox(5.0).apply {
                                children.addAll(Label("Charset:"), charsetCombo)
                            }
                        )
                    },
                    btnLoadTables,
                    Label("Selecione as Tabelas para Transferir:"),
                    tableList,
                    selectButtons
                )
            }

            dialogPane.apply {
                buttonTypes.addAll(ButtonType.OK, ButtonType.CANCEL)
                this.content = content
            }

            // Converter o resultado
            setResultConverter { buttonType ->
                if (buttonType == ButtonType.OK) {
                    // Only ticked items are sent, in list order, which is alphabetical after
                    // loadTables.
                    val selectedTables = tableList.items
                        .filter { it.selected }
                        .map { it.name }
                    
                    // With nothing ticked, OK just closes the dialog; the target path is passed
                    // exactly as typed.
                    if (selectedTables.isNotEmpty()) {
                        transferData(
                            sourceDbField.text,
                            targetDbField.text,
                            selectedTables,
                            charsetCombo.value,
                            dialectCombo.value,
                            stage
                        )
                    }
                }
                Unit // Retornamos Unit para satisfazer a tipagem do Dialog<Unit>
            }
        }
    }

    /**
     * Connects with the chosen charset and dialect, reads the names of non-system tables that are
     * not views, and replaces the list's items. Any failure leaves the list as it was and shows an
     * alert.
     */
    private fun loadTables(dbPath: String, charset: String, dialect: String, tableList: ListView<TableItem>) {
        try {
            val url = "jdbc:firebirdsql:localhost:$dbPath?encoding=$charset&sql_dialect=$dialect"
            val props = Properties().apply {
                setProperty("user", "SYSDBA")
                setProperty("password", "masterkey")
            }

            // RDB$ name columns are fixed-width, so TRIM removes the padding. COALESCE counts a
            // null system flag as a user table, and VIEW_SOURCE IS NULL leaves out views. ${'$'}
            // puts a literal $ into the Kotlin string.
            DriverManager.getConnection(url, props).use { conn ->
                conn.createStatement().use { stmt ->
                    val query = "SELECT TRIM(a.RDB${'$'}RELATION_NAME) as TABLE_NAME FROM RDB${'$'}RELATIONS a WHERE COALESCE(a.RDB${'$'}SYSTEM_FLAG, 0) = 0 AND a.RDB${'$'}VIEW_SOURCE IS NULL ORDER BY 1"

                    stmt.executeQuery(query).use { rs ->
                        val tables = mutableListOf<TableItem>()
                        while (rs.next()) {
                            tables.add(TableItem(rs.getString("TABLE_NAME")))
                        }
                        
                        // Posted with runLater, so the items change after the click handler
                        // returns.
                        Platform.runLater {
                            tableList.items.clear()
                            tableList.items.addAll(tables)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Platform.runLater {
                showAlert(Alert.AlertType.ERROR, "Erro", "Erro ao carregar tabelas: ${e.message}")
            }
        }
    }

    /**
     * Logs the settings and shows a modal progress dialog. A worker thread then counts the rows of
     * every chosen table and copies each table one row at a time, then closes the dialog with a
     * summary. When an error occurs, the worker waits until the user answers an alert.
     */
    private fun transferData(sourceDb: String, targetDb: String, tables: List<String>, charset: String, dialect: String, stage: Stage) {
        appendLogWithBuffer("\n=== Iniciando Database Comparer ===")
        appendLogWithBuffer("Banco de origem: $sourceDb")
        appendLogWithBuffer("Banco de destino: $targetDb")
        appendLogWithBuffer("Charset: $charset")
        appendLogWithBuffer("Dialect: $dialect")
        appendLogWithBuffer("Tabelas selecionadas: ${tables.joinToString(", ")}")

        // Local to this call and separate from the main window's progressBar and progressLabel.
        val progress = ProgressBar(0.0)
        val progressLabel = Label("Preparando...")
        
        // Set when the transfer ends or the user confirms the cancel: the dialog then closes without
        // asking, and the transfer thread stops before its next row.
        var encerrada = false
        val progressDialog = Dialog<Unit>().apply {
            title = "Transferindo Dados"
            headerText = "Transferindo dados entre os bancos..."
            initOwner(stage)
            initModality(Modality.APPLICATION_MODAL)
            isResizable = false
            dialogPane.apply {
                content = VBox(10.0).apply {
                    padding = Insets(20.0)
                    children.addAll(progressLabel, progress)
                }
                // Cancel is the only button, and pressing it goes through the close request below.
                buttonTypes.add(ButtonType.CANCEL)
                // Forço o botão cancelar a ficar visível
                lookupButton(ButtonType.CANCEL).isVisible = true
            }
            
            // Interceptar o evento de fechar para permitir cancelamento
            setOnCloseRequest { event ->
                if (encerrada) return@setOnCloseRequest
                val alert = Alert(Alert.AlertType.CONFIRMATION).apply {
                    title = "Confirmação"
                    headerText = "Deseja realmente cancelar a transferência?"
                    contentText = "O processo será interrompido."
                }
                // Any answer other than OK keeps the dialog open and the transfer running.
                if (alert.showAndWait().get() != ButtonType.OK) {
                    event.consume()
                } else {
                    appendLogWithBuffer("Transferência cancelada pelo usuário")
                    // The worker sees the flag before its next row and stops.
                    encerrada = true
                    // O dialog se fechará automaticamente
                }
            }
        }

        // Shown through runLater, so this call returns at once and the worker below starts without
        // waiting for the dialog.
        Platform.runLater {
            progressDialog.show()
        }

        Thread {
            try {
                // Both URLs share the charset and dialect, so both databases are read and written
                // with the same encoding.
                val sourceUrl = "jdbc:firebirdsql:localhost:$sourceDb?encoding=$charset&sql_dialect=$dialect"
                val targetUrl = "jdbc:firebirdsql:localhost:$targetDb?encoding=$charset&sql_dialect=$dialect"
                val props = Properties().apply {
                    setProperty("user", "SYSDBA")
                    setProperty("password", "masterkey")
                }

                // totalTransferred counts successful inserts across all tables; totalRecords is
                // the sum of the counts taken first.
                var totalTransferred = 0
                var totalRecords = 0

                // Primeiro, contar o total de registros
                appendLogWithBuffer("Contando registros nas tabelas selecionadas...")
                // Counting uses its own connection, which is closed before copying starts; rows
                // added between the count and the copy change the final ratio.
                DriverManager.getConnection(sourceUrl, props).use { conn ->
                    conn.createStatement().use { stmt ->
                        tables.forEach { table ->
                            stmt.executeQuery("SELECT COUNT(*) FROM ${quoteIdentifier(table, dialect)}").use { rs ->
                                if (rs.next()) {
                                    val count = rs.getInt(1)
                                    totalRecords += count
                                    appendLogWithBuffer("Tabela $table: $count registros")
                                }
                            }
                        }
                    }
                }

                appendLogWithBuffer("Total de registros a transferir: $totalRecords")
                Platform.runLater {
                    progressLabel.text = "Total de registros a transferir: $totalRecords"
                }

                // Agora, transferir os dados
                DriverManager.getConnection(sourceUrl, props).use { sourceConn ->
                    DriverManager.getConnection(targetUrl, props).use { targetConn ->
                        tables.forEach { table ->
                            try {
                                appendLogWithBuffer("\nIniciando transferência da tabela: $table")
                                Platform.runLater {
                                    progressDialog.headerText = "Transferindo tabela: $table"
                                }

                                sourceConn.createStatement().use { sourceStmt ->
                                    targetConn.createStatement().use { targetStmt ->
                                        // Obter as colunas da tabela
                                        val columns = mutableListOf<String>()
                                        // Columns come in their declared position order, without
                                        // system fields; the table name is bound as a parameter
                                        // rather than spliced into the SQL.
                                        val metaQuery = "SELECT TRIM(r.RDB${'$'}FIELD_NAME) as FIELD_NAME FROM RDB${'$'}RELATION_FIELDS r WHERE r.RDB${'$'}RELATION_NAME = ? AND COALESCE(r.RDB${'$'}SYSTEM_FLAG, 0) = 0 ORDER BY r.RDB${'$'}FIELD_POSITION"
                                        
                                        sourceConn.prepareStatement(metaQuery).use { metaStmt ->
                                            metaStmt.setString(1, table)
                                            metaStmt.executeQuery().use { rs ->
                                                while (rs.next()) {
                                                    columns.add(rs.getString("FIELD_NAME"))
                                                }
                                            }
                                        }

                                        // A table for which no columns are found is skipped
                                        // without a log line.
                                        if (columns.isNotEmpty()) {
                                            val columnList = columns.joinToString(", ") { quoteIdentifier(it, dialect) }
                                            val quotedTable = quoteIdentifier(table, dialect)
                                            // For a dialect 3 table T with columns ID and NOME
                                            // this builds INSERT INTO "T" ("ID", "NOME") VALUES
                                            // (?, ?). The SELECT lists the same columns in the
                                            // same order, so value i goes to parameter i.
                                            val insertQuery = "INSERT INTO $quotedTable ($columnList) VALUES (${columns.joinToString(", ") { "?" }})"
                                            var tableTransferred = 0
                                            
                                            // Transferir os dados
                                            val selectQuery = "SELECT $columnList FROM $quotedTable"
                                            // One prepared insert is reused for every row of the
                                            // table; under JDBC's default auto-commit each
                                            // executeUpdate is committed on its own.
                                            targetConn.prepareStatement(insertQuery).use { insertStmt -> sourceStmt.executeQuery(selectQuery).use { rs ->
                                                while (rs.next()) {
                                                    // Checked before each row; returning ends the whole
                                                    // thread, and the use blocks close both connections.
                                                    if (encerrada) return@Thread
                                                    try {
                                                        // Values are read as plain objects and bound
                                                        // unchanged, leaving type conversion to the driver.
                                                        val values = columns.mapIndexed { index, _ -> rs.getObject(index + 1) }

                                                        try {
                                                            values.forEachIndexed { index, value -> insertStmt.setObject(index + 1, value) }
                                                            insertStmt.executeUpdate()
                                                            totalTransferred++
                                                            tableTransferred++
                                                            
                                                            val currentProgress = totalTransferred.toDouble() / totalRecords
                                                            Platform.runLater {
                                                                progress.progress = currentProgress
                                                                progressLabel.text = "Transferindo: $totalTransferred de $totalRecords registros"
                                                            }
                                                        } catch (e: Exception) {
                                                            val errorMsg = "Erro ao transferir registro em $table: ${e.message}"
                                                            appendLogWithBuffer(errorMsg)
                                                            // Set on the FX thread by the alert and polled by
                                                            // this worker, which stays blocked until it is set.
                                                            var userResponse: String? = null

                                                            Platform.runLater {
                                                                val alert = Alert(Alert.AlertType.CONFIRMATION).apply {
                                                                    title = "Erro na Transferência"
                                                                    headerText = "Erro ao transferir dados"
                                                                    contentText = "$errorMsg\n\nDeseja continuar com a transferência?"
                                                                    buttonTypes.setAll(
                                                                        ButtonType("Continuar"),
                                                                        ButtonType("Pular Tabela"),
                                                                        ButtonType("Cancelar", ButtonBar.ButtonData.CANCEL_CLOSE)
                                                                    )
                                                                }
                                                                val result = alert.showAndWait()
                                                                // Closing the alert without choosing a button maps
                                                                // to "Cancelar".
                                                                userResponse = result.map { it.text }.orElse("Cancelar")
                                                            }

                                                            // Aguardar resposta do usuário
                                                            while (userResponse == null) {
                                                                Thread.sleep(100)
                                                            }

                                                            when (userResponse) {
                                                                "Continuar" -> {
                                                                    appendLogWithBuffer("Continuando com o próximo registro...")
                                                                    // The failed row is not retried; the loop moves on
                                                                    // to the next source row.
                                                                    continue
                                                                }
                                                                "Pular Tabela" -> {
                                                                    appendLogWithBuffer("Pulando para a próxima tabela...")
                                                                    // Leaves only this table's row loop; the table is
                                                                    // still logged as done, with the rows copied so far.
                                                                    break
                                                                }
                                                                else -> {
                                                                    appendLogWithBuffer("Transferência interrompida pelo usuário")
                                                                    // Setting the flag before close lets the dialog
                                                                    // close without the confirmation.
                                                                    Platform.runLater { encerrada = true; progressDialog.close() }
                                                                    return@Thread
                                                                }
                                                            }
                                                        }
                                                    } catch (e: Exception) {
                                                        // Errors while reading values from the source row
                                                        // are logged and the row is skipped without asking.
                                                        val errorMsg = "Erro ao processar dados do registro em $table: ${e.message}"
                                                        appendLogWithBuffer(errorMsg)
                                                        // Aqui não precisamos de interação do usuário pois é um erro no processamento dos dados
                                                        continue
                                                    }
                                                }
                                            } }
                                            appendLogWithBuffer("Tabela $table concluída: $tableTransferred registros transferidos")
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                                // Table-level failures end up here, such as the column query or
                                // the SELECT failing; the user decides whether to go on with the
                                // next table.
                                val errorMsg = "Erro ao processar tabela $table: ${e.message}"
                                appendLogWithBuffer(errorMsg)
                                
                                var continuar: Boolean? = null
                                Platform.runLater {
                                    val alert = Alert(Alert.AlertType.CONFIRMATION).apply {
                                        title = "Erro na Tabela"
                                        headerText = "Erro ao processar tabela $table"
                                        contentText = "$errorMsg\n\nDeseja continuar com as próximas tabelas?"
                                        buttonTypes.setAll(
                                            ButtonType("Continuar"),
                                            ButtonType("Cancelar", ButtonBar.ButtonData.CANCEL_CLOSE)
                                        )
                                    }
                                    val result = alert.showAndWait()
                                    // True only when the chosen button is not the cancel one;
                                    // closing the alert counts as cancel.
                                    continuar = result.isPresent && result.get().buttonData != ButtonBar.ButtonData.CANCEL_CLOSE
                                }
                                
                                // Garantir que o usuário tenha respondido
                                while (continuar == null) {
                                    Thread.sleep(100)
                                }
                                
                                if (continuar != true) {
                                    appendLogWithBuffer("Transferência interrompida pelo usuário")
                                    Platform.runLater { encerrada = true; progressDialog.close() }
                                    return@Thread
                                } else {
                                    appendLogWithBuffer("Continuando com a próxima tabela...")
                                }
                            }
                        }
                    }
                }

                // Reached only when every table was handled without a stop.
                appendLogWithBuffer("\n=== Transferência concluída ===")
                appendLogWithBuffer("Total de registros transferidos: $totalTransferred")

                Platform.runLater {
                    try {
                        // Set before close so the close request skips the confirmation.
                        encerrada = true
                        progressDialog.close()
                        showAlert(Alert.AlertType.INFORMATION, "Sucesso", 
                            "Transferência concluída!\nTotal de registros transferidos: $totalTransferred")
                    } catch (e: Exception) {
                        // Ignorar erro ao mostrar diálogo
                    }
                }

            } catch (e: Exception) {
                // Covers failures outside the per-table handling, such as a connection or counting
                // error; the dialog closes and the error is shown.
                val errorMsg = "Erro durante a transferência: ${e.message}"
                appendLogWithBuffer(errorMsg)
                appendLogWithBuffer(e.stackTraceToString())
                Platform.runLater {
                    try {
                        encerrada = true
                        progressDialog.close()
                        showAlert(Alert.AlertType.ERROR, "Erro", errorMsg)
                    } catch (e: Exception) {
                        // Ignorar erro ao mostrar diálogo
                    }
                }
            }
        }.start()
    }

    /**
     * Dialect 3 wraps the name in double quotes and doubles any quote inside it, e.g. a"b becomes
     * "a""b"; any other dialect returns the name unchanged.
     */
    private fun quoteIdentifier(name: String, dialect: String): String =
        if (dialect == "3") "\"" + name.replace("\"", "\"\"") + "\"" else name

    /**
     * Modal: showAndWait blocks the caller until the alert closes, so it must run on the FX
     * thread, which is why worker threads call it inside runLater.
     */
    private fun showAlert(
        type: Alert.AlertType,
        title: String,
        content: String,
    ) {
        Alert(type).apply {
            this.title = title
            contentText = content
            showAndWait()
        }
    }

    /**
     * Model row for the table list. selected is changed by TableCell and by the select-all buttons
     * and read when OK is pressed, and toString gives the name.
     */
    class TableItem(val name: String, var selected: Boolean = false) {
        override fun toString(): String = name
    }

    /**
     * Cells are reused while scrolling, so updateItem resets the text and checkbox to the current
     * item every time.
     */
    private class TableCell : ListCell<TableItem>() {
        private val checkbox = CheckBox()

        init {
            contentDisplay = ContentDisplay.LEFT
            checkbox.setOnAction { event ->
                event.consume()
                // Writes to whichever item the cell holds at click time; clicks on an empty cell
                // are ignored.
                item?.let { it.selected = checkbox.isSelected }
            }
        }

        override fun updateItem(item: TableItem?, empty: Boolean) {
            super.updateItem(item, empty)
            // Empty rows get no text and no checkbox.
            if (empty || item == null) {
                text = null
                graphic = null
            } else {
                text = item.name
                // Set before the checkbox is attached, so a reused cell never shows the previous
                // item's state.
                checkbox.isSelected = item.selected
                graphic = checkbox
            }
        }
    }
}

/**
 * Scrolls the list by whole rows computed from the wheel delta instead of by pixels.
 */
private class TableListScrollHandler(private val tableList: ListView<FirebirdBackupApp.TableItem>) : EventHandler<ScrollEvent> {
    override fun handle(scrollEvent: ScrollEvent) { 
        // The scroll offset is counted from the first visible row. A deltaY of 120 becomes 3 rows,
        // so scrolling up by 120 with row 10 at the top scrolls to row 7.
        val primeiraVisivel = (tableList.lookup(".virtual-flow") as? VirtualFlow<*>)?.firstVisibleCell?.index ?: 0
        tableList.scrollTo(primeiraVisivel - (scrollEvent.deltaY / 40.0).toInt())  
        // Consuming the event stops the default pixel scroll from also being applied.
        scrollEvent.consume()
    } 
}

/**
 * Formats with the default locale, so 3.14159 with 2 digits gives 3.14 or 3,14 depending on the
 * system's decimal separator.
 */
private fun Double.format(digits: Int): String = String.format("%.${digits}f", this)

/**
 * Entry point: launches the JavaFX application FirebirdBackupApp.
 */
fun main() {
    Application.launch(FirebirdBackupApp::class.java)
}
