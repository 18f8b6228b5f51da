/*
 * Splits delimited text into records of string fields and writes records back in the same format.
 * readRecord gets one logical line from readLine, which can keep line breaks inside quotes, and
 * hands it to parseRecord to unescape fields and check counts. Buffers are reused between calls,
 * and the first parsed record fixes the field count that later records are held to.
 */
package oracle.opgutils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class CsvParser {
    private static final char LF = '\n';
    private static final char CR = '\r';
    private static final char BS = '\\';

    private final char delimiterChar;
    private final char quoteChar;
    private final int minRecordSize;
    private final boolean backslashEscape;
    private final boolean allowMultiline;
    private final boolean allowExtraFields;

    private final StringBuilder lineBuilder = new StringBuilder();
    private final StringBuilder fieldBuilder = new StringBuilder();
    private final List<String> recordList = new ArrayList<String>();
    /**
     * Stays -1 until the first record is parsed, then holds that record's field count.
     */
    private int expectedRecordSize = -1;

    public CsvParser() {
      this(',', '"', -1, false, true, false);
    }

    public CsvParser(char delimiterChar, char quoteChar,
       int minRecordSize, boolean backslashEscape, boolean allowMultiline,
        boolean allowExtraFields) {
      this.quoteChar = quoteChar;
      this.delimiterChar = delimiterChar;
      this.minRecordSize = minRecordSize;
      this.backslashEscape = backslashEscape;
      this.allowMultiline = allowMultiline;
      this.allowExtraFields = allowExtraFields;
    }

    public String[] readRecord(BufferedReader reader) throws IOException {
      return parseRecord(readLine(reader));
    }

    private String readLine(BufferedReader reader) throws IOException {
      // Reading one char at a time tracks quote state, so quoted fields may span lines.
      if (!allowMultiline) return reader.readLine();
      boolean insideQuote = false;
      int previousChar = -1;
      int ch = reader.read();
      // Null means end of input only when nothing is left to read; an empty line gives an empty
      // string.
      if (ch == -1) return null;
      while (ch != -1) {
        if (ch == quoteChar) {
          insideQuote = !insideQuote;
          // A quote after an unescaped backslash does not change the quote state.
          if (backslashEscape && previousChar == BS) insideQuote = !insideQuote;
        } else if (!insideQuote) {
          if (ch == LF) break;
          if (ch == CR) {
            // Mark and reset consume one LF after a CR, so CRLF counts as one break, while a lone
            // CR leaves the next char unread.
            reader.mark(1);
            if (reader.read() != LF) reader.reset();
            break;
          }
        }
        lineBuilder.append((char) ch);
        // Two backslashes in a row clear the history, so a quote after them still toggles.
        previousChar = ch == BS && previousChar == BS ? -1 : ch;
        ch = reader.read();
      }
      String line = lineBuilder.toString();
      lineBuilder.setLength(0);
      return line;
    }

    private String[] parseRecord(String line) {
      recordList.clear();
      if (line == null) return null;
      int position = 0;
      while (position < line.length()) {
        fieldBuilder.setLength(0);
        // A field is quoted only if it starts with the quote char; a quote later in an unquoted
        // field is kept as is.
        boolean quoteOpened = line.charAt(position) == quoteChar;
        boolean stringWasQuoted = quoteOpened;
        if (quoteOpened) { // Quotes opened
          position++;
          while (position < line.length() && quoteOpened) {
            // A doubled quote, and with backslash escaping a backslash before a quote or
            // backslash, yields one literal char; any other quote closes the field.
            if (line.charAt(position) == quoteChar && position + 1 < line.length() && line.charAt(position + 1) == quoteChar) {
              fieldBuilder.append(quoteChar);
              position += 2;
            } else if (backslashEscape && line.charAt(position) == BS && position + 1 < line.length() && line.charAt(position + 1) == quoteChar) {
              fieldBuilder.append(quoteChar);
              position += 2;
            } else if (backslashEscape && line.charAt(position) == BS && position + 1 < line.length() && line.charAt(position + 1) == BS) {
              fieldBuilder.append(BS);
              position += 2;
            } else if (line.charAt(position) == quoteChar && position + 1 < line.length() && line.charAt(position + 1) != quoteChar ||
                       line.charAt(position) == quoteChar && position + 1 == line.length()) {
              quoteOpened = false;
              position++;
            } else {
              fieldBuilder.append(line.charAt(position));
              position++;
            }
          }
          if (quoteOpened) throw new IllegalArgumentException("quote not closed");
          if (position < line.length() && line.charAt(position) != delimiterChar)
            throw new IllegalArgumentException("data after quote");
        } else { // Quotes not opened at the beginning of field
          while (position < line.length() && line.charAt(position) != delimiterChar)
            fieldBuilder.append(line.charAt(position++));
        }
        String field = fieldBuilder.toString();
        // Unquoted empty fields become null; a quoted empty field stays an empty string.
        if (field.isEmpty() && !stringWasQuoted)
          field = null;
        recordList.add(field);
        if (position < line.length())
          position++;
      }
      // A trailing delimiter adds a last null field: a,"b""c", yields a, b"c and null, three
      // fields.
      if (position > 0 && line.charAt(position - 1) == delimiterChar)
        recordList.add(null);
      // Unless extra fields are allowed, each later record must match the first record's count.
      if (expectedRecordSize == -1) {
        expectedRecordSize = recordList.size();
      } else if (!allowExtraFields && recordList.size() != expectedRecordSize)
        throw new IllegalArgumentException("expected " + expectedRecordSize + " field(s) but found " + recordList.size());
      // With a minimum of -1, as the defaults set, this never fails.
      if (recordList.size() < minRecordSize)
        throw new IllegalArgumentException("expected at least " + minRecordSize + " field(s) but found only " + recordList.size());
      // The list is reused on the next call, so a separate array is returned.
      return recordList.toArray(new String[recordList.size()]);
    }

    /**
     * A null or empty field writes nothing, which parseRecord reads back as null; each record ends
     * with LF.
     */
    public void writeRecord(Writer writer, String[] record) throws IOException {
      boolean first = true;
      for (String field : record) {
        if (first) first = false;
        else writer.append(delimiterChar);
        if (field == null) continue;
        // Quoting is used only when the field holds a line break, the quote char or the delimiter.
        boolean quote = false;
        for (char c : field.toCharArray())
          quote |= c == LF || c == CR || c == quoteChar || c == delimiterChar;
        if (quote) {
          writer.append(quoteChar);
          int nextToPrint = 0;
          for (int i = 0; i < field.length(); i++) {
            // Quotes, and with backslash escaping backslashes, are written twice; other runs are
            // copied from nextToPrint.
            if (field.charAt(i) == quoteChar || backslashEscape && field.charAt(i) == BS) {
              writer.append(field, nextToPrint, i);
              writer.append(field.charAt(i));
              writer.append(field.charAt(i));
              nextToPrint = i + 1;
            }
          }
          writer.append(field, nextToPrint, field.length());
          writer.append(quoteChar);
        } else writer.append(field);
      }
      writer.append(LF);
    }
}
