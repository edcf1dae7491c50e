/*
 * Holds one device parameter as an id, a title and string values kept in stages: setValue stores a
 * pending value, applyValue copies it into the current value, and initialValue is a separate slot
 * set only from outside. Subclasses report which editor kind they need through type(), and the
 * single listener hears of changes only when notifyChanges is called.
 */
package ru.obvonex.drivers10.service.ui.device_parameters.section.items;

public abstract class Property {
	public static final int TYPE_LIST = 0;
	public static final int TYPE_NUMBER = 1;
	public static final int TYPE_STRING = 2;
	public static final int TYPE_BOOL = 3;
	public static final int TYPE_COLOR = 4;

	private String mID;
	private String mTitle;
	private String mValue;
	private String mNewValue;
	private String mInitialValue;
	private OnPropertyChangedListener mListener;
	private boolean mEnabled = true;
	private String onChangeWarningText = "";

    /**
     * Package-private, so only subclasses in this package can call it.
     */
    Property(String id, String title) {
        mID = id;
        mTitle = title;
    }
    public abstract int type();

    public String id() {return mID;}
    public String title() {return mTitle; }
    public String value() {return mValue; }
    public String newValue() {return mNewValue; }
    /**
     * Any non-null value other than the exact string "0" counts as checked, so "1" or "2" both
     * read as checked.
     */
    public boolean isChecked() {return mValue != null && !mValue.equals("0");}
    public void setInitialValue(String initialValue) {mInitialValue = initialValue;}
    public String initialValue() {return mInitialValue;}

	
	/**
	 * Without apply the value stays pending in newValue and value() keeps returning the old one;
	 * no listener is notified either way.
	 */
	public void setValue(String value, boolean apply) {
		mNewValue = value;
		if (apply) applyValue();
	}

	public void applyValue() {
		mValue = mNewValue;
	}

    public void notifyChanges() {
        if (mListener != null) {
            mListener.onPropertyChanged(this);
        }
    }

    public void setOnPropertyChangedListener(OnPropertyChangedListener listener) {
        mListener = listener;
    }

    public void setEnabled(boolean enabled) {
		mEnabled = enabled; 
	}

	public boolean isEnabled() {
		return mEnabled; 
	}


	public interface OnPropertyChangedListener {
		public void onPropertyChanged(Property property);
	}

	public String getOnChangeWarningText() {
		return onChangeWarningText;
	}

	public void setOnChangeWarningText(String onChangeWarningText) {
		this.onChangeWarningText = onChangeWarningText;
	}
}
