/*
 * Turns an integer column into a one-hot sparse vector. fit must run first, because it sets the
 * vector length from the column's largest value. transform, resultLength and inputsForOutputs all
 * read that length. A value below the length gets 1.0 at its own index, and any other value gets
 * an all-zero vector.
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
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.DataTypes;

/**
 * 将DF中的整数类型的列变为独热编码的向量（SparseVector)
 */
public class RowOneHotEncoder implements RowPipelineStage, Serializable {
	private static final long serialVersionUID = 8204523120185924015L;

	private int size = 0;
	private String inputCol;
	private boolean dropLast = false;

	public RowOneHotEncoder(String inputCol) {
		this.inputCol = inputCol;
	}

	public void fit(Dataset<Row> dataset) {
		// Casting to int and adding one leaves room for index 0 up to the maximum. For example, a
		// maximum of 4 gives a length of 5, and dropLast then makes it 4, so the value 4 maps to
		// all zeros.
		int max = dataset.groupBy().agg(functions.max(dataset.col(inputCol).cast(DataTypes.IntegerType)))
				.first().getInt(0) + 1;
		if (dropLast) {
			max--;
		}
		size = max;
	}

	public Vector transform(Row row) {
		int input = row.getInt(row.fieldIndex(inputCol));
		Vector result;
		double[] oneValue = { 1.0 };
		int[] indices = { input };
		// With size 5, input 2 yields sparse(5,[2],[1.0]) and input 7 yields sparse(5,[],[]).
		if (input < size) {
			result = Vectors.sparse(size, indices, oneValue);
		} else {
			result = Vectors.sparse(size, new int[0], new double[0]);
		}

		return result;
	}

	@Override
	public int resultLength() {
		return size;
	}

	public int size() {
		return size;
	}

	public String getInputCol() {
		return inputCol;
	}

	public void setInputCol(String inputCol) {
		this.inputCol = inputCol;
	}

	public boolean isDropLast() {
		return dropLast;
	}

	public void setDropLast(boolean dropLast) {
		this.dropLast = dropLast;
	}

	@Override
	public List<Set<String>> inputsForOutputs() {
		List<Set<String>> result = new ArrayList<>();
		for (int i = 0; i < size; i++) {
			Set<String> set = new HashSet<>();
			// Output i is named after the value i it flags.
			set.add(inputCol + "_" + i);
			result.add(set);
		}

		return result;
	}

}
