/*
 * Builds a dense vector with one value per string, parsing the part after the first comma, so
 * "x,1.5" gives 1.5.
 */
package cn.com.melneria.adclick.feature;

import org.apache.spark.ml.linalg.Vector;
import org.apache.spark.ml.linalg.Vectors;
import org.apache.spark.sql.api.java.UDF1;

import scala.collection.Seq;

public class ListToVectorUDF implements UDF1<Seq<String>,Vector>{
	private static final long serialVersionUID = 1L;

	
	@Override
	public Vector call(Seq<String> input) throws Exception {
		double[] values = new double[input.size()];
		for(int i = 0;i<input.size();i++){
			// A string without a comma or with a non-numeric second part throws.
			values[i] = Double.valueOf(input.apply(i).split(",")[1]);
		}
		return Vectors.dense(values);
	}
}
