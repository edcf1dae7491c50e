/*
 * Immutable pair of a title and its content text.
 */
package ru.obvonex.drivers10.service.ui.device_parameters.menu;

public class MenuItem {
    public final String title;
    public final String content;

    public MenuItem(String title, String content) {
        this.title = title;
        this.content = content;
    }
}
