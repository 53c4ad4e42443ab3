package com.jallevo.educatednumbers;

/**
 * One row of a popup: a label and its value.
 */
public class PopupItem {

    final String label;
    final String value;

    PopupItem(String label, String value) {
        this.label = label;
        this.value = value;
    }
}
