/*
 * Parses pipe tables inside a CommonMark document parser. TableStarter accepts a delimiter row
 * under a one-line paragraph that contains a pipe, reads one alignment per column, and replaces
 * the paragraph parser with a TableParser holding those alignments and the header cells split from
 * the paragraph. The TableParser then takes each following line that contains a pipe, drops the
 * first one (the delimiter row) and keeps the rest raw. Only parseInlines builds the head and body
 * nodes, splitting each row with splitRow and parsing every cell's text inline.
 */
package markdown.table;

import java.util.List;

import org.commonmark.ext.gfm.tables.TableBlock;
import org.commonmark.ext.gfm.tables.TableBody;
import org.commonmark.ext.gfm.tables.TableCell;
import org.commonmark.ext.gfm.tables.TableHead;
import org.commonmark.ext.gfm.tables.TableRow;
import org.commonmark.internal.BlockStartImpl;
import org.commonmark.internal.DocumentParser;
import org.commonmark.node.Block;
import org.commonmark.node.Node;
import org.commonmark.parser.InlineParser;
import org.commonmark.parser.block.AbstractBlockParser;
import org.commonmark.parser.block.AbstractBlockParserFactory;
import org.commonmark.parser.block.BlockContinue;
import org.commonmark.parser.block.BlockParser;
import org.commonmark.parser.block.MatchedBlockParser;
import org.commonmark.parser.block.ParserState;

public final class TableParser extends AbstractBlockParser {

    /**
     * Stays empty until parseInlines fills it with a head and, if there are rows, a body.
     */
    public final TableBlock block = new TableBlock();
    /**
     * One entry per delimiter column, where null means no colon was given; it may hold more
     * entries than there are header cells.
     */
    public final List<TableCell.Alignment> alignments;
    public final java.util.List<String> headerCells;
    /**
     * Body lines in input order, kept unsplit until parseInlines runs.
     */
    public final java.util.ArrayList<CharSequence> rows = new java.util.ArrayList<>();
    /**
     * True until the delimiter row has been passed to addLine.
     */
    public boolean skipHeader = true;

    private TableParser(List<TableCell.Alignment> alignments, java.util.List<String> headerCells) {
        this.alignments = alignments;
        this.headerCells = headerCells;
    }

    @Override
    public Block getBlock() {
        return block;
    }

    @Override
    public BlockContinue tryContinue(ParserState state) {
        // The state must be a DocumentParser, because the current line and index are read from its
        // fields.
        DocumentParser parser = (DocumentParser) state;
        // the table goes on while lines contain a pipe
        if (parser.line.toString().contains("|")) {
            // The index is not advanced, so the whole rest of the line reaches addLine.
            return BlockContinue.atIndex(parser.index);
        }
        // A line without a pipe, including a blank line, closes the table.
        return null;
    }

    @Override
    public void addLine(CharSequence line) {
        // the first line added is the delimiter row the block started on
        if (skipHeader) {
            skipHeader = false;
        } else {
            rows.add(line);
        }
    }

    @Override
    public void parseInlines(InlineParser inlineParser) {
        // The header fixes the width: a short body row is padded with empty cells and extra cells
        // are dropped, so with header "a|b" the row "1|2|3" gives cells 1 and 2.
        int columnCount = headerCells.size();

        Node head = new TableHead();
        block.appendChild(head);

        Node headRow = new TableRow();
        head.appendChild(headRow);

        for (int i = 0; i < columnCount; i++) {
            TableCell cell = createCell(headerCells.get(i), i, inlineParser);
            cell.header = true;
            headRow.appendChild(cell);
        }

        // Created on the first body row only, so a table with no body lines has no TableBody node.
        Node body = null;
        for (CharSequence row : rows) {
            java.util.List<String> cells = splitRow(row);
            Node tableRow = new TableRow();
            for (int i = 0; i < columnCount; i++) {
                String text = i < cells.size() ? cells.get(i) : "";
                tableRow.appendChild(createCell(text, i, inlineParser));
            }
            if (body == null) {
                body = new TableBody();
                block.appendChild(body);
            }
            body.appendChild(tableRow);
        }
    }

