/*
 * Builds semicolon-separated lines from arbitrary values.
 */
package splg.util;

import java.util.StringJoiner;

public class Join {

  /** Werte mit ; verbunden */
  public static String semicolon(Object... values) {
    StringJoiner joiner = new StringJoiner(";");
    for (Object value : values) {
      // String.valueOf writes null as the text null, so semicolon(1, null, "a") gives 1;null;a.
      joiner.add(String.valueOf(value));
    }
    return joiner.toString();
  }
}
