/*
 * List-type property pairing integer values with display labels in two parallel arrays set
 * together; each getEntry scans for the first equal value and returns the label at that index.
 */
package ru.obvonex.drivers10.service.ui.device_parameters.section.items;

public class ListProperty extends Property {
	private int[] mEntriesValues;
	private CharSequence[] mEntries;

	public ListProperty(String id, String title) {
		super(id, title);
	}

	public void setEntryValues(int[] values, CharSequence[] entries) {
		mEntriesValues = values;
		mEntries = entries;
	}

	public CharSequence getEntry(int val) {
		for (int i = 0; i < mEntriesValues.length; i++) {
			if (mEntriesValues[i] == val) return mEntries[i];
		}
        return null;
    }

	/**
	 * Compares decimal text, so "7" matches 7 but "07" does not; null if none match.
	 */
	public CharSequence getEntry(String val) {
		for (int i = 0; i < mEntriesValues.length; i++) {
			if (String.valueOf(mEntriesValues[i]).equals(val)) return mEntries[i];
		}
        return null;
    }

	public int[] getEntriesValues() { 
		return mEntriesValues;
	}

	public CharSequence[] getEntries() {
		return mEntries;
	}
	

	@Override
	public int type() {
		return TYPE_LIST;
	}
}
