/*
 * Checks CsvParser reading and writing using in-memory readers and writers. readAll drains
 * readRecord until it returns null, write renders one record as a string, and assertFails matches
 * the message of the IllegalArgumentException that a read throws. Tests cover the defaults and the
 * options set through CsvParserBuilder: delimiter, quote, multiline, backslash escapes, extra
 * fields and minimum record size.
 */
package oracle.opgutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class CsvParserTest {
  /**
   * Records come back in input order, and one parser instance serves the whole input.
   */
  private static List<String[]> readAll(CsvParser parser, String input) throws IOException {
    BufferedReader reader = new BufferedReader(new StringReader(input));
    List<String[]> records = new ArrayList<String[]>();
    for (String[] record; (record = parser.readRecord(reader)) != null; )
      records.add(record);
    return records;
  }

  private static String write(CsvParser parser, String... record) throws IOException {
    StringWriter writer = new StringWriter();
    parser.writeRecord(writer, record);
    return writer.toString();
  }

  /**
   * Reading must throw IllegalArgumentException with exactly this message; records read before the
   * failure are discarded.
   */
  private static void assertFails(String message, CsvParser parser, String input) {
    assertEquals(message, assertThrows(IllegalArgumentException.class, () -> readAll(parser, input)).getMessage());
  }

  @Test
  public void readsRecords() throws IOException {
    // CRLF and LF both end a record; an empty unquoted field reads as null while a quoted empty
    // field reads as an empty string.
    List<String[]> records = readAll(new CsvParser(), "a,b\r\n,\"\"\n");
    assertEquals(2, records.size());
    assertArrayEquals(new String[] {"a", "b"}, records.get(0));
    assertArrayEquals(new String[] {null, ""}, records.get(1));
  }

  @Test
  public void readsLoneCrAsLineEnd() throws IOException {
    // A bare CR also ends a record, whether it ends the last line or not, and a final line with no
    // terminator still counts.
    List<String[]> records = readAll(new CsvParser(), "x,y\r\"a,b\",c\r3,4\r");
    assertEquals(3, records.size());
    assertArrayEquals(new String[] {"a,b", "c"}, records.get(1));
    assertArrayEquals(new String[] {"3", "4"}, records.get(2));
    records = readAll(new CsvParser(), "x\ry");
    assertEquals(2, records.size());
    assertArrayEquals(new String[] {"y"}, records.get(1));
  }

  @Test
  public void writesRecords() throws IOException {
    // Fields holding the delimiter, the quote or a line break get quoted, inner quotes are
    // doubled, and the record ends with LF.
    assertEquals("a,\"b,c\",\"say \"\"hi\"\"\",\"x\ny\",\"z\rw\"\n",
        write(new CsvParser(), "a", "b,c", "say \"hi\"", "x\ny", "z\rw"));
  }

  @Test
  public void writesNullFieldAsEmpty() throws IOException {
    CsvParser parser = new CsvParser();
    // Null and empty fields both write as nothing, so 1,,"",4 reads as 1, null, empty, 4 and
    // writes back as 1,,,4.
    assertEquals("1,,,4\n", write(parser, readAll(parser, "1,,\"\",4").get(0)));
  }

  @Test
  public void builderSetsOptions() throws IOException {
    CsvParser parser = new CsvParserBuilder().withDelimiterChar(';').withQuoteChar('\'').build();
    // With apostrophe as the quote, the quoted semicolon stays data and the comma is an ordinary
    // character.
    assertArrayEquals(new String[] {"a;b", "c,d"}, readAll(parser, "'a;b';c,d\n").get(0));
    assertEquals("'a;b';'it''s'\n", write(parser, "a;b", "it's"));
  }

  @Test
  public void quotedFieldsKeepDelimiterQuoteAndLineBreak() throws IOException {
    List<String[]> records = readAll(new CsvParser(), "\"a,b\",\"x\"\"y\",\"line\nbreak\"\n1,2,3");
    assertEquals(2, records.size());
    assertArrayEquals(new String[] {"a,b", "x\"y", "line\nbreak"}, records.get(0));
  }

  @Test
  public void multilineOffEndsRecordAtLineBreak() {
    // With multiline off, the line break ends the record while the quote is still open.
    assertFails("quote not closed", new CsvParserBuilder().withAllowMultiline(false).build(), "\"a\nb\"");
  }

  @Test
  public void backslashEscapes() throws IOException {
    CsvParser parser = new CsvParserBuilder().withBackslashEscape(true).build();
    // Backslash-quote keeps a quote inside the field, a double backslash yields one backslash, and
    // the line break stays in the quoted field.
    List<String[]> records = readAll(parser, "\"a\\\"\nb\",\"c\\\\d\",e\n\"f\\\\\",g,h\ni,j,k");
    assertArrayEquals(new String[] {"a\"\nb", "c\\d", "e"}, records.get(0));
    // The field f ends in an escaped backslash, so the quote after it closes the field.
    assertArrayEquals(new String[] {"f\\", "g", "h"}, records.get(1));
    assertEquals(3, records.size());
    String[] record = {"a\\\"b", "c,d\\", "\\"};
    // Writing with escapes on must read back to the same fields, including a lone trailing
    // backslash.
    assertArrayEquals(record, readAll(parser, write(parser, record)).get(0));
  }

  @Test
  public void fieldCountFollowsFirstRecord() throws IOException {
    // The first record sets the expected field count, so a shorter later record fails by default.
    assertFails("expected 2 field(s) but found 1", new CsvParser(), "a,b\nc\n");
    CsvParser parser = new CsvParserBuilder().withAllowExtraFields(true).build();
    // Once extra fields are allowed, both the longer and the shorter later record are accepted.
    List<String[]> records = readAll(parser, "a,b,c\nd,e,f,g\nh\n");
    assertArrayEquals(new String[] {"d", "e", "f", "g"}, records.get(1));
    assertArrayEquals(new String[] {"h"}, records.get(2));
  }

  @Test
  public void minRecordSize() {
    // The minimum applies to the first record too.
    assertFails("expected at least 3 field(s) but found only 2",
        new CsvParserBuilder().withMinRecordSize(3).build(), "a,b\n");
  }

  @Test
  public void trailingDelimiterAddsNullField() throws IOException {
    // A delimiter just before the line end adds a final field, read as null.
    assertArrayEquals(new String[] {"a", "b", null}, readAll(new CsvParser(), "a,b,\n").get(0));
  }

  @Test
  public void malformedQuotes() {
    assertFails("quote not closed", new CsvParser(), "\"abc");
    // Text between a closing quote and the next delimiter is rejected.
    assertFails("data after quote", new CsvParser(), "\"a\"b,c");
  }
}
