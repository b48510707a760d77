/*
 * Scroll handler that forces the table list to redraw its cells on each scroll.
 */
import javafx.event.EventHandler
import javafx.scene.control.ListView
import javafx.scene.input.ScrollEvent

internal class ScrollRefreshHandler(
    private val tableList: ListView<FirebirdBackupApp.TableItem>,
) : EventHandler<ScrollEvent> {
    /**
     * The event's contents are never read, so a null event still triggers a refresh.
     */
    override fun handle(event: ScrollEvent?) {
        tableList.refresh()
    }
}
