/*
 * Copies several numeric columns into one dense vector, in the order of inputCols. fit does
 * nothing, so no training is needed.
 */
package cn.com.melneria.adclick.pipeline;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.spark.mllib.linalg.Vector;
import org.apache.spark.mllib.linalg.Vectors;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class TransformToVector implements RowPipelineStage, Serializable {
	private static final long serialVersionUID = -2866460271409957494L;

	private String[] inputCols;
	
	public TransformToVector(String[] inputCols){
		this.inputCols = inputCols;
	}
	@Override
	public void fit(Dataset<Row> dataset) {
		// do nothing
	}

	@Override
	public Vector transform(Row row) {
		double[] values = new double[inputCols.length];
		for(int i=0;i<inputCols.length;i++){
			// getDouble reads values without conversion, so each listed column must hold doubles.
			// Output i comes from inputCols[i], matching the names given by inputsForOutputs.
			values[i] = row.getDouble(row.fieldIndex(inputCols[i]));
		}
		return Vectors.dense(values);
	}

	@Override
	public int resultLength() {
		return inputCols.length;
	}

	@Override
	public List<Set<String>> inputsForOutputs() {
		List<Set<String>> result = new ArrayList<>();
		for (int i = 0; i < inputCols.length; i++) {
			Set<String> set = new HashSet<>();
			set.add(inputCols[i]);
			result.add(set);
		}
		return result;
	}

}
