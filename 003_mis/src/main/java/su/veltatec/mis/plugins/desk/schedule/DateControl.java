/*
 * Pairs a date picker with a checkbox that marks the row for deletion, and validates the picked
 * date by painting the picker's border red. Owners read the date with getValue, read isMarkDeleted
 * to find ticked rows, and call checkErrors before using the value.
 */
package su.veltatec.mis.plugins.desk.schedule;

import java.time.LocalDate;
import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.layout.HBox;

/**
 * Контрол для добавления дат изменения расписания
 */
public class DateControl extends HBox {

	/**
	 * Bound both ways to the checkbox, so the owner can read or set the mark directly.
	 */
	public final Property<Boolean> isMarkDeleted = new SimpleBooleanProperty();

	private DatePicker datePicker;

	public DateControl() {
		init();
	}

	private void init() {
		setSpacing(10);
		setAlignment(Pos.CENTER);

		datePicker = new DatePicker();
		datePicker.setPrefWidth(120);

		CheckBox checkBox = new CheckBox();
		checkBox.selectedProperty().bindBidirectional(isMarkDeleted);

		getChildren().addAll(datePicker, checkBox);
	}

	public LocalDate getValue() {
		return datePicker.getValue();
	}

	private void cleanErrors() {
		datePicker.setStyle("-fx-border-color: default");
	}

	/**
	 * Returns true on error. The branches are exclusive: an empty date, a date before today, or a
	 * date equal to one in existDays; today itself passes. Example: with today the 10th and
	 * existDays holding the 12th, picking the 12th fails and the 11th passes.
	 */
	public boolean checkErrors(List<LocalDate> existDays) {
		// Reset first, so a date corrected since the last check loses its red border.
		cleanErrors();

		boolean isError = false;
		if (datePicker.getValue() == null) {  //Проверка задана ли дата
			datePicker.setStyle("-fx-border-color: red");
			isError = true;
		}
		else if (datePicker.getValue().compareTo(LocalDate.now()) < 0) {  //Проверка прошла ли дата
			datePicker.setStyle("-fx-border-color: red");
			isError = true;
		}
		else if (existDays.stream().anyMatch(exist -> datePicker.getValue().compareTo(exist)==0)) {  //Проверка существует ли день
			datePicker.setStyle("-fx-border-color: red");
			isError = true;
		}

		return isError;
	}

}
