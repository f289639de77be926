/*
 * Trains a factorisation machine on labelled Spark points by batch gradient descent. fit sizes the
 * parameters from the first point's feature count and builds k+2 vectors with initThetas. It then
 * runs iternum passes, each calling lossDerivative and stepping every vector by -learnrate times
 * its gradient. lossDerivative maps each point to per-vector gradients under the current thetas,
 * sums them with reduce, averages them and adds a lambda-weighted thetas term. The static f
 * computes the raw score and is shared with FactorisationMachineModel.predict.
 */
package cn.com.melneria.adclick.algorithm;

import cn.com.melneria.adclick.mixexperts.Formula;

import java.io.Serializable;
import java.util.Date;
import java.util.Random;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.Function2;
import org.apache.spark.mllib.linalg.Matrices;
import org.apache.spark.mllib.linalg.Matrix;
import org.apache.spark.mllib.linalg.SparseVector;
import org.apache.spark.mllib.linalg.Vector;
import org.apache.spark.mllib.regression.LabeledPoint;

import scala.collection.Iterator;

public class FactorisationMachine implements Serializable {

	private static final long serialVersionUID = 770678417280843324L;

	/**
	 * Number of latent factor vectors. The parameter array holds the bias at slot 0, linear
	 * weights at slot 1 and factors at slots 2 to k+1.
	 */
	private int k = 10;
	private int iternum = 20;
	private double learnrate = 0.8;
	private double lambda = 0.5;
	private long seed = 42;

	public FactorisationMachine() {

	}

	/**
	 * Seeding from the clock makes each run's initial thetas differ; the five-argument constructor
	 * gives repeatable ones.
	 */
	public FactorisationMachine(int k, int iternum, double learnrate, double lambda) {
		this(k, iternum, learnrate, lambda, new Date().getTime());
	}

	public FactorisationMachine(int k, int iternum, double learnrate, double lambda, long seed) {
		this.k = k;
		this.iternum = iternum;
		this.learnrate = learnrate;
		this.lambda = lambda;
		this.seed = seed;
	}

	public FactorisationMachineModel fit(JavaRDD<LabeledPoint> input) throws Exception {
		// first() runs a Spark job, and every point is taken to have this same feature size.
		int xlength = input.first().features().size();
		SparseVector[] initThetas = initThetas(k, xlength);
		SparseVector[] thetas = initThetas;
		for (int i = 0; i < iternum; i++) {
			SparseVector[] lossDerivative = lossDerivative(input, thetas);
			for (int j = 0; j < thetas.length; j++) {
				thetas[j] = Formula.plus(thetas[j], 1, lossDerivative[j], -learnrate);
			}
		}
		return new FactorisationMachineModel(thetas);
	}

