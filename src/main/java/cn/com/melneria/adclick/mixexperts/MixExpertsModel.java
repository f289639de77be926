/*
 * Scores feature vectors with Formula.p1 using the stored sparse parameter arrays. It returns
 * either that raw score or 0/1 against a threshold that starts at 0.5. The two RDD overloads map
 * each element through the single-vector predict, so batch and single scoring give the same
 * result.
 */
package cn.com.melneria.adclick.mixexperts;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.mllib.classification.ClassificationModel;
import org.apache.spark.mllib.linalg.SparseVector;
import org.apache.spark.mllib.linalg.Vector;
import org.apache.spark.rdd.RDD;

public class MixExpertsModel implements ClassificationModel {

	private static final long serialVersionUID = 3442847473534549929L;
	private SparseVector[] theta; 
	private int m;
	/**
	 * Boxed so that null can mean "no threshold". clearThreshold sets that state, and predict then
	 * returns the unthresholded score.
	 */
	private Double threshold = 0.5;
	
	public MixExpertsModel(SparseVector[] theta, int m) {
		this.theta = theta;
		this.m = m;
	}
	
	public RDD<Object> predict(RDD<Vector> vectors) {
		// The anonymous Function calls the outer predict, so it captures this model instance.
		// Spark serializes the whole model into the closure sent to executors.
		JavaRDD<Object> result = vectors.toJavaRDD().map(
				new Function<Vector, Object>() {
					private static final long serialVersionUID = 4920282911703473539L;
					@Override
					public Object call(Vector features) throws Exception {
						return predict(features);
					}
				}
			);	      
	    return JavaRDD.toRDD(result);
	}

	public double predict(Vector vector) {
		try {
			double p = Formula.p1(vector.toSparse(), theta, m);
			if (threshold == null) {
		        return p;
		    } else {
		        // The comparison is strict, so a score exactly equal to the threshold (0.5 against
		        // the default 0.5) yields 0.0.
		        if (p > threshold) {
		        	return 1.0;
		        } else {
		        	return 0.0;
		        }
		    }
		} catch (Exception e) {
			e.printStackTrace();
			return 0.0;
		}
	}
	
	public JavaRDD<Double> predict(JavaRDD<Vector> vectors) {
		return vectors.map(
				new Function<Vector, Double>() {
					private static final long serialVersionUID = 4920282911703473539L;
					@Override
					public Double call(Vector features) throws Exception {
						return predict(features);
					}
				}
			);
	}

	public Double getThreshold() {
		return threshold;
	}

	public void setThreshold(Double threshold) {
		this.threshold = threshold;
	}

	public void clearThreshold() {
		threshold = null;
	}

	public SparseVector[] getTheta() {
		return theta;
	}

	public void setTheta(SparseVector[] theta) {
		this.theta = theta;
	}

	public int getM() {
		return m;
	}

	public void setM(int m) {
		this.m = m;
	}
	
}
