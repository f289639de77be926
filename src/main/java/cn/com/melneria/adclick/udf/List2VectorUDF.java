/*
 * Spark UDF that copies an array of doubles into an mllib dense vector of the same length and
 * order; the test registers it as list2Vec with VectorUDT.
 */
package cn.com.melneria.adclick.udf;

import org.apache.spark.mllib.linalg.Vector;
import org.apache.spark.mllib.linalg.Vectors;
import org.apache.spark.sql.api.java.UDF1;

import scala.collection.Seq;

public class List2VectorUDF implements UDF1<Seq<Double>,Vector> {

	private static final long serialVersionUID = 1825226545142055933L;
	
	public List2VectorUDF(){
		
	}

	@Override
	public Vector call(Seq<Double> list) throws Exception {
		double[] vec = new double[list.size()];
		for (int i = 0; i < list.size(); i++) {
			vec[i] = list.apply(i);
		}
		return Vectors.dense(vec);
	}

}
