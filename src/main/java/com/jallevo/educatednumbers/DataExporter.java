/*
 * Writes CSV exports of the shown statistics table or of all stored draws, then offers them
 * through a share chooser. Both exporters build their text with line, which quotes every field,
 * and hand it to write. write saves the file, reports the path or the error in a toast, and starts
 * the send intent only when the write succeeded.
 */
package com.jallevo.educatednumbers;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.jallevo.timemanianumbers.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

public class DataExporter {

    public static void exportStats(Activity activity, StatsAdapter adapter, View rootView) {
        StringBuilder csv = new StringBuilder(line(activity.getString(R.string.statsHeadKind), activity.getString(R.string.statsHeadValue),
                activity.getString(R.string.statsHeadTimes), activity.getString(R.string.statsHeadPercent), activity.getString(R.string.statsHeadLast)));
        for (StatsAdapter.Row row : adapter.rows) csv.append(line(adapter.cells(row)));
        write(activity, "statistics.csv", csv.toString());
    }

    public static void exportDraws(Activity activity, AppState appState, String databaseName) {
        List<StatsHelper.Draw> draws = StatsHelper.readDraws(activity, appState, databaseName, false);
        StringBuilder csv = new StringBuilder();
        // Rows are written in reverse list order. Each row holds the id, the date, then one field
        // per number, obtained by joining with newlines and splitting again.
        for (int i = draws.size() - 1; i >= 0; i--) {
            StatsHelper.Draw d = draws.get(i);
            csv.append(line((d.id + "\n" + d.date + "\n" + StatsHelper.join(d.numbers, "\n")).split("\n")));
        }
        write(activity, "draws.csv", csv.toString());
    }

    private static String line(String... fields) {
        StringBuilder s = new StringBuilder();
        // Every field is quoted and inner quotes are doubled; for example the fields a and b"c
        // become "a","b""c" followed by a newline.
        for (String f : fields) s.append(s.length() > 0 ? "," : "").append('"').append(f.replace("\"", "\"\"")).append('"');
        return s.append('\n').toString();
    }

    private static void write(Activity activity, String name, String content) {
        // Prefers the app-specific external directory and falls back to internal files when
        // getExternalFilesDir returns null.
        File dir = activity.getExternalFilesDir(null) != null ? activity.getExternalFilesDir(null) : activity.getFilesDir();
        File file = new File(dir, name);
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            out.write(content);
        } catch (IOException e) {
            PrefsUtil.logError("DataExporter", e.toString());
            Toast.makeText(activity, StatsHelper.format(activity, R.string.exportFailed, e.getMessage()), Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(activity, StatsHelper.format(activity, R.string.exportDone, file.getAbsolutePath()), Toast.LENGTH_LONG).show();
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/csv");
        send.putExtra(Intent.EXTRA_SUBJECT, name);
        // The share carries the CSV text itself rather than the file, so receiving apps need no
        // access to app storage.
        send.putExtra(Intent.EXTRA_TEXT, content);
        activity.startActivity(Intent.createChooser(send, activity.getString(R.string.exportChooser)));
    }
}
