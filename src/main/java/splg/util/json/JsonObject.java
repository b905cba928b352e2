/*
 * Parsed JSON object; the linked map keeps its keys in document order.
 */
package splg.util.json;

import java.util.LinkedHashMap;
import java.util.Map;

public class JsonObject extends JsonValue {
  public final Map<String, JsonValue> entries = new LinkedHashMap<>();
}
