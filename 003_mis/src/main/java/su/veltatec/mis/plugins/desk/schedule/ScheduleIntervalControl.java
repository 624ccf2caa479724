/*
 * Builds one horizontal row for editing an interval of a doctor's schedule day: the schedule type,
 * the begin and end time, the appointment interval in minutes, the record sources and a deletion
 * mark. The dictionaries are loaded with setDict. setValues fills the fields from a
 * DoctorDayInterval, and getValues builds a new one from them. Any edit of either time or any type
 * choice re-runs setIntervalParametersByType, which locks, fills or clears fields by the type
 * code. checkErrors marks bad fields red and reports whether any error was found, and getValues
 * relies on that check having passed.
 */
package su.veltatec.mis.plugins.desk.schedule;

import java.time.Duration;
import java.time.LocalTime;
import java.util.Objects;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import org.controlsfx.control.CheckComboBox;

import su.veltatec.mis.plugins.common.MaskField;
import su.veltatec.mis.plugins.desk.booking.service.dto.DoctorDayInterval;
import su.veltatec.mis.plugins.desk.booking.service.dto.RecordSource;
import su.veltatec.mis.plugins.desk.booking.service.dto.ScheduleDictMessage;
import su.veltatec.mis.plugins.desk.booking.service.dto.ScheduleType;

public class ScheduleIntervalControl extends HBox {

    /**
     * The id is kept only so getValues can write it back; setValues replaces it with the loaded
     * record's id.
     */
    public ScheduleIntervalControl(long id) {
        this.id = id;
        initControls();
    }

    /**
     * Bound both ways to the row's checkbox, so reading or setting it mirrors the checkbox;
     * getValues does not include it.
     */
    public final Property<Boolean> isMarkDeleted = new SimpleBooleanProperty();

    private long id;

    /**
     * These lists back the type and source combos; setDict refills them in place, so the combos
     * see new items without being rebuilt.
     */
    private final ObservableList<ScheduleType> scheduleTypeObservableList = FXCollections.observableArrayList();
    private final ObservableList<RecordSource> recordSourceObservableList = FXCollections.observableArrayList();

    MaskField beginTimeTextField;
    MaskField endTimeTextField;

    ComboBox<ScheduleType> typeCombo;
    MaskField intervalTextField;
    CheckComboBox<RecordSource> recordSourceCombo;

