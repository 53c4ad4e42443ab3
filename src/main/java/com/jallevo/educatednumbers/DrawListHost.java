/*
 * Interface for the screen that owns the loaded draws, can reload them, and shows a chosen draw.
 */
package com.jallevo.educatednumbers;

import java.util.Map;

public interface DrawListHost {

    DrawLoader.DrawsHolder getDrawsHolder();

    void setDrawsHolder(DrawLoader.DrawsHolder drawsHolder);

    void loadDraws();

    void showDraw(Map<Integer, String> numbersMap, String drawId, String drawData, String msg, String webLink, boolean addNumbers);
}
