package com.jallevo.educatednumbers;

import java.util.ArrayList;

/**
 * Keeps the rows a popup was filled with.
 */
public interface PopupItemsHolder {

    ArrayList<PopupItem> getItems();

    void setItems(ArrayList<PopupItem> items);
}
