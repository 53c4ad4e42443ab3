/*
 * A fixed label and value pair for a popup list.
 */
package com.jallevo.educatednumbers;

public class PopupItem {

    final String label;
    final String value;

    PopupItem(String label, String value) {
        this.label = label;
        this.value = value;
    }
}
