/*
 * Gives DrawLoader.LoadDrawsTask a shorter constructor: the context and host are cast to Activity
 * and DrawListHost, and every other argument is fixed except userColumns and showAll.
 */
package com.jallevo.educatednumbers.loader;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.jallevo.educatednumbers.AppState;
import com.jallevo.educatednumbers.DrawListHost;
import com.jallevo.educatednumbers.DrawLoader;

public class DrawLoaderTask extends DrawLoader.LoadDrawsTask {

    public DrawLoaderTask(Context context, AppState appState, String dbName, boolean userColumns, View anchorView, Object host, boolean showAll) {
        super((Activity) context, appState, dbName, null, anchorView, (DrawListHost) host, null, null, false, false, true, false, showAll, userColumns);
    }
}
