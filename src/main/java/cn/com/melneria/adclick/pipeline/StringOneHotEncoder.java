/*
 * One-hot encodes a string column by frequency rank. fit counts the non-null values as strings and
 * numbers them least frequent first into labelToIndex. transform sets 1.0 at a value's rank in a
 * vector whose length is the number of labels; unseen values, null included, give an all-zero
 * vector. resultLength and inputsForOutputs read the same map, so both reflect only the last fit.
 */
package cn.com.melneria.adclick.pipeline;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.spark.mllib.linalg.Vector;
import org.apache.spark.mllib.linalg.Vectors;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.api.java.UDF1;
import org.apache.spark.sql.types.DataTypes;

public class StringOneHotEncoder implements RowPipelineStage, Serializable {

	private static final long serialVersionUID = -419504858945251891L;

	private String inputCol;

	/**
	 * UDF form of the lookup. Unknown labels get labelToIndex.size(), one past the last rank.
	 */
	public class IndexerUDF implements UDF1<String, Integer> {

		private static final long serialVersionUID = 1L;

		@Override
		public Integer call(String label) throws Exception {
			if (labelToIndex.containsKey(label))
				return labelToIndex.get(label);
			else
				return labelToIndex.size();
		}

	}

	private Map<String, Integer> labelToIndex = new HashMap<String, Integer>();

	public StringOneHotEncoder(String inputCol) {

		this.inputCol = inputCol;
	}

	@Override
	public void fit(Dataset<Row> dataset) {
		String[] colArr = { inputCol };
		// Nulls are dropped, values are cast to string and counted, and counts are sorted
		// ascending, with ties kept in map iteration order.
		Map<String, Long> counts = dataset.na().drop(colArr)
				.select(dataset.col(inputCol).cast(DataTypes.StringType)).javaRDD()
				.map(new org.apache.spark.api.java.function.Function<Row, String>() {

			private static final long serialVersionUID = 7604432209006340751L;

			@Override
			public String call(Row row) throws Exception {
				return row.getString(0);
			}
		}).countByValue();
		List<Map.Entry<String, Long>> countsList = new ArrayList<>(counts.entrySet());
		Collections.sort(countsList, new Comparator<Map.Entry<String, Long>>() {
			@Override
			public int compare(Map.Entry<String, Long> o1, Map.Entry<String, Long> o2) {
				return o1.getValue().compareTo(o2.getValue());
			}
		});
		int size = countsList.size();
		labelToIndex = new HashMap<String, Integer>();
		for (int i = 0; i < size; i++) {
			labelToIndex.put(countsList.get(i).getKey(), i);
		}

	}

	@Override
	public Vector transform(Row row) {
		// Read as text, as fit casts the column to string.
		String str = Objects.toString(row.get(row.fieldIndex(inputCol)), null);
		int size = labelToIndex.size();
		// Starting at size makes a missing or null value fall into the all-zero branch. For
		// example, counts {x:3, y:1} give y=0 and x=1, so "x" yields sparse(2,[1],[1.0]) and "z"
		// yields sparse(2,[],[]).
		int index = size;
		if(labelToIndex.containsKey(str)){
			index = labelToIndex.get(str);
		}
		
		Vector result;
		double[] oneValue = {1.0};
		int[] indices = {index};
		if(index<size){
			result = Vectors.sparse(size, indices, oneValue);
        } else {
        	// unseen label: all-zero vector
        	result = Vectors.sparse(size, new int[0], new double[0]);
        }
		return result;
	}

	@Override
	public int resultLength() {
		return labelToIndex.size();
	}

	@Override
	public List<Set<String>> inputsForOutputs() {
		List<Set<String>> result = new ArrayList<Set<String>>();
		// Inverts labelToIndex so output i is named inputCol_label for the label ranked i. The
		// indexes run from 0 to size-1 with no gaps.
		Map<Integer,String> labelIndexMap = new HashMap<Integer, String>();
		for(String label:labelToIndex.keySet()){
			labelIndexMap.put(labelToIndex.get(label), label);
		}
		for (int i = 0; i < labelToIndex.size(); i++) {
			Set<String> set = new HashSet<String>();
			set.add(inputCol + "_" + labelIndexMap.get(i));
			result.add(set);
		}
		return result;
	}

}
