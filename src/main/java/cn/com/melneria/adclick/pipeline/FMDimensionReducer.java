/*
 * Compresses several input vectors with a factorisation machine model. Both fit paths concatenate
 * the inputs into one feature vector per row, record each input's length from the first row, and
 * train a FactorisationMachine with k, iternum, learnrate and lambda, so those setters must be
 * called before fit. transform dot-products each input against thetas 1..k+1 of the model, giving
 * k+1 values per input column. inputsForOutputs reports that each of those values depends on every
 * position of its column.
 */
package cn.com.melneria.adclick.pipeline;

import cn.com.melneria.adclick.Constant;
import cn.com.melneria.adclick.Utils;
import cn.com.melneria.adclick.algorithm.FactorisationMachine;
import cn.com.melneria.adclick.algorithm.FactorisationMachineModel;
import cn.com.melneria.adclick.mixexperts.Formula;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.mllib.linalg.SparseVector;
import org.apache.spark.mllib.linalg.Vector;
import org.apache.spark.mllib.linalg.Vectors;
import org.apache.spark.mllib.regression.LabeledPoint;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

import scala.Tuple2;

/**
 * 用于特征合并的FM降维
 *
 */
public class FMDimensionReducer implements CombinePipelineStage, Serializable {

	private static final long serialVersionUID = 5961748574979089575L;

	// FM模型的训练参数
	private int k = 10;
	private int iternum = 20;
	private double learnrate = 0.8;
	private double lambda = 0.5;

	private String[] inputCols;
	private String labelCol;
	/**
	 * The number of input columns, kept equal to inputCols.length by the constructor and
	 * setInputCols; it sizes the output.
	 */
	private int numCols = 1;
	// 各输入向量的长度，由fit从第一行记录
	private int[] inputLengths;
	/**
	 * Null until fit; every transform reads it, so fit must come first.
	 */
	private FactorisationMachineModel fmModel;

	public FMDimensionReducer(String[] inputCols, String labelCol) {
		super();
		this.inputCols = inputCols;
		this.labelCol = labelCol;
		this.numCols = inputCols.length;
	}

	@Override
	public void fit(Dataset<Row> dataset) throws Exception {
		// Only the label and input columns are selected; each input must already hold an mllib
		// Vector and the label must be a double.
		JavaRDD<LabeledPoint> input = dataset.select(labelCol, inputCols).javaRDD().map(new Function<Row, LabeledPoint>() {
					private static final long serialVersionUID = -606732813951337213L;

					@Override
					public LabeledPoint call(Row row) throws Exception {

						Vector[] vecs = new Vector[inputCols.length];
						for (int i = 0; i < vecs.length; i++) {
							vecs[i] = (Vector) row.get(row.fieldIndex(inputCols[i]));
						}
						return new LabeledPoint(row.getDouble(row.fieldIndex(labelCol)), Utils.vectorConcat(vecs));
					}

				});
		// The lengths come from the first row only, so every row is expected to have the same
		// input sizes; inputsForOutputs depends on them.
		Row first = dataset.first();
		inputLengths = new int[inputCols.length];
		for (int i = 0; i < inputCols.length; i++)
			inputLengths[i] = ((Vector) first.get(first.fieldIndex(inputCols[i]))).size();
		// 训练FM模型
		fit(input);
		fmModel.getThetas();
	}

	/**
	 * Builds a new FactorisationMachine on each call, so refitting replaces the previous model
	 * rather than updating it.
	 */
	public void fit(JavaRDD<LabeledPoint> javaRdd) throws Exception {
		FactorisationMachine fm = new FactorisationMachine(k, iternum, learnrate, lambda);
		fmModel = fm.fit(javaRdd);
	}

	@Override
	public void fit(JavaPairRDD<Double, Vector[]> pairrdd) throws Exception {
		JavaRDD<LabeledPoint> javardd = pairrdd.map(new Function<Tuple2<Double, Vector[]>, LabeledPoint>() {
			private static final long serialVersionUID = -1310034077100218343L;

			@Override
			public LabeledPoint call(Tuple2<Double, Vector[]> pair) throws Exception {
				return new LabeledPoint(pair._1, Utils.vectorConcat(pair._2));
			}
		});
		// The lengths taken from the first pair let inputsForOutputs name positions when fit
		// receives vectors rather than a Dataset.
		Vector[] first = pairrdd.first()._2();
		inputLengths = new int[first.length];
		for (int i = 0; i < first.length; i++)
			inputLengths[i] = first[i].size();
		fit(javardd);
	}

	@Override
	public Vector transform(Row row) throws Exception {
		Vector[] vecs = new Vector[inputCols.length];
		for (int i = 0; i < vecs.length; i++) {
			Object input = row.get(row.fieldIndex(inputCols[i]));
			if (input instanceof Vector)
				vecs[i] = (Vector) input;
			else
				throw new Exception("FMDimensionReducer input error");
		}
		
		return transform(vecs);
	}

	/**
	 * Treats vec as one whole input and returns k+1 values, using thetas[1] to thetas[k+1];
	 * thetas[0] is not read here.
	 */
	public Vector transform(Vector vec) throws Exception {
		SparseVector[] thetas = fmModel.getThetas();
		int k = fmModel.getK();

		double[] values = new double[k + 1];
		for (int i = 0; i < k + 1; i++) { 
			values[i] = Formula.dot(vec.toSparse(), thetas[i + 1]);
		}
		return Vectors.dense(values).toSparse();
	}

	@Override
	public Vector transform(Vector[] vecs) throws Exception {
		SparseVector[] thetas = fmModel.getThetas();
		int k = fmModel.getK();

		int begin = 0;
		// Output block i occupies indices i*(k+1) to i*(k+1)+k. Example: k = 10 and inputs of
		// length 3 and 5 give 22 values; block 0 uses begin 0 and block 1 uses begin 3, each
		// paired with thetas[1] to thetas[11].
		double[] values = new double[numCols * (k + 1)];
		for (int i = 0; i < vecs.length; i++) {
			for (int j = 1; j < k + 2; j++) {
				// begin is the offset at which vecs[i] starts in the concatenation built in fit,
				// and it is passed to Formula.dot together with that input.
				values[i * (k + 1) + j - 1] = Formula.dot(thetas[j], vecs[i].toSparse(), begin);
			}
			begin += vecs[i].size(); // update begin
		}
		return Vectors.dense(values).toSparse();
	}

	public String[] getInputCols() {
		return inputCols;
	}

	public void setInputCols(String[] inputCols) {
		this.inputCols = inputCols;
		this.numCols = inputCols.length;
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

	@Override
	public int resultLength() {
		// One block of k+1 values per input column. This uses the configured k, which matches the
		// model's k only if setK is not called after fit.
		return (k + 1) * numCols;
	}
	
	/**
	 * Output block i, its k+1 values, is computed from every position of input column i.
	 */
	public List<Set<String>> inputsForOutputs(){
		List<Set<String>> result = new ArrayList<>();
		for (int i = 0; i < inputCols.length; i++) {
			Set<String> set = new HashSet<>();
			// Positions are named as column, separator and index, the same form that
			// CombinePipeline parses back.
			for (int p = 0; p < inputLengths[i]; p++)
				set.add(inputCols[i] + Constant.INPUTCOL_SEP + p);
			for (int j = 0; j < k + 1; j++)
				result.add(new HashSet<>(set));
		}
		return result;
	}
}
