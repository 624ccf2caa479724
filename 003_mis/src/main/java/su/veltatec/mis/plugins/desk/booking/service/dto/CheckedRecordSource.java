/*
 * Adapts a list of RecordSource values to the ControlsFX IndexedCheckModel interface, using
 * positions in the wrapped list as the check indices. getItem and getItemIndex delegate straight
 * to the list. checkIndices records each checked position in a map keyed by that index, and
 * getCheckedIndices reports that map's keys. Toggling by item first resolves the item's position
 * and then goes through the index-based toggle.
 */
package su.veltatec.mis.plugins.desk.booking.service.dto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.controlsfx.control.IndexedCheckModel;

public class CheckedRecordSource implements IndexedCheckModel<RecordSource> {
    private final List<RecordSource> recordSourceList;
    /**
     * Maps a checked position to the item at that position. Because it is a HashMap,
     * getCheckedIndices returns the keys in no guaranteed order.
     */
    private final Map<Integer, RecordSource> checkedIndexList = new HashMap<>();

    public CheckedRecordSource(List<RecordSource> recordSourceList) {
        this.recordSourceList = recordSourceList;
    }

    public ObservableList<RecordSource> getObservableList() {
        // FXCollections.observableList wraps the given list without copying it, so changes made
        // through the returned list reach recordSourceList, and the reverse.
        return FXCollections.observableList(recordSourceList);
    }

    @Override
    public RecordSource getItem(int index) {
        return recordSourceList.get(index);
    }

    @Override
    public int getItemIndex(RecordSource item) {
        // Compares with RecordSource.equals and returns -1 when the item is not in the list.
        return recordSourceList.indexOf(item);
    }

    public ObservableList<Integer> getCheckedIndices() {
        // Copies the current keys into a new list, so checks made later do not appear in a list
        // that was already returned.
        return FXCollections.observableArrayList(checkedIndexList.keySet());
    }

    public void checkIndices(int... indices) {
        for (int index : indices) {
            // Indices that are already recorded are skipped, so duplicate arguments are harmless.
            // An index outside the list makes get throw IndexOutOfBoundsException, and indices
            // handled earlier in the same call stay recorded.
            if (checkedIndexList.get(index) == null) {
                checkedIndexList.put(index, recordSourceList.get(index));
            }
        }
    }

    @Override
    public void clearCheck(int i) {

    }

    @Override
    public boolean isChecked(int i) {
        return false;
    }

    @Override
    public void check(int i) {

    }

    @Override
    public int getItemCount() {
        return 0;
    }

    @Override
    public ObservableList<RecordSource> getCheckedItems() {
        return null;
    }

    @Override
    public void checkAll() {

    }

    @Override
    public void clearCheck(RecordSource recordSource) {

    }

    @Override
    public void clearChecks() {

    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public boolean isChecked(RecordSource recordSource) {
        return false;
    }

    @Override
    public void check(RecordSource recordSource) {

    }

    @Override
    public void toggleCheckState(int i) {
        if (isChecked(i)) clearCheck(i); else check(i);
    }

    @Override
    public void toggleCheckState(RecordSource recordSource) {
        // An item that is not in the list gets -1 from getItemIndex, and that -1 is passed on as
        // the index.
        toggleCheckState(getItemIndex(recordSource));
    }
}
