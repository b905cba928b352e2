/*
 * Parses JSON by recursive descent over an in-memory copy of the input. The method value reads one
 * value at the shared cursor pos and recurses into nested objects and lists, building JsonObject,
 * JsonList, JsonString and JsonLiteral nodes. The helpers next, character, closes, comma and
 * expect all advance that cursor, and each syntax error becomes an IOException carrying the
 * position.
 */
package splg.util.json;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.util.function.Consumer;

/** kleiner JSON Parser: liest das ganze Dokument und ruft den Callback für
 * jedes Objekt der Liste unter listid im obersten Objekt auf */
public class JsonParser {

  private final Reader in;
  private String listid;
  private String text;
  private int pos;

  public JsonParser(Reader in) {
    this.in = in;
  }

  public JsonParser withListid(String listid) {
    this.listid = listid;
    return this;
  }

  public void parse(Consumer<JsonObject> callback) throws IOException {
    StringWriter w = new StringWriter();
    in.transferTo(w);
    text = w.toString();
    pos = 0;
    // The top-level value must be an object, otherwise asObject throws ClassCastException; any
    // text after it is never read.
    JsonValue list = value().asObject().entries.get(listid);
    // A missing key or a non-list value ends parsing without any callback; non-object list
    // elements are skipped.
    if(list == null || !list.isList()) return;
    for(JsonValue element : list.asList().elements)
      if(element.isObject()) callback.accept(element.asObject());
  }

  private JsonValue value() throws IOException {
    char c = next();
    switch(c) {
      case '{' :
        JsonObject object = new JsonObject();
        if(!closes('}'))
          do {
            expect('"');
            String key = string();
            expect(':');
            // A repeated key replaces the earlier value but keeps the key's first position in the
            // map.
            object.entries.put(key, value());
          } while(comma('}'));
        return object;
      case '[' :
        JsonList list = new JsonList();
        if(!closes(']'))
          do {
            list.elements.add(value());
          } while(comma(']'));
        return list;
      case '"' :
        return new JsonString(string());
      default :
        // The literal began with the character that next already consumed, hence pos - 1.
        int start = pos - 1;
        while(pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos))
            || "+-.".indexOf(text.charAt(pos)) >= 0))
          pos++;
        String literal = text.substring(start, pos);
        // Only true, false, null and decimal numbers pass, e.g. 12, -3.5 or 1e9; forms like +1, .5
        // or nulls are rejected.
        if(!literal.matches("true|false|null|-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?"))
          throw error("unbekannter Wert " + literal);
        return new JsonLiteral(literal);
    }
  }

  /** String ab dem öffnenden " bis zum schliessenden */
  private String string() throws IOException {
    StringBuilder sb = new StringBuilder();
    for(char c = character(); c != '"'; c = character()) {
      if(c == '\\') {
        c = character();
        switch(c) {
          case 'b' : c = '\b'; break;
          case 'f' : c = '\f'; break;
          case 'n' : c = '\n'; break;
          case 'r' : c = '\r'; break;
          case 't' : c = '\t'; break;
          case 'u' :
            c = (char) Integer.parseInt(text.substring(pos, pos + 4), 16);
            pos += 4;
            break;
          default : break; // " \ /
        }
      }
      sb.append(c);
    }
    return sb.toString();
  }

  /** nächstes Zeichen ohne Leerraum */
  private char next() throws IOException {
    while(pos < text.length() && Character.isWhitespace(text.charAt(pos)))
      pos++;
    return character();
  }

  private char character() throws IOException {
    if(pos >= text.length()) throw error("unerwartetes Ende");
    return text.charAt(pos++);
  }

  private void expect(char expected) throws IOException {
    if(next() != expected) throw error(expected + " erwartet");
  }

  /** true und überlesen, wenn als nächstes end folgt */
  private boolean closes(char end) throws IOException {
    if(next() == end) return true;
    // Steps back one so that the following expect or value reads this character again.
    pos--;
    return false;
  }

  /** true nach einem Komma, false nach end */
  private boolean comma(char end) throws IOException {
    char c = next();
    if(c == ',') return true;
    if(c == end) return false;
    throw error(", oder " + end + " erwartet");
  }

  private IOException error(String message) {
    // The reported position is the cursor at the moment of failure, which lies after the
    // characters already consumed.
    return new IOException("JSON: " + message + " bei Zeichen " + pos);
  }
}