    private void initControls() {

        this.setSpacing(10);
        this.setAlignment(Pos.CENTER);

        //Период
        Label periodLabel = new Label("Период:");
        Label periodSeparateLabel = new Label("-");
        beginTimeTextField = new MaskField();
        // checkErrors treats the text "__:__" as an empty time, as it does null and "".
        beginTimeTextField.setMask("DD:DD");
        endTimeTextField = new MaskField();
        endTimeTextField.setMask("DD:DD");
        beginTimeTextField.setPrefWidth(55);
        endTimeTextField.setPrefWidth(55);

        //Тип
        Label typeLabel = new Label("Тип:");
        typeCombo = new ComboBox<>();
        typeCombo.setPrefWidth(150);
        typeCombo.setItems(scheduleTypeObservableList);

        //Интервал
        Label intervalLabel = new Label("Интервал:");
        intervalTextField = new MaskField();
        // Two digits by default; setHomeVisInterval and setValues widen this mask, and
        // setDefaultIntervalParams restores it.
        intervalTextField.setMask("DD");
        intervalTextField.setPrefWidth(45);

        //Источник
        Label recordSourceLabel = new Label("Источник:");
        recordSourceCombo = new CheckComboBox<>(recordSourceObservableList);
        recordSourceCombo.setPrefWidth(180);

        //Отметка удаления
        CheckBox checkBox = new CheckBox();
        checkBox.selectedProperty().bindBidirectional(isMarkDeleted);

        // The order of children is the left-to-right layout: type, period, interval, source, then
        // the deletion checkbox.
        this.getChildren()
                .addAll(typeLabel,
                        typeCombo,
                        periodLabel,
                        beginTimeTextField,
                        periodSeparateLabel,
                        endTimeTextField,
                        intervalLabel,
                        intervalTextField,
                        recordSourceLabel,
                        recordSourceCombo,
                        checkBox);

        // Слушатели для установки параметров интервала в зависимости от выбранного типа.
        beginTimeTextField.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // Runs on every text change, including setText calls from setValues and from the
                // ВНЕ handler, so a ДОМ interval is recomputed as soon as both times become valid.
                setIntervalParametersByType();
            }
        });

        endTimeTextField.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                setIntervalParametersByType();
            }
        });

        typeCombo.setOnAction(event -> changeValuesOnAction(event));

    }

    /**
     * Действие при смене типа расписания.
     *
     * @param event событие выбора типа
     */
    private void changeValuesOnAction(ActionEvent event) {
        setIntervalParametersByType();
    }

    /**
     * Установка параметров для интервала в зависимости от выбранного типа.
     */
    private void setIntervalParametersByType() {
        // With no type chosen the fields are left exactly as they are.
        if (typeCombo.getValue() == null)
            return;

        switch (typeCombo.getValue().getCode()) {
            case "ДОМ":
                setHomeVisInterval();
                break;
            case "ВНЕ":
                setWithoutTimeIntervalParams();
                break;
            default:
                setDefaultIntervalParams();
                break;
        }
    }

    /**
     * Настройка интервала для типа "Домашний визит"
     */
    private void setHomeVisInterval() {
        // The times are entered again after the "ВНЕ" handler locked them.
        beginTimeTextField.setEditable(true);
        endTimeTextField.setEditable(true);
        // checkErrors(true) checks only the type and both times, and clears its highlighting
        // before it returns, so a half-typed time leaves the interval unchanged without turning
        // fields red.
        if (this.checkErrors(true))
            return;

        intervalTextField.setEditable(false);
        LocalTime beginTime = LocalTime.parse(beginTimeTextField.getText());
        LocalTime endTime = LocalTime.parse(endTimeTextField.getText());
        // checkErrors has already ensured begin is before end, so this is positive; for example
        // 09:00 to 11:00 gives 120.
        long interval = Duration.between(beginTime, endTime).toMinutes();
        // The mask is widened to the number of digits, so 120 is not cut to the "DD" mask's 12.
        intervalTextField.setMask("D".repeat(Long.toString(interval).length()));
        intervalTextField.setText(Long.toString(interval));
    }

    /**
     * Очистка параметров для типа "Вне расписания"
     */
    private void setWithoutTimeIntervalParams() {
        // Clearing the times fires the text listeners again, which land back in this method and
        // change nothing further.
        intervalTextField.setEditable(false);
        beginTimeTextField.setEditable(false);
        endTimeTextField.setEditable(false);
        beginTimeTextField.setText(null);
        endTimeTextField.setText(null);
        intervalTextField.setText(null);
    }

    /**
     * Параметры по умолчанию
     */
    private void setDefaultIntervalParams() {
        // Restores the two-digit interval mask that a ДОМ type or setValues may have widened.
        intervalTextField.setMask("DD");
        beginTimeTextField.setMask("DD:DD");
        endTimeTextField.setMask("DD:DD");
        intervalTextField.setEditable(true);
        beginTimeTextField.setEditable(true);
        endTimeTextField.setEditable(true);
    }

    /**
     * Заблокировать редактирование параметров.
     *
     * @param disable true - заблокировать, false - разблокировать
     */
    public void setDisableControl(boolean disable) {
        // The deletion checkbox is not disabled here, so a locked row can still be marked for
        // deletion.
        beginTimeTextField.setDisable(disable);
        endTimeTextField.setDisable(disable);
        typeCombo.setDisable(disable);
        intervalTextField.setDisable(disable);
        recordSourceCombo.setDisable(disable);
    }

    /**
     * Задать значения словарей.
     *
     * @param dict словари типов расписания и источников записи
     */
    public void setDict(ScheduleDictMessage dict) {
        // Each list is cleared before filling, so repeated calls replace the dictionaries rather
        // than adding to them.
        scheduleTypeObservableList.clear();
        scheduleTypeObservableList.addAll(dict.getScheduleTypeList());
        recordSourceObservableList.clear();
        recordSourceObservableList.addAll(dict.getRecordSourceList());
    }

    /**
     * Установка значений записи в поля.
     *
     * @param data запись дня расписания.
     */
    public void setValues(DoctorDayInterval data) {
        id = data.getId();
        // A ВНЕ interval has no times and no interval; its fields are left empty.
        beginTimeTextField.setText(Objects.toString(data.getBeginTime(), null));
        endTimeTextField.setText(Objects.toString(data.getEndTime(), null));
        typeCombo.setValue(data.getScheduleType());
        // As in setHomeVisInterval, the mask takes every digit, so a 120-minute ДОМ interval shows 120.
        if (data.getInterval() != null) intervalTextField.setMask("D".repeat(data.getInterval().toString().length()));
        intervalTextField.setText(Objects.toString(data.getInterval(), null));
        // Each source is checked by its position in the list loaded by setDict, so setDict has to
        // run first; checks are only added here and never cleared, so sources checked earlier stay
        // checked.
        for (RecordSource rs : data.getRecordSourceList()) {
            recordSourceCombo.getCheckModel().check(recordSourceCombo.getCheckModel().getItemIndex(rs));
        }
    }

    /**
     * Запрос значений с полей.
     *
     * @return интервал дня расписания со значениями полей
     */
    public DoctorDayInterval getValues() {
        DoctorDayInterval doctorDayInterval = new DoctorDayInterval();
        doctorDayInterval.setId(id);
        // Only null and "" are read as absent; any other text goes straight to LocalTime.parse and
        // Integer.parseInt, which throw on malformed text such as "__:__", so checkErrors is run
        // first.
        doctorDayInterval.setBeginTime((beginTimeTextField.getText() != null && !beginTimeTextField.getText().equals("")) ? LocalTime.parse(beginTimeTextField.getText()) : null);
        doctorDayInterval.setEndTime((endTimeTextField.getText() != null && !endTimeTextField.getText().equals("")) ? LocalTime.parse(endTimeTextField.getText()) : null);
        doctorDayInterval.setScheduleType(typeCombo.getValue());
        doctorDayInterval.setInterval((intervalTextField.getText() != null && !intervalTextField.getText().equals("")) ? Integer.parseInt(intervalTextField.getText()) : null);
        doctorDayInterval.setRecordSourceList(recordSourceCombo.getCheckModel().getCheckedItems());

        return doctorDayInterval;
    }

    /**
     * Убрать подсветку ошибок.
     */
    private void cleanError() {
        // An empty inline style drops the red text and border set by checkErrors.
        beginTimeTextField.setStyle("");
        endTimeTextField.setStyle("");
        typeCombo.setStyle("");
        intervalTextField.setStyle("");
        recordSourceCombo.setStyle("");
    }

    /**
     * Проверка полей на ошибки.
     *
     * @return true - если есть ошибки, false - если нет ошибок.
     */
    public boolean checkErrors(boolean withoutInterval) {
        cleanError();
        boolean isError = false;
        boolean beginTimeIsValid = false, endTimeIsValid = false, intervalIsValid = false;
        boolean checkTime = false;
        // These placeholders are read only after the matching validity flag is set, so 00:00 never
        // reaches a comparison.
        LocalTime beginTime = LocalTime.of(0, 0);
        LocalTime endTime = LocalTime.of(0, 0);
        int interval = 0;

        if (typeCombo.getValue() == null) {
            isError = true;
            typeCombo.setStyle("-fx-text-fill: red; -fx-border-color: red");
        } else if (!typeCombo.getValue().getCode().equals("ВНЕ")) {
            checkTime = true;
        }

        if (checkTime) {
            if (beginTimeTextField.getText() == null || beginTimeTextField.getText().equals("") || beginTimeTextField.getText().equals("__:__")) {
                isError = true;
                beginTimeTextField.setStyle("-fx-text-fill: red; -fx-border-color: red");
            } else {
                if (!checkTime(beginTimeTextField.getText())) {
                    isError = true;
                    beginTimeTextField.setStyle("-fx-text-fill: red; -fx-border-color: red");
                } else {
                    beginTimeIsValid = true;
                    beginTime = LocalTime.parse(beginTimeTextField.getText());
                }
            }

            if (endTimeTextField.getText() == null || endTimeTextField.getText().equals("") || endTimeTextField.getText().equals("__:__")) {
                isError = true;
                endTimeTextField.setStyle("-fx-text-fill: red; -fx-border-color: red");
            } else {
                if (!checkTime(endTimeTextField.getText())) {
                    isError = true;
                    endTimeTextField.setStyle("-fx-text-fill: red; -fx-border-color: red");
                } else {
                    endTimeIsValid = true;
                    endTime = LocalTime.parse(endTimeTextField.getText());
                }
            }

            //Проверка начального времени на меньше конечного.
            if (beginTimeIsValid && endTimeIsValid) {
                // Equal times fail as well: 10:00 to 10:00 marks the end field.
                if (beginTime.compareTo(endTime) >= 0) {
                    isError = true;
                    endTimeTextField.setStyle("-fx-text-fill: red; -fx-border-color: red");
                }
            }

            if (withoutInterval) {
                // Wipes every highlight set above, so the caller gets only the boolean result.
                cleanError();
                return isError;
            }

            // Проверка интервала приема
            if (intervalTextField.getText() == null || intervalTextField.getText().equals("") || intervalTextField.getText().equals("__")) {
                isError = true;
                intervalTextField.setStyle("-fx-text-fill: red; -fx-border-color: red");
            } else {
                // Digits only, and zero is rejected next because it would divide the slot count
                // below by zero.
                if (!intervalTextField.getText().matches("\\d+")) {
                    isError = true;
                    intervalTextField.setStyle("-fx-text-fill: red; -fx-border-color: red");
                } else {
                    if (Integer.parseInt(intervalTextField.getText()) == 0) {
                        isError = true;
                        intervalTextField.setStyle("-fx-text-fill: red; -fx-border-color: red");
                    } else {
                        intervalIsValid = true;
                        interval = Integer.parseInt(intervalTextField.getText());
                    }
                }
            }

            //Проверка кол-ва приемов.
            if (beginTimeIsValid && endTimeIsValid && intervalIsValid) {
                // Whole minutes between the times divided by the interval, rounded down: 09:00 to
                // 10:00 at 15 gives 4 slots, while 09:00 to 09:20 at 30 gives 0 and marks all
                // three fields.
                int slotCount = ((endTime.getHour() * 60) + endTime.getMinute() - ((beginTime.getHour() * 60) + beginTime.getMinute())) / interval;
                if (slotCount < 1) {
                    isError = true;
                    intervalTextField.setStyle("-fx-text-fill: red; -fx-border-color: red");
                    beginTimeTextField.setStyle("-fx-text-fill: red; -fx-border-color: red");
                    endTimeTextField.setStyle("-fx-text-fill: red; -fx-border-color: red");
                }
            }

        }

        // This runs for every type, ВНЕ included, whenever the withoutInterval return above was
        // not taken.
        if (recordSourceCombo.getCheckModel().getCheckedItems().isEmpty()) {
            isError = true;
            recordSourceCombo.setStyle("-fx-text-fill: red; -fx-border-color: red;");
        }

        return isError;
    }

    private boolean checkTime(String time) {
        // Hours 0 to 23 with an optional leading zero, minutes 00 to 59; "24:00" and "12:60" fail,
        // "9:05" passes.
        String pattern = "^([0-9]|0[0-9]|1[0-9]|2[0-3]):[0-5][0-9]$";
        return time.matches(pattern);
    }

}
