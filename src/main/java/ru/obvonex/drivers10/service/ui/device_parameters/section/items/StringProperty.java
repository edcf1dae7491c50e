/*
 * String-type property with an input validator code and a maximum length, both read back by
 * getters.
 */
package ru.obvonex.drivers10.service.ui.device_parameters.section.items;

public class StringProperty extends Property {

	public static final int VALIDATOR_NO_VALIDATOR = 0;
	public static final int VALIDATOR_IPV4 = 1;
	private int mValidator = VALIDATOR_NO_VALIDATOR;
	private int mMaxLength = 0;
	

	public StringProperty(String id, String title) {
		super(id, title);
	}


	/**
	 * Only the exact, case-sensitive text "IPv4" changes the validator; any other name leaves the
	 * current code in place.
	 */
	public void setValidator(String validator) {
		if(validator.equals("IPv4")){
			mValidator = VALIDATOR_IPV4;
		}
	}

	public void setMaxLength(int len) {
			mMaxLength = len;
	}

	public int getValidator() {
		return mValidator;
	}

	public int getMaxLength() {
		return mMaxLength;
	}

	@Override
	public int type() {
		return TYPE_STRING;
	}
}
