package coldfusion.sql.imq;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's in-memory query result: named columns and rows of values.
 */
public class imqTable {
    private final String[] columnNames;
    private final List<Object[]> rows = new ArrayList<>();

    public imqTable(String... columnNames) {
        this.columnNames = columnNames;
    }

    public void addRow(Object... values) {
        rows.add(values);
    }

    public String[] getColumnNames() {
        return columnNames;
    }

    public List<Object[]> getRows() {
        return rows;
    }
}
