package com.jallevo.educatednumbers;

import java.util.Map;

/**
 * The screen that shows the draws list: it keeps the loaded draws, reloads them and shows one draw.
 */
public interface DrawListHost {

    DrawLoader.DrawsHolder getDrawsHolder();

    void setDrawsHolder(DrawLoader.DrawsHolder drawsHolder);

    void loadDraws();

    void showDraw(Map<Integer, String> numbersMap, String drawId, String drawData, String msg, String webLink, boolean addNumbers);
}
