/*
 * An object that holds and replaces a list of popup items.
 */
package com.jallevo.educatednumbers;

import java.util.ArrayList;

public interface PopupItemsHolder {

    ArrayList<PopupItem> getItems();

    void setItems(ArrayList<PopupItem> items);
}
