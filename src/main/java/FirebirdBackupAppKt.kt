import javafx.application.Application

/**
 * Точка входа: запускает JavaFX-приложение FirebirdBackupApp.
 */
fun main() {
    // Blocks until the JavaFX application exits, then main returns.
    Application.launch(FirebirdBackupApp::class.java)
}
