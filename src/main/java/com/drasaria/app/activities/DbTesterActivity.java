package com.drasaria.app.activities;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.drasaria.app.R;
import com.drasaria.app.base.BaseActivity;
import com.drasaria.app.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

// Screen        : DB TESTER
// Purpose       : admin tool — runs the typed SQL on the app's database
//                 SELECT / PRAGMA / WITH → columns + rows in layoutResults, row count in tvResultCount
//                 anything else → execSQL, "Statement executed"
// The committed R.java has no strings for this screen, so its texts are literals
public class DbTesterActivity extends BaseActivity {

    private EditText etQuery;
    private TextView tvResultCount;
    private TableLayout layoutResults;

    @Override
    protected int getScreenTitle() {
        return R.string.screen_title_db_tester;
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_db_tester;
    }

    @Override
    protected void onScreenReady() {
        etQuery       = findViewById(R.id.etQuery);
        tvResultCount = findViewById(R.id.tvResultCount);
        layoutResults = findViewById(R.id.layoutResults);
        findViewById(R.id.btnExecute).setOnClickListener(v -> execute());
    }

    // An SQL error is the expected answer to a mistyped query: its message is shown in
    // tvResultCount and nothing else changes (the last table stays, nothing is logged).
    private void execute() {
        String sql = etQuery.getText().toString().trim();
        if (sql.isEmpty()) {
            showStatus("Enter an SQL query first", true);
            return;
        }
        SQLiteDatabase db = DatabaseHelper.getInstance(this).getWritableDatabase();
        int type = DatabaseUtils.getSqlStatementType(sql);
        try {
            if (type == DatabaseUtils.STATEMENT_SELECT || type == DatabaseUtils.STATEMENT_PRAGMA
                    || sql.regionMatches(true, 0, "WITH", 0, 4)) {
                // Every row is read before the table is touched, so a failing read leaves it as
                // it was.
                List<String[]> rows = new ArrayList<>();
                try (Cursor c = db.rawQuery(sql, null)) {
                    while (c.moveToNext()) {
                        String[] row = new String[c.getColumnCount()];
                        for (int i = 0; i < row.length; i++) {
                            row[i] = c.isNull(i) ? "NULL" : c.getString(i);
                        }
                        rows.add(row);
                    }
                    showTable(c.getColumnNames(), rows);
                }
                showStatus(rows.size() + " row(s)", false);
            } else {
                db.execSQL(sql);
                layoutResults.removeAllViews();
                showStatus("Statement executed", false);
            }
        } catch (Exception e) {
            showStatus(e.getMessage(), true);
        }
    }

    private void showTable(String[] columns, List<String[]> rows) {
        layoutResults.removeAllViews();
        layoutResults.addView(buildRow(columns, true));
        for (String[] row : rows) layoutResults.addView(buildRow(row, false));
    }

    private TableRow buildRow(String[] cells, boolean header) {
        TableRow row = new TableRow(this);
        int pad = getResources().getDimensionPixelSize(R.dimen.badge_padding_horizontal);
        for (String cell : cells) {
            TextView tv = new TextView(this);
            tv.setText(cell);
            tv.setPadding(pad, pad, pad, pad);
            tv.setTextColor(getResources().getColor(R.color.colorTextPrimary));
            if (header) tv.setTypeface(Typeface.DEFAULT_BOLD);
            row.addView(tv);
        }
        return row;
    }

    private void showStatus(String text, boolean error) {
        tvResultCount.setText(text);
        tvResultCount.setTextColor(getResources().getColor(
                error ? R.color.colorTextError : R.color.colorTextSecondary));
    }
}
