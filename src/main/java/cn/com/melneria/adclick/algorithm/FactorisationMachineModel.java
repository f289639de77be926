/*
 * Holds the parameter vectors produced by FactorisationMachine.fit and scores feature vectors with
 * the static FactorisationMachine.f, either one at a time or across an RDD through map. The score
 * is the raw model value, not passed through the sigmoid used in training.
 */
package cn.com.melneria.adclick.algorithm;

import java.io.Serializable;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.mllib.linalg.SparseVector;
import org.apache.spark.mllib.linalg.Vector;

public class FactorisationMachineModel implements Serializable {

	private SparseVector[] thetas;
	private int k;

	public FactorisationMachineModel(SparseVector[] thetas) {
		this.thetas = thetas;
		// The two non-factor slots, bias and linear weights, are subtracted to get k.
		this.k = thetas.length - 2;
	}

	public double predict(Vector vector) throws Exception {
		SparseVector xsparse = vector.toSparse();
		return FactorisationMachine.f(xsparse, thetas);
	}

	public JavaRDD<Double> predict(JavaRDD<Vector> vectors) {
		JavaRDD<Double> result = vectors.map(new Function<Vector, Double>() {

			private static final long serialVersionUID = 8339870483913593230L;

			public Double call(Vector vector) throws Exception {
				return predict(vector);
			}
		});
		return result;
	}

	public SparseVector[] getThetas() {
		return thetas;
	}

	public int getK() {
		return k;
	}

}
