/*
 * Spark UDF that builds an ml dense vector, one entry per array element, each taken from the
 * numeric second field of a comma-separated string.
 */
package cn.com.melneria.adclick.udf;

import org.apache.spark.ml.linalg.Vector;
import org.apache.spark.ml.linalg.Vectors;
import org.apache.spark.sql.api.java.UDF1;

import scala.collection.Seq;

/**
 * 将数组转化为spark vector
 *
 */
public class ListToVectorUDF implements UDF1<Seq<String>, Vector> {

	private static final long serialVersionUID = -6074229140481003066L;

	@Override
	public Vector call(Seq<String> list) throws Exception {
		double[] vec = new double[list.size()];
		// For "x,3.5" the entry is 3.5; a string without a comma fails with an index error.
		for (int i = 0; i < list.size(); i++) {
			// 取逗号分隔后的第二项作为数值
			vec[i] = Double.valueOf(list.apply(i).split(",")[1]);
		}
		return Vectors.dense(vec);
	}

}
