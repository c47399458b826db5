/*
 * A mutable string box whose value starts as null.
 */
package app.auth;

public class TextHolder {
    public String value = null;
}
