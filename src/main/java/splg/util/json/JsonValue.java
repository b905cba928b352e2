package splg.util.json;

/** ein JSON Wert: Objekt, Liste, String oder Literal (Zahl, true, false, null) */
public abstract class JsonValue {

  public boolean isNull() {
    return false;
  }

  public boolean isString() {
    return this instanceof JsonString;
  }

  public boolean isList() {
    return this instanceof JsonList;
  }

  public boolean isObject() {
    return this instanceof JsonObject;
  }

  public JsonString asString() {
    return (JsonString) this;
  }

  public JsonList asList() {
    return (JsonList) this;
  }

  public JsonObject asObject() {
    return (JsonObject) this;
  }
}
