/*
 * Parsed JSON array, holding its elements in document order.
 */
package splg.util.json;

import java.util.ArrayList;
import java.util.List;

public class JsonList extends JsonValue {
  public final List<JsonValue> elements = new ArrayList<>();
}
