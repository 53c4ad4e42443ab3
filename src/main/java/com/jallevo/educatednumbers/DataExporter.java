package com.jallevo.educatednumbers;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.Toast;

import com.jallevo.timemanianumbers.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.List;

/**
 * Writes a table as a CSV file in the app's files folder and offers it to share.
 */
public class DataExporter {

    /** The extended statistics table in its current order. */
    public static void exportStats(Activity activity, StatsAdapter adapter, View rootView) {
        StringBuilder csv = new StringBuilder(line(new String[]{
                activity.getString(R.string.hcStatsHeadKind), activity.getString(R.string.hcStatsHeadValue),
                activity.getString(R.string.hcStatsHeadTimes), "%", activity.getString(R.string.hcStatsHeadLast), ""}));
        for (String[] row : StatsAdapter.tableLines(adapter)) csv.append(line(row));
        write(activity, "statistics.csv", csv.toString());
    }

    /** Every stored draw: id, date and its numbers. */
    public static void exportDraws(Activity activity, AppState appState, String databaseName) {
        SQLiteDatabase db = PrefsUtil.openDatabase(activity, appState, databaseName);
        List<StatsHelper.Draw> draws = StatsHelper.readDraws(db, false);
        PrefsUtil.closeDatabase(db);
        StringBuilder csv = new StringBuilder();
        for (int i = draws.size() - 1; i >= 0; i--) {
            StatsHelper.Draw d = draws.get(i);
            String[] fields = new String[d.numbers.length + 2];
            fields[0] = String.valueOf(d.id);
            fields[1] = d.date;
            for (int j = 0; j < d.numbers.length; j++) fields[j + 2] = String.valueOf(d.numbers[j]);
            csv.append(line(fields));
        }
        write(activity, "draws.csv", csv.toString());
    }

    private static String line(String[] fields) {
        StringBuilder s = new StringBuilder();
        for (String f : fields) s.append(s.length() > 0 ? "," : "").append('"').append(f.replace("\"", "\"\"")).append('"');
        return s.append('\n').toString();
    }

    private static void write(Activity activity, String name, String content) {
        File dir = activity.getExternalFilesDir(null) != null ? activity.getExternalFilesDir(null) : activity.getFilesDir();
        File file = new File(dir, name);
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            out.write(content);
        } catch (IOException e) {
            PrefsUtil.logError("DataExporter", e.toString());
            Toast.makeText(activity, MessageFormat.format(activity.getString(R.string.hcExportFailed), e.getMessage()), Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(activity, MessageFormat.format(activity.getString(R.string.hcExportDone), file.getAbsolutePath()), Toast.LENGTH_LONG).show();
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/csv");
        send.putExtra(Intent.EXTRA_SUBJECT, name);
        send.putExtra(Intent.EXTRA_TEXT, content);
        activity.startActivity(Intent.createChooser(send, activity.getString(R.string.hcExportChooser)));
    }
}
