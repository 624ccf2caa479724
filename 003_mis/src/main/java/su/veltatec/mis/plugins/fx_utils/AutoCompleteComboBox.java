package su.veltatec.mis.plugins.fx_utils;

import javafx.collections.transformation.FilteredList;
import javafx.scene.control.ComboBox;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.util.StringConverter;

/**
 * Makes a combo box editable and filters its items by the typed text; the value is always an item
 * or null, never the typed text.
 */
public class AutoCompleteComboBox {

    public interface AutoCompleteComparator<T> {
        boolean matches(String typedText, T objectToCompare);
    }

    public static <T> void autoCompleteComboBox(ComboBox<T> comboBox, AutoCompleteComparator<T> comparator) {
        // A filtered view over the caller's list, so later changes of that list still show.
        FilteredList<T> filteredList = new FilteredList<>(comboBox.getItems());
        // This replaces the items. A later setItems by the caller would bypass the filter.
        comboBox.setItems(filteredList);
        comboBox.setEditable(true);
        comboBox.setConverter(new StringConverter<T>() {
            @Override
            public String toString(T item) {
                // A null item shows as empty text rather than "null".
                return item == null ? "" : item.toString();
            }

            @Override
            public T fromString(String text) {
                // The search runs over the whole source, not the filtered view, so text naming a
                // hidden item still resolves; unknown text gives null.
                return filteredList.getSource().stream().filter(i -> i.toString().equals(text)).findFirst().orElse(null);
            }
        });
        comboBox.getEditor().addEventHandler(KeyEvent.KEY_RELEASED, event -> {
            KeyCode code = event.getCode();
            // These keys must not refilter, or choosing with the arrows or Enter would reset the
            // list under the cursor.
            if (code.isNavigationKey() || code.isModifierKey() || code == KeyCode.ENTER || code == KeyCode.TAB || code == KeyCode.ESCAPE) {
                return;
            }
            String text = comboBox.getEditor().getText();
            // Typing drops the previous choice; the text is put back after the selection clears it.
            comboBox.getSelectionModel().clearSelection();
            filteredList.setPredicate(item -> comparator.matches(text, item));
            comboBox.getEditor().setText(text);
            comboBox.getEditor().positionCaret(text.length());
            // When nothing matches, the popup stays closed.
            if (!filteredList.isEmpty()) {
                comboBox.show();
            }
        });
        comboBox.addEventHandler(ComboBox.ON_HIDDEN, event -> {
            // The value is read before the filter is cleared, since widening the list can reset
            // the selection, and it is set back afterwards.
            T value = comboBox.getValue();
            filteredList.setPredicate(null);
            comboBox.setValue(value);
        });
    }

    public static <T> T getComboBoxValue(ComboBox<T> comboBox) {
        return comboBox.getValue();
    }
}
