/*
 * Function object that turns a JavaFX ButtonType into its display text.
 */
import javafx.scene.control.ButtonType

internal object ButtonTypeText : Function1<ButtonType, String> {
    override fun invoke(button: ButtonType): String = button.text
}
