/*
 * Sums an array of Doubles into one Double; fit does nothing.
 */
package cn.com.melneria.adclick.pipeline.operator;

import java.io.Serializable;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class PlusOperator implements Operator<Double,Double>,Serializable{
	
	private static final long serialVersionUID = -2038707718216980122L;

	public PlusOperator() {
	}

	@Override
	public Double operate(Double[] args) {
		// An empty array yields 0.0.
		double result = 0.0;
		for (Double d : args) {
			result += d;
		}
		return result;
	}

	public void fit(Dataset<Row> input) {

	}

}
