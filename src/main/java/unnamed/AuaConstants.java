/*
 * Defines one shared StatusCode constant, created from the string "AuaRes".
 */
package unnamed;

public class AuaConstants extends StatusCode {
	public static final StatusCode AUA_RES = new StatusCode("AuaRes");
}
