/*
 * Collects CsvParser settings through chained setters, each returning the same builder, and passes
 * them to the CsvParser constructor in build.
 */
package oracle.opgutils;

public class CsvParserBuilder {
  /**
   * Defaults match CsvParser's no-argument constructor: comma, double quote, no minimum, no
   * backslash escaping, multiline on, extra fields off.
   */
  private char delimiterChar = ',';
  private char quoteChar = '"';
  private int minRecordSize = -1;
  private boolean backslashEscape = false;
  private boolean allowMultiline = true;
  private boolean allowExtraFields = false;

  /**
   * Each call creates a new parser, so each has its own remembered field count.
   */
  public CsvParser build() {
    return new CsvParser(delimiterChar, quoteChar, minRecordSize, backslashEscape, allowMultiline, allowExtraFields);
  }

  public CsvParserBuilder withDelimiterChar(char delimiterChar) {
    this.delimiterChar = delimiterChar;
    return this;
  }

  public CsvParserBuilder withQuoteChar(char quoteChar) {
    this.quoteChar = quoteChar;
    return this;
  }

  public CsvParserBuilder withMinRecordSize(int minRecordSize) {
    this.minRecordSize = minRecordSize;
    return this;
  }

  public CsvParserBuilder withBackslashEscape(boolean backslashEscape) {
    this.backslashEscape = backslashEscape;
    return this;
  }

  public CsvParserBuilder withAllowMultiline(boolean allowMultiline) {
    this.allowMultiline = allowMultiline;
    return this;
  }

  public CsvParserBuilder withAllowExtraFields(boolean allowExtraFields) {
    this.allowExtraFields = allowExtraFields;
    return this;
  }
}