	public SparseVector[] lossDerivative(JavaRDD<LabeledPoint> input, SparseVector[] thetas) throws Exception {
		// A final local lets the anonymous function capture the current thetas, which are
		// serialized with the closure to every task.
		final SparseVector[] thetasClone = thetas;
		// count is a separate pass over input, made before the map, and supplies the averaging
		// divisor.
		long numSample = input.count();
		JavaRDD<SparseVector[]> mapResult = input.map(new Function<LabeledPoint, SparseVector[]>() {

			private static final long serialVersionUID = 7514026040151400631L;

			public SparseVector[] call(LabeledPoint point) throws Exception {
				double y = point.label();
				SparseVector x = point.features().toSparse();
				SparseVector[] result = new SparseVector[thetasClone.length];
				double fx = f(x, thetasClone);
				// numerically stable sigmoid
				double p = fx > 0 ? 1 / (1 + Math.exp(-fx)) : Math.exp(fx) / (1 + Math.exp(fx));
				// The bias gradient is the residual y - p stored at index 0 alone, matching how f
				// reads thetas[0].apply(0).
				int[] indices0 = { 0 };
				double[] values0 = { y - p };
				result[0] = new SparseVector(x.size(), indices0, values0);
				result[1] = Formula.multiply(x, y - p);
				// For factor vector v, the gradient at feature j is x_j(v·x) - v_j x_j². Here x is
				// weighted by v·x, tmpvec (v_j x_j²) is weighted by -1, and the result is scaled
				// by the residual.
				for (int i = 2; i < result.length; i++) {
					int[] indices = x.indices();
					double[] values = new double[indices.length];
					for (int j = 0; j < indices.length; j++) {
						values[j] = thetasClone[i].apply(indices[j]) * x.apply(indices[j]) * x.apply(indices[j]);
					}
					SparseVector tmpvec = new SparseVector(x.size(), indices, values);
					SparseVector deltavec = Formula.plus(x, Formula.dot(thetasClone[i], x), tmpvec, -1);
					result[i] = Formula.multiply(deltavec, y - p);
				}
				return result;
			}
		});

		SparseVector[] reduceResult = mapResult
				.reduce(new Function2<SparseVector[], SparseVector[], SparseVector[]>() {

					private static final long serialVersionUID = -9187017667781255225L;

					public SparseVector[] call(SparseVector[] left, SparseVector[] right) throws Exception {
						// Slot-wise sum of two aligned arrays, each of length k+2 as built by the
						// map.
						SparseVector[] result = new SparseVector[left.length];
						for (int i = 0; i < result.length; i++) {
							result[i] = Formula.plus(left[i], 1, right[i], 1);
						}
						return result;
					}
				});
		// The summed residual terms are averaged with a negative sign, making them the gradient of
		// the negative log-likelihood. The lambda-weighted thetas add an L2 penalty to every slot,
		// the bias included.
		return Formula.plus(reduceResult, -1.0 / numSample, thetas, lambda);

	}

	/**
	 * Score = bias + w·x + Σ over factors of 0.5((Σ v_j x_j)² - Σ v_j² x_j²). The inner loop
	 * visits every index up to the feature size, not just the nonzeros. For example, v=(1,2) and
	 * x=(1,1) give sum 3 and sumOfSquare 5, so the term is 0.5·(9-5)=2, which equals v1v2x1x2.
	 */
	public static double f(SparseVector x, SparseVector[] thetas) throws Exception {
		double result = thetas[0].apply(0);
		result += Formula.dot(x, thetas[1]);
		// pairwise interaction terms, one per latent factor
		for (int i = 2; i < thetas.length; i++) {
			double sum = 0;
			double sumOfSquare = 0;
			for (int j = 0; j < thetas[0].size(); j++) {
				sum += thetas[i].apply(j) * x.apply(j);
				sumOfSquare += Math.pow(thetas[i].apply(j), 2) * Math.pow(x.apply(j), 2);
			}
			result += 0.5 * (Math.pow(sum, 2) - sumOfSquare);
		}
		return result;
	}

	/**
	 * One Random serves both the bias draw and sprand, so the seed fixes every value, but only if
	 * the draw order stays as written. sprand gives k+1 rows at density 0.5, each passed through
	 * Formula.multiply with 2 and -1. Rows fill slots 1 to k+1 in order.
	 */
	public SparseVector[] initThetas(int k, int length) {
		SparseVector[] theta = new SparseVector[k + 2];
		Random random = new Random(seed);
		int[] indices = { 0 };
		double[] values = { random.nextGaussian() };
		theta[0] = new SparseVector(length, indices, values);
		Matrix randMatrix = Matrices.sprand(k + 1, length, 0.5, random);
		Iterator<Vector> iter = randMatrix.rowIter();
		int index = 1;
		while (iter.hasNext()) {
			Vector vec = iter.next();
			theta[index] = Formula.multiply(vec.toSparse(), 2, -1);
			index++;
		}
		return theta;
	}

	public int getK() {
		return k;
	}

	public void setK(int k) {
		this.k = k;
	}

	public int getIternum() {
		return iternum;
	}

	public void setIternum(int iternum) {
		this.iternum = iternum;
	}

	public double getLearnrate() {
		return learnrate;
	}

	public void setLearnrate(double learnrate) {
		this.learnrate = learnrate;
	}

	public double getLambda() {
		return lambda;
	}

	public void setLambda(double lambda) {
		this.lambda = lambda;
	}

	public long getSeed() {
		return seed;
	}

	public void setSeed(long seed) {
		this.seed = seed;
	}

}