    public TableCell createCell(String text, int column, InlineParser inlineParser) {
        TableCell cell = new TableCell();
        // From parseInlines the column is below the header size, and tryStart ensures alignments
        // is at least that long, so this holds there.
        if (column < alignments.size()) {
            cell.alignment = alignments.get(column);
        }
        // Trimming removes the padding around pipes before inline parsing.
        inlineParser.parse(text.trim(), cell);
        return cell;
    }

    /**
     * Trims the line, drops one leading pipe, and splits on pipes, turning "\|" into a literal
     * pipe while keeping other backslashes; for example "| a | b\|c |" gives " a " and " b|c ".
     * Cells are not trimmed here; createCell does that.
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

        // Text after the last pipe becomes the final cell, but an empty remainder is not added, so
        // "a|b|" gives two cells.
        if (cell.length() > 0) {
            cells.add(cell.toString());
        }

        return cells;
    }

    public static final class TableStarter extends AbstractBlockParserFactory {

        @Override
        public BlockStartImpl tryStart(ParserState state, MatchedBlockParser matchedBlockParser) {
            // The line and index are read from the DocumentParser fields, so the state must be
            // that class.
            DocumentParser parser = (DocumentParser) state;

            CharSequence line = parser.line;
            CharSequence paragraph = matchedBlockParser.getParagraphContent();

            // The paragraph must be a single line with a pipe, which becomes the header row.
            if (paragraph == null || !paragraph.toString().contains("|") || paragraph.toString().contains("\n")) {
                return null;
            }

            // Scanning starts at parser.index, not at the start of the line.
            CharSequence content = line.subSequence(parser.index, line.length());
            // Each column is an optional colon, one or more dashes, and an optional colon; spaces
            // and tabs are skipped. For example ":--|--:| :-: |---" gives LEFT, RIGHT, CENTER and
            // null.
            java.util.ArrayList<TableCell.Alignment> alignments = new java.util.ArrayList<>();
            // Counts pipes since the last column and is reset after each column.
            int pipeCount = 0;
            // Records whether any pipe appeared, so a row such as "---" with no pipe is rejected.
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
                    if (!hasDash) {
                        alignments = null;
                        break;
                    }
                    boolean right = index < content.length() && content.charAt(index) == ':';
                    if (right) {
                        index++;
                    }
                    alignments.add(left && right ? TableCell.Alignment.CENTER
                            : left ? TableCell.Alignment.LEFT
                                    : right ? TableCell.Alignment.RIGHT : null);
                    pipeCount = 0;
                } else if (c == '\t' || c == ' ') {
                    index++;
                } else if (c != '|') {
                    alignments = null;
                    break;
                } else {
                    index++;
                    pipeCount++;
                    // Two pipes with no column between them, as in "--||--", reject the row.
                    if (pipeCount > 1) {
                        alignments = null;
                        break;
                    }
                    openPipe = true;
                }
            }

            if (!openPipe) {
                alignments = null;
            }

            if (alignments == null || alignments.isEmpty()) {
                return null;
            }

            java.util.List<String> headerCells = splitRow(paragraph);
            // Fewer delimiter columns than header cells rejects the table; for example header
            // "a|b|c" over "--|--" fails, while extra delimiter columns are allowed.
            if (alignments.size() < headerCells.size()) {
                return null;
            }

            BlockParser[] parsers = {new TableParser(alignments, headerCells)};
            BlockStartImpl start = new BlockStartImpl(parsers);
            // The index is not advanced, so the delimiter line is passed to addLine, which is why
            // skipHeader starts true.
            start.newIndex = parser.index;
            // The paragraph that held the header row is replaced by the table block.
            start.replaceActiveBlockParser = true;
            return start;
        }
    }
}
