package com.dalsalix.m1move;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import com.dalsalix.util.LogLib;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date preference with a DatePicker dialog. The date is stored as a string made by formatter(),
 * the same form ReportView reads and writes under the same keys.
 */
public class DatePreference extends DialogPreference {
	private DatePicker _datePicker;

	public DatePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * A new instance on each call, since SimpleDateFormat is not thread-safe.
	 */
	public static DateFormat formatter() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	}

	/**
	 * The stored date at midnight, or today when nothing is stored yet.
	 */
	public Calendar getDate() {
		Calendar cal = Calendar.getInstance();
		try {
			cal.setTime(formatter().parse(getPersistedString(formatter().format(cal.getTime()))));
		} catch (ParseException e) {
			LogLib.Instance().insertLog(e);
		}
		return cal;
	}

	@Override
	public CharSequence getSummary() {
		return formatter().format(getDate().getTime());
	}

	@Override
	protected View onCreateDialogView() {
		_datePicker = new DatePicker(getContext());
		return _datePicker;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		Calendar cal = getDate();
		_datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			Calendar cal = Calendar.getInstance();
			cal.set(_datePicker.getYear(), _datePicker.getMonth(), _datePicker.getDayOfMonth());
			String value = formatter().format(cal.getTime());
			if (callChangeListener(value)) {
				persistString(value);
				notifyChanged();
			}
		}
	}
}
