/*
 * Runs an SQL query against the app database and shows the result as a grid inside the shared
 * static `container`. `loadRows` puts the header and the cell values into one flat 250-slot text
 * array, row after row. `buildTable` calls it, then hands that array to `TableBuilder` and places
 * the grid in the container. `container` must be set before `buildTable` is called.
 */
package mag.com.infotel.trial.widget;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TableRow;

import mag.com.infotel.trial.TableBuilder;
import mag.com.infotel.trial.database.DatabaseHelper;

public class QueryTable {

    public static ViewGroup container;
    Context context;
    public int cellWidth;
    public int cellHeight;
    int columns = 16;
    int rows = 10;
    TableBuilder grid;
    /**
     * Flat row-major storage: the header occupies `columns` slots, then each result row follows.
     */
    private String[] cellText = new String[250];
    private int[] cellTypes = new int[250];
    int cellIndex = 0;

    public int width = 10;

    public QueryTable(Context ctx, int width) {

        context = ctx;
        this.width = width;
        // Until `loadRows` runs, the grid shows these 8 headers and 21 rows.
        for (int i = 0; i < 250; i++) {
            cellText[i] = "";
        }

        cellText[0] = " ВРЕМЯ ";
        cellText[1] = " ДАТА ";
        cellText[2] = " НОМЕР ";
        cellText[3] = " ИМЯ ";
        cellText[4] = " СТРАНА ";
        cellText[5] = " РАЙОН ";
        cellText[6] = " РЕГИОН ";
        cellText[7] = " ОПЕРАТОР ";

        columns = 8;
        rows = 21;

    }

    // Fills cellText with the column names followed by the row values; returns the row count or -1 on error
    public int loadRows(int offset, int limit, String query) {
        // SQLite's `LIMIT offset, count` form, e.g. offset 0 and limit 20 give " LIMIT 0, 20";
        // `query` must not already end with a LIMIT clause.
        String limStr = " LIMIT " + offset + ", " + limit;

        query = query + limStr;
        DatabaseHelper hlp;
        hlp = new DatabaseHelper(context);

        SQLiteDatabase db = hlp.getReadableDatabase();


        Cursor cur = db.rawQuery(query, null);

        int colCount = cur.getColumnCount();
        // Counts result rows only; the header row is not included.
        int rowCount = cur.getCount();

        for (int i = 0; i < colCount; i++) {
            cellText[i] = " " + cur.getColumnName(i);

        }

        for (int i = colCount; i < cellText.length; i++) {
            cellText[i] = "";
        }

        columns = colCount;
        // The grid height comes from the requested limit, not the rows returned; `buildTable`
        // corrects it for small results.
        rows = limit;

        try {
            if (cur.moveToFirst()) {
                cellIndex = 0;

                int counter = colCount;

                do {
                    counter += colCount;

                    // For the row reached, `counter` ends one past its last slot, so with 8
                    // columns the first row fills slots 8–15 and the second 16–23, and `i %
                    // colCount` selects the column. Slots past 249 throw and are skipped, as are
                    // unreadable values, which also do not advance `cellIndex`.
                    for (int i = counter - colCount; counter > i; i = i + 1) {
                        try {
                            cellText[i] = cur.getString(cur.getColumnIndex(cur
                                    .getColumnName(i % colCount)));
                            cellTypes[cellIndex] = 2;
                            cellIndex++;

                        } catch (Exception e) {
                        }
                    }

                } while (cur.moveToNext());

            }

            cur.close();
            db.close();
            SQLiteDatabase.releaseMemory();

        } catch (Exception e) {
            cur.close();
            db.close();
            SQLiteDatabase.releaseMemory();
            // Any failure while reading is reported as -1, after the cursor and database are
            // closed.
            rowCount = -1;
        }
        return rowCount;

    }

    public int buildTable(int widgetHeight, String query, int limit) {

        int result = 0;
        // The container is emptied first, so a query returning no rows or failing leaves it blank
        // and returns 0.
        container.removeAllViews();
        int rowCount = -1;

        rowCount = loadRows(0, limit, query);

        if (rowCount >= 1) {
            // Results under 4 rows use half the widget height for the grid and one row per result
            // plus the header. For example, 2 rows and height 200 give `cellHeight` 100 and `rows`
            // 3. Larger results keep whatever `cellHeight` was last set.
            if (rowCount < 4) {
                cellHeight = widgetHeight / 2;
                rows = rowCount + 1;
            }
            RelativeLayout rl = new RelativeLayout(context);
            grid = new TableBuilder(context, columns, rows, cellText, cellTypes, width);

            TableRow.LayoutParams params = new TableRow.LayoutParams(
                    TableRow.LayoutParams.WRAP_CONTENT,
                    TableRow.LayoutParams.WRAP_CONTENT);

            rl.setLayoutParams(params);

            RelativeLayout.LayoutParams rlparams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    cellHeight);
            rlparams.setMargins(1, 1, 1, 1);

            rl.addView(grid.getRoot(), rlparams);

            container.addView(rl);

            result = rowCount;
        }

        return result;
    }

}
