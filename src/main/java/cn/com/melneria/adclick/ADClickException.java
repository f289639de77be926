/*
 * Checked exception type with no added fields, messages or constructors.
 */
package cn.com.melneria.adclick;

public class ADClickException extends Exception {

}
