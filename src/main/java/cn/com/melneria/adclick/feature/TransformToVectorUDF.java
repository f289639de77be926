package cn.com.melneria.adclick.feature;

import org.apache.spark.ml.linalg.Vector;
import org.apache.spark.ml.linalg.Vectors;
import org.apache.spark.sql.api.java.UDF6;

/**
 * Packs six doubles into a dense vector in argument order: ad price, content price, ad shows, ad
 * clicks, location shows, location clicks.
 */
public class TransformToVectorUDF implements UDF6<Double,Double, Double, Double, Double, Double, Vector>{
	private static final long serialVersionUID = 1L;

	@Override
	public Vector call(Double ad_price, Double content_price, Double ad_shownum, Double ad_clicknum, Double location_shownum,Double location_clicknum) throws Exception {
		// A null argument throws when it is unboxed.
		double[] values = new double[]{ad_price,content_price,ad_shownum,ad_clicknum,location_shownum,location_clicknum};
		return Vectors.dense(values);
	}


}
