package splg.util.json;

/** Zahl, true, false oder null: der Text wie im Dokument */
public class JsonLiteral extends JsonValue {
  private final String text;

  public JsonLiteral(String text) {
    this.text = text;
  }

  @Override
  public boolean isNull() {
    return text.equals("null");
  }

  @Override
  public String toString() {
    return text;
  }
}
