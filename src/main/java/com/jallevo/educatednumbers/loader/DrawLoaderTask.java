package com.jallevo.educatednumbers.loader;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.jallevo.educatednumbers.AppState;
import com.jallevo.educatednumbers.DrawListHost;
import com.jallevo.educatednumbers.DrawLoader;

/**
 * Reloads the draws list shown in anchorView (after new draws arrived) with the page given to
 * execute; showAll loads every draw. The host is the one that loaded the list, unless given.
 */
public class DrawLoaderTask extends DrawLoader.LoadDrawsTask {

    public DrawLoaderTask(Context context, AppState appState, String dbName, boolean userColumns, View anchorView, Object host, boolean showAll) {
        super((Activity) context, appState, dbName, null, anchorView, (DrawListHost) host, null, null, false, false, true, false, showAll, userColumns);
    }
}
