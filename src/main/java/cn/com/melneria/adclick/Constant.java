/*
 * Holds INPUTCOL_SEP, a public static but non-final underscore string.
 */
package cn.com.melneria.adclick;

public class Constant {

	public static String INPUTCOL_SEP = "_"; 
}
