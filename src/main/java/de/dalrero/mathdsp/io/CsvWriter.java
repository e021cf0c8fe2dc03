/*
 * Writes rows of strings as delimited text lines through a PrintWriter wrapped around the given
 * Writer; close() flushes and closes both.
 */
package de.dalrero.mathdsp.io;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;

public final class CsvWriter {
  private Writer writer;
  private PrintWriter printer;
  private char separator;
  private char quoteChar;
  private String lineEnd;

  static {
    new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
    new SimpleDateFormat("dd-MMM-yyyy");
  }

  /**
   * Delegates with a fixed comma separator, quote character 0 and "\n" line end, whatever
   * separator and quotechar are passed.
   */
  public CsvWriter(Writer writer, char separator, char quotechar) {
    this(writer, ',', '\0', "\n");
  }

  private CsvWriter(Writer writer, char separator, char quotechar, String lineEnd) {
    this.writer = writer;
    this.printer = new PrintWriter(writer);
    this.separator = separator;
    this.quoteChar = quotechar;
    this.lineEnd = lineEnd;
  }

  /**
   * With quote character 0, no wrapping quotes are added, yet every '"' is still doubled. For
   * example, {"a\"b", null, "c"} gives a""b,,c and a newline, since a null element leaves an empty
   * field. PrintWriter reports no IOException here.
   */
  public final void writeNext(String[] nextLine) {
    StringBuffer sb = new StringBuffer();
    for(int i = 0; i < nextLine.length; ++i) {
      if(i != 0) {
        sb.append(this.separator);
      }

      String nextElement = nextLine[i];
      if(nextElement != null) {
        if(this.quoteChar != 0) {
          sb.append(this.quoteChar);
        }

        for(int j = 0; j < nextElement.length(); ++j) {
          char nextChar = nextElement.charAt(j);
          if(nextChar == this.quoteChar) {
            sb.append('"').append(nextChar);
          }
          else if(nextChar == '"') {
            sb.append('"').append(nextChar);
          }
          else {
            sb.append(nextChar);
          }
        }

        if(this.quoteChar != 0) {
          sb.append(this.quoteChar);
        }
      }
    }

    sb.append(this.lineEnd);
    this.printer.write(sb.toString());
  }

  public final void close() throws IOException {
    this.printer.flush();
    this.printer.close();
    this.writer.close();
  }
}
