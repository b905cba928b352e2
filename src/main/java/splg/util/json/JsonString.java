/*
 * Parsed JSON string, holding its text with escapes already resolved.
 */
package splg.util.json;

public class JsonString extends JsonValue {
  public final String value;

  public JsonString(String value) {
    this.value = value;
  }
}
