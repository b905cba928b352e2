/*
 * Writes text lines to a file through a buffered ISO-8859-1 writer. Open it, call append once per
 * line, then close it, which flushes the buffer and releases the file.
 */
package splg.logoutput;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/** Textdatei, die zeilenweise geschrieben wird (ISO-8859-1 wie die Inputs) */
public class Output implements AutoCloseable {

  private BufferedWriter writer;

  public Output(File file) throws IOException {
    writer = new BufferedWriter(new OutputStreamWriter(
        new FileOutputStream(file), StandardCharsets.ISO_8859_1));
  }

  public void append(String line) throws IOException {
    writer.write(line);
    // Every line ends with CR LF, whatever the platform's own line separator is.
    writer.write("\r\n");
  }

  @Override
  public void close() throws IOException {
    writer.close();
  }
}
