/*
 * Converts delimited text from standard input to comma-separated output, parsing with the first
 * character of the first argument as delimiter and writing with default settings.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import oracle.opgutils.CsvParser;
import oracle.opgutils.CsvParserBuilder;

public class ToCommas {
  public static void main(String[] args) throws Exception {
    CsvParser reader = new CsvParserBuilder().withDelimiterChar(args[0].charAt(0)).build();
    CsvParser writer = new CsvParser();
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    Writer out = new OutputStreamWriter(System.out);
    for (String[] record; (record = reader.readRecord(in)) != null; )
      writer.writeRecord(out, record);
    // The writer buffers its output, so without this flush data could be lost when main returns.
    out.flush();
  }
}
