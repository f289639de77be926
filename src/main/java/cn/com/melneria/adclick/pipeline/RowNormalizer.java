/*
 * Scales each input vector with Spark's mllib Normalizer, built with its default p of 2. Both fit
 * overloads learn nothing but the vector length, taken from the first row or point, because
 * normalising keeps the length. transform(Row) reads the column and delegates to Normalizer. The
 * FlowPipelineStage method transform(Vector) is met by the inherited Normalizer.transform.
 */
package cn.com.melneria.adclick.pipeline;

import cn.com.melneria.adclick.Constant;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.mllib.feature.Normalizer;
import org.apache.spark.mllib.linalg.Vector;
import org.apache.spark.mllib.regression.LabeledPoint;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * 对输入向量进行归一化
 *
 */
public class RowNormalizer extends Normalizer implements FlowPipelineStage {

	private static final long serialVersionUID = 1903232787720276850L;

	private String inputCol;
	private int inputLength = 0;
	
	public RowNormalizer(String inputCol) {
		super();
		this.inputCol = inputCol;
	}

	@Override
	public void fit(Dataset<Row> dataset) throws Exception {
		Row first = dataset.first();
		Object input = first.get(first.fieldIndex(inputCol));
		Vector vec = null;
		if(input instanceof Vector)
			vec = (Vector)input;
		else
			throw new Exception("normalizer fit input error");
		this.inputLength = vec.size();
	}
	
	/**
	 * Used inside FlowPipeline, where the points already carry the previous stage's output, so the
	 * length comes from the features rather than from inputCol.
	 */
	public void fit(JavaRDD<LabeledPoint> rdd) {
		this.inputLength = rdd.first().features().size();
	}

	@Override
	public Vector transform(Row row) throws Exception {
		Object input = row.get(row.fieldIndex(inputCol));
		Vector vec = null;
		if(input instanceof Vector) 
			vec = (Vector)input;
		else
			throw new Exception("normalizer input error");
		return super.transform(vec);
	}

	public String getInputCol() {
		return inputCol;
	}

	public void setInputCol(String inputCol) {
		this.inputCol = inputCol;
	}

	public int resultLength() {
		return this.inputLength;
	}

	@Override
	public List<Set<String>> inputsForOutputs() {
		List<Set<String>> result = new ArrayList<>();
		for(int i = 0; i < inputLength; i ++){
			Set<String> set = new HashSet<>();
			// One key per position, in the column, separator and index form that the chaining
			// pipelines parse back.
			set.add(inputCol + Constant.INPUTCOL_SEP + String.valueOf(i));
			result.add(set);
		}
		return result;
	}
}
