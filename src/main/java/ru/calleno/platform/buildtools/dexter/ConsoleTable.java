package ru.calleno.platform.buildtools.dexter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A plain-text table for the console. Values are added one cell at a time in row order, so a row
 * is complete after as many values as there are headers. Each column is padded to its widest cell.
 */
public class ConsoleTable {

    private final List<String> cells = new ArrayList<>();
    private int columns;

    public void setHeaders(String[] headers) {
        // The headers are the first row of the table.
        cells.addAll(0, Arrays.asList(headers));
        columns = headers.length;
    }

    public void addValue(String value) {
        // A null value is an empty cell.
        cells.add(value == null ? "" : value);
    }

    @Override
    public String toString() {
        int[] widths = new int[columns];
        for (int i = 0; i < cells.size(); i++) {
            widths[i % columns] = Math.max(widths[i % columns], cells.get(i).length());
        }

        StringBuilder table = new StringBuilder();
        for (int i = 0; i < cells.size(); i++) {
            String cell = cells.get(i);
            table.append(cell);
            if (i % columns == columns - 1 || i == cells.size() - 1) {
                table.append('\n');
            } else {
                for (int pad = cell.length(); pad < widths[i % columns]; pad++) {
                    table.append(' ');
                }
                table.append(" | ");
            }
        }
        return table.toString();
    }
}
