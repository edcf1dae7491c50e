/*
 * Property subtype whose only behaviour is reporting TYPE_BOOL as its type.
 */
package ru.obvonex.drivers10.service.ui.device_parameters.section.items;

public class BoolProperty extends Property {
	public BoolProperty(String id, String title) {
		super(id, title);
	}

	@Override
	public int type() {
		return TYPE_BOOL;
	}
}
