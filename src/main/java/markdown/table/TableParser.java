package markdown.table;

import java.util.List;

/**
 * Block parser for a pipe table. TableStarter creates it once a single-line paragraph holding a
 * pipe is followed by a valid delimiter row.
 */
public final class TableParser extends s7.a_2 {

    public final l7.a_2 pipeline = new l7.a_2();
    public final List<l7.c_2.a_2> alignments;
    public final java.util.List<String> headerCells;
    public final java.util.ArrayList<CharSequence> rows = new java.util.ArrayList<>();
    /**
     * True until the delimiter row has been passed to g.
     */
    public boolean skipHeader = true;

    private TableParser(List<l7.c_2.a_2> alignments, java.util.List<String> headerCells) {
        this.alignments = alignments;
        this.headerCells = headerCells;
    }

    @Override
    public q7.a_2 d() {
        return pipeline;
    }

    @Override
    public n7.a_2 e(s7.f_2 state) {
        n7.g_2 line = (n7.g_2) state;
        // the table goes on while lines contain a pipe
        if (line.a.toString().contains("|")) {
            // Any line containing a pipe keeps the table open, even an escaped one. The first line
            // without a pipe ends it.
            return n7.a_2.b(line.b);
        }
        return null;
    }

    @Override
    public void g(CharSequence line) {
        // the first line added is the delimiter row the block started on
        if (skipHeader) {
            skipHeader = false;
        } else {
            rows.add(line);
        }
    }

    @Override
    public void c(r7.a_2 inlineParser) {
        // The header fixes the column count. Extra cells in a body row are dropped, and short rows
        // are padded with empty cells.
        int columnCount = headerCells.size();

        q7.s_2 head = new l7.d();
        pipeline.b(head);

        q7.s_2 headRow = new l7.e_2();
        head.b(headRow);

        for (int i = 0; i < columnCount; i++) {
            l7.c_2 cell = createCell(headerCells.get(i), i, inlineParser);
            cell.f = true;
            headRow.b(cell);
        }

        // The body node is created only when the first data row arrives, so a header-only table
        // has no body.
        q7.s_2 body = null;
        for (CharSequence row : rows) {
            java.util.List<String> cells = splitRow(row);
            q7.s_2 tableRow = new l7.e_2();
            for (int i = 0; i < columnCount; i++) {
                String text = i < cells.size() ? cells.get(i) : "";
                tableRow.b(createCell(text, i, inlineParser));
            }
            if (body == null) {
                body = new l7.b_2();
                pipeline.b(body);
            }
            body.b(tableRow);
        }
    }

    public l7.c_2 createCell(String text, int column, r7.a_2 inlineParser) {
        l7.c_2 cell = new l7.c_2();
        // A null alignment means the delimiter column had no colon.
        if (column < alignments.size()) {
            cell.g = alignments.get(column);
        }
        ((n7.l_2) inlineParser).f(text.trim(), cell);
        return cell;
    }

    /**
     * Example: " | a | b\|c | " gives [" a ", " b|c "]. Cells are not trimmed here. Empty cells
     * between pipes are kept, e.g. "a||b" gives ["a", "", "b"]. Only an empty trailing segment is
     * dropped.
     */
    public static java.util.List<String> splitRow(CharSequence line) {
        String row = line.toString().trim();
        if (row.startsWith("|")) {
            row = row.substring(1);
        }

        java.util.ArrayList<String> cells = new java.util.ArrayList<>();
        StringBuilder cell = new StringBuilder();

        for (int i = 0; i < row.length(); i++) {
            char ch = row.charAt(i);
            if (ch == '\\') {
                // Only a backslash before a pipe is unescaped. Any other backslash is kept as
                // written.
                if (i + 1 < row.length() && row.charAt(i + 1) == '|') {
                    cell.append('|');
                    i++;
                } else {
                    cell.append('\\');
                }
            } else if (ch == '|') {
                cells.add(cell.toString());
                cell.setLength(0);
            } else {
                cell.append(ch);
            }
        }

        if (cell.length() > 0) {
            cells.add(cell.toString());
        }

        return cells;
    }

    public static final class TableStarter extends s7.b_2 {

        @Override
        public n7.c_2 a(s7.f_2 ps, s7.e_2 bc) {
            n7.g_2 line = (n7.g_2) ps;

            CharSequence t = line.a;
            CharSequence p = ((n7.g_2.a_2) bc).a();

            // The header must be a single-line paragraph that contains a pipe.
            if (p == null || !p.toString().contains("|") || p.toString().contains("\n")) {
                return null;
            }

            // Scanning starts at line.b, not at the start of the line.
            CharSequence content = t.subSequence(line.b, t.length());
            java.util.ArrayList<l7.c_2.a_2> alignments = new java.util.ArrayList<>();
            int pipeCount = 0;
            boolean openPipe = false;
            int index = 0;

            while (index < content.length()) {
                char c = content.charAt(index);
                if (c == '-' || c == ':') {
                    // every column after the first must follow a pipe
                    if (pipeCount == 0 && !alignments.isEmpty()) {
                        alignments = null;
                        break;
                    }
                    boolean left = c == ':';
                    if (left) {
                        index++;
                    }
                    boolean hasDash = false;
                    while (index < content.length() && content.charAt(index) == '-') {
                        index++;
                        hasDash = true;
                    }
                    // A column needs at least one dash, so ":" or "::" alone fails.
                    if (!hasDash) {
                        alignments = null;
                        break;
                    }
                    boolean right = index < content.length() && content.charAt(index) == ':';
                    if (right) {
                        index++;
                    }
                    // ":--:" gives CENTER, ":--" gives LEFT, "--:" gives RIGHT and "---" gives
                    // null.
                    alignments.add(left && right ? l7.c_2.a_2.CENTER
                            : left ? l7.c_2.a_2.LEFT
                                    : right ? l7.c_2.a_2.RIGHT : null);
                    pipeCount = 0;
                } else if (c == '\t' || c == ' ') {
                    index++;
                } else if (c != '|') {
                    alignments = null;
                    break;
                } else {
                    index++;
                    pipeCount++;
                    // Two pipes with no column between them, e.g. "||", reject the row.
                    if (pipeCount > 1) {
                        alignments = null;
                        break;
                    }
                    openPipe = true;
                }
            }

            // At least one pipe is required, so a bare "---" is never read as a table.
            if (!openPipe) {
                alignments = null;
            }

            if (alignments == null || alignments.isEmpty()) {
                return null;
            }

            java.util.List<String> headerCells = splitRow(p);
            // More header cells than delimiter columns rejects the table. Fewer header cells is
            // accepted.
            if (alignments.size() < headerCells.size()) {
                return null;
            }

            s7.c_2[] parsers = {new TableParser(alignments, headerCells)};
            n7.c_2 start = new n7.c_2(parsers);
            start.b = line.b;
            start.d = true;
            return start;
        }
    }
}
