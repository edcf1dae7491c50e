/*
 * Number-type property carrying an integer min/max range; both bounds stay 0 until setRange stores
 * them as given.
 */
package ru.obvonex.drivers10.service.ui.device_parameters.section.items;

public class NumberProperty extends Property {

	private int mMin;
	private int mMax;

	public NumberProperty(String id, String title) {
		super(id, title);
	}

	public void setRange(int min, int max) {
		mMin = min;
		mMax = max;
	}

	public int getMax() {
		return mMax;
	}

	public int getMin() {
		return mMin;
	}

	@Override
	public int type() {
		return TYPE_NUMBER;
	}
}
