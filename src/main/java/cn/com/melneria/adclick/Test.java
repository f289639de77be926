/*
 * Empty entry point: main declares Exception but runs no statements.
 */
package cn.com.melneria.adclick;

public class Test {
	public static void main(String[] args) throws Exception {
	}
}
