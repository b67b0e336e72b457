/*
 * A compound numeric field that inflates edit_number, an EditText with plus and minus buttons. The
 * buttons parse the current text, step it by 1 and write it back through setNumber. setNumber
 * formats the value with a DecimalFormat, checks an optional range and then notifies the
 * registered listeners. The XML attributes "format" and "text" are matched by name. Only the
 * (Context, AttributeSet) constructor inflates the layout and creates the listener list; the other
 * constructors leave the widgets and the list null.
 */
package com.quanerix.mywine.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.quanerix.mywine.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.List;

public class EditNumber extends LinearLayout {
	private Button bAdd, bReduce;
	private EditText mEditText;
	private DecimalFormat df;
	private AttributeSet attrs = null;
	/**
	 * Double.MIN_VALUE is the smallest positive double, not the most negative one. Together with
	 * MAX_VALUE, this exact pair means "no range set" in setNumber.
	 */
	private Double minValue = Double.MIN_VALUE;
	private Double maxValue = Double.MAX_VALUE;

	public EditNumber(Context context) {
		super(context);
	}

	private List<IValueChangeListener> listeners = null;

	public EditNumber(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.attrs = attrs;
		// init runs before the list exists, so setting a value from the "text" attribute notifies
		// nobody, because of the null check in onValueChangeListener.
		init(context, attrs);
		listeners = new ArrayList<IValueChangeListener>();
	}

	public EditNumber(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private void init(Context context, AttributeSet attrs) {
		LayoutInflater.from(getContext()).inflate(R.layout.edit_number, this);
		init_widget();
		addListener();
	}

	public void init_widget() {
		mEditText = (EditText) findViewById(R.id.et01);
		bAdd = (Button) findViewById(R.id.bt01);
		bReduce = (Button) findViewById(R.id.bt02);

		if (getAttributeValue("format") != null) {
			df = new DecimalFormat(getAttributeValue("format"));
		} else {
			// The "#" pattern formats with no decimals, so 3.6 shows as "4".
			df = new DecimalFormat("#");
		}

		if (getAttributeValue("text") != null) {
			// A non-numeric "text" attribute makes Double.valueOf throw a NumberFormatException
			// while the view is being built.
			setNumber(Double.valueOf(getAttributeValue("text")));
		}
	}

	private String getAttributeValue(String name) {
		// Matches the local attribute name in any namespace, and the first match wins.
		for (int i = 0; i < attrs.getAttributeCount(); ++i) {
			if (attrs.getAttributeName(i) != null
					&& attrs.getAttributeName(i).equals(name)) {
				return attrs.getAttributeValue(i);
			}
		}
		return null;
	}

	public Double getNumber() {
		Double value = 0.0;
		try {
			// Empty or unparseable text falls back to 0.0.
			value = Double.parseDouble(mEditText.getText().toString());
		} catch (Exception e) {
		}
		return value;
	}

	public Integer getInt() {
		// Math.round rounds half up, so 2.5 becomes 3.
		return (int) Math.round(getNumber());
	}

	public void setNumber(Double value) {
		// Once a range is set, an out-of-range value is dropped without a trace. With a range of 0
		// to 10, stepping 10 up to 11 leaves the text at "10" and fires no event.
		if ((this.minValue == Double.MIN_VALUE && this.maxValue == Double.MAX_VALUE)
				|| (value >= this.minValue && value <= this.maxValue)) {
			mEditText.setText(df.format(value));
			onValueChangeListener();
		}
	}

	public void setInt(Integer value) {
		setNumber(value.doubleValue());
	}

	public void setFormat(String format) {
		df = new DecimalFormat(format);
	}

	public void setValueRange(Double minValue, Double maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	private void addListener() {
		bAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Double num = getNumber();
				// Steps from the parsed text, so with the format "#.##" a field showing 1.25
				// becomes 2.25.
				num++;
				setNumber(num);
			}
		});
		bReduce.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Double num = getNumber();
				num--;
				setNumber(num);
			}
		});
	}

	public void addValueChangeListener(IValueChangeListener listener) {
		listeners.add(listener);
	}

	public void deleteValueChangeListener(IValueChangeListener listener) {
		listeners.remove(listener);
	}

	public void onValueChangeListener() {
		if (listeners != null) {
			for (IValueChangeListener listener : listeners) {
				// Each listener receives the value re-parsed from the formatted text, so
				// setNumber(3.6) with the "#" format reports 4.0.
				ValueChangeEvent event = new ValueChangeEvent(this, getNumber());
				listener.valueChange(event);
			}
		}
	}

	public interface IValueChangeListener extends EventListener {
		void valueChange(ValueChangeEvent event);
	}

	/**
	 * This is a non-static inner class, so each event is tied to an enclosing EditNumber instance.
	 */
	public class ValueChangeEvent extends EventObject {
		private Double newValue;

		public ValueChangeEvent(Object source, Double value) {
			super(source);
			this.newValue = value;
		}

		public Double getNewValue() {
			return this.newValue;
		}
	}

}
