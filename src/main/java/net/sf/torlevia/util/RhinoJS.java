package net.sf.torlevia.util;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.json.JsonParser;

public class RhinoJS {

  /**
   * Parses JSON with Rhino: an object becomes a NativeObject, a whole number an Integer and any
   * other number a Double.
   */
  public static Object parseJSON(String json) {
    Context cx = Context.enter();
    try {
      return new JsonParser(cx, cx.initStandardObjects()).parseValue(json);
    } catch (JsonParser.ParseException e) {
      throw new IllegalArgumentException("Invalid JSON: " + json, e);
    } finally {
      Context.exit();
    }
  }
}
