/*
 * Lays out a row of read-only month calendars, 10 pixels apart, starting at the current month. For
 * example, monthCount 3 shows this month and the next two, and 0 leaves the row empty.
 */
package su.veltatec.mis.plugins.desk.schedule;

import com.calendarfx.view.YearMonthView;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.layout.HBox;

/**
 * Контрол вывода набора календарей
 */
public class CalendarControl extends HBox{
	private List<YearMonthView> monthViewList;
	private int monthCount;

	public CalendarControl(int monthCount){
		this.monthCount = monthCount;
		initControls();
	}

	private void initControls(){
		monthViewList = new ArrayList<>();
		for (int i = 0; i < monthCount; i++){
			YearMonthView yearMonthView = new YearMonthView();
			monthViewList.add(yearMonthView);
			// i==0 highlights today only in the first view, because only that view shows the
			// current month.
			setMonthViewProperties(yearMonthView, i==0,i);
		}
		setSpacing(10);
		getChildren().addAll(monthViewList);
	}

	private void setMonthViewProperties(YearMonthView monthView, boolean showToday, int monthStep){
		// Clicks, arrows and the today button are all turned off, so each view stays fixed on the
		// month it was given.
		monthView.setClickBehaviour(YearMonthView.ClickBehaviour.NONE);
		monthView.setShowMonthArrows(false);
		monthView.setShowYearArrows(false);
		monthView.setShowTodayButton(false);
		monthView.setShowToday(showToday);
		monthView.setDate(LocalDate.now().plusMonths(monthStep));
	}
}
