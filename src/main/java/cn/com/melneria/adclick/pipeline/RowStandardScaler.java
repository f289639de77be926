/*
 * Standardizes a vector column with Spark's StandardScaler. Both fit overloads feed fitScaler: one
 * reads the vector column of a Dataset and the other reads LabeledPoint features. fitScaler trains
 * the shared scalerModel and records the input vector length. transform needs that model, so it
 * works only after a fit, and it returns a vector as long as its input.
 */
package cn.com.melneria.adclick.pipeline;

import cn.com.melneria.adclick.Constant;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.mllib.feature.StandardScaler;
import org.apache.spark.mllib.feature.StandardScalerModel;
import org.apache.spark.mllib.linalg.Vector;
import org.apache.spark.mllib.regression.LabeledPoint;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class RowStandardScaler implements FlowPipelineStage, Serializable {
	private static final long serialVersionUID = 7102753147682991134L;

	private String inputCol;
	private int inputLength = 0;
	/**
	 * withStd and withMean are read only when fitScaler builds the scaler, so changing them after
	 * fit has no effect until the next fit.
	 */
	private boolean withStd = true;
	private boolean withMean = true;
	private StandardScalerModel scalerModel;

	public RowStandardScaler(String inputCol) {
		this.inputCol = inputCol;
	}

	@Override
	public void fit(Dataset<Row> dataset) {
		JavaRDD<Vector> input = dataset.select(dataset.col(inputCol)).javaRDD()
				.map(new org.apache.spark.api.java.function.Function<Row, Vector>() {
		
					private static final long serialVersionUID = 5415875358949468034L;

					@Override
					public Vector call(Row row) throws Exception {
						// The cast assumes the column holds mllib Vectors, and any other type
						// fails with a ClassCastException when the job runs.
						return (Vector) row.get(row.fieldIndex(inputCol));
					}
				});
		fitScaler(input);
	}

	public void fit(JavaRDD<LabeledPoint> javaRdd) {
		JavaRDD<Vector> input = javaRdd
				.map(new org.apache.spark.api.java.function.Function<LabeledPoint, Vector>() {
		
					private static final long serialVersionUID = -6619547149693586308L;

					@Override
					public Vector call(LabeledPoint point) throws Exception {
						return point.features();
					}
				});
		fitScaler(input);
	}
	public void fitScaler(JavaRDD<Vector> javaRdd){
		StandardScaler scaler = new StandardScaler(withMean, withStd);
		scalerModel = scaler.fit(javaRdd.rdd());
		// The length comes from the first vector only, so every vector is expected to have that
		// size. resultLength and inputsForOutputs both use it.
		inputLength = javaRdd.first().size();
	}

	@Override
	public Vector transform(Row row) throws Exception {
		Object input = row.get(row.fieldIndex(inputCol));
		Vector vec = null;
		// Null or non-vector input is rejected with a checked exception instead of being passed to
		// the model.
		if (input instanceof Vector) {
			vec = (Vector) input;
		} else {
			throw new Exception("standardscaler input error");
		}
		return transform(vec);
	}
	public Vector transform(Vector vec) {
		return scalerModel.transform(vec);
	}

	@Override
	public int resultLength() {
		return inputLength;
	}

	public String getInputCol() {
		return inputCol;
	}

	public void setInputCol(String inputCol) {
		this.inputCol = inputCol;
	}

	public boolean isWithStd() {
		return withStd;
	}

	public void setWithStd(boolean withStd) {
		this.withStd = withStd;
	}

	public boolean isWithMean() {
		return withMean;
	}

	public void setWithMean(boolean withMean) {
		this.withMean = withMean;
	}

	@Override
	public List<Set<String>> inputsForOutputs() {
		List<Set<String>> result = new ArrayList<>();
		for (int i = 0; i < inputLength; i++) {
			Set<String> set = new HashSet<>();
			// Output i is named after input position i, since scaling works element by element.
			set.add(inputCol + Constant.INPUTCOL_SEP + String.valueOf(i));
			result.add(set);
		}

		return result;
	}

}
