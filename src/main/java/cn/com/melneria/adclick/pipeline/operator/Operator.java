/*
 * Contract for combining an array of T into one K.
 */
package cn.com.melneria.adclick.pipeline.operator;

public interface Operator<T ,K> {
	public K operate(T []input );
}
