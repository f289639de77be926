/*
 * Passes a vector column through unchanged. fit only records the vector length from the first row,
 * which resultLength and inputsForOutputs then use. transform checks that the column holds an
 * mllib Vector and returns it as it is.
 */
package cn.com.melneria.adclick.pipeline;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.spark.mllib.linalg.Vector;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * 直接输出输入列中的向量，不做处理
 *
 */
public class NoneStage implements RowPipelineStage, Serializable {

	private static final long serialVersionUID = -741174536048841977L;
	
	private String inputCol;
	private int inputLength = 0;
	
	public NoneStage(String inputCol) {
		super();
		this.inputCol = inputCol;
	}

	@Override
	public void fit(Dataset<Row> dataset) throws Exception {
		// An empty dataset makes first() fail; rows after the first are assumed to have the same
		// length.
		Row first = dataset.first();
		Object input = first.get(first.fieldIndex(inputCol));
		Vector vec = null;
		if(input instanceof Vector)
			vec = (Vector)input;
		else
			throw new Exception("NoneStage fit input error");
		this.inputLength = vec.size();
	}
	
	@Override
	public Vector transform(Row row) throws Exception {
		Object input = row.get(row.fieldIndex(inputCol));
		Vector vec = null;
		if(input instanceof Vector) 
			vec = (Vector)input;
		else
			throw new Exception("nonestage input error");
		return vec;
	}

	public String getInputCol() {
		return inputCol;
	}

	public void setInputCol(String inputCol) {
		this.inputCol = inputCol;
	}

	@Override
	public int resultLength() {
		return this.inputLength;
	}

	@Override
	public List<Set<String>> inputsForOutputs() {
		List<Set<String>> result = new ArrayList<>();
		for(int i = 0; i < inputLength; i ++){
			Set<String> set = new HashSet<>();
			// The key is the column name with the index appended directly, so column f and index 2
			// give f2, with no separator in between.
			set.add(inputCol + i);
			result.add(set);
		}
		return result;
	}
}
