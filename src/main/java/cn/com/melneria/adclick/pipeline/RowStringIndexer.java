/*
 * Maps each distinct string value of one column to an integer rank by frequency, least frequent
 * first, and emits it as a one-element vector. fit counts the non-null values, sorts them by count
 * ascending and fills labelToIndex. transform and IndexerUDF look values up in that map. Values
 * not seen in fit, null included, get the next index after the last rank.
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

/**
 * 将DF中的字符类型变量根据取值的频次的大小进行升序的编号，频次低的id小，频次高的id大
 */
public class RowStringIndexer implements RowPipelineStage, Serializable {
	private static final long serialVersionUID = -419504858945251891L;

	private String inputCol;
	/**
	 * Spark SQL UDF form of the same lookup. An unknown label gets labelToIndex.size(), the index
	 * one past the highest rank.
	 */
	public class IndexerUDF implements UDF1<String, Integer> {
		private static final long serialVersionUID = 1L;
		@Override
		public Integer call(String label) throws Exception {
			if(labelToIndex.containsKey(label))
				return labelToIndex.get(label);
			else{
				return labelToIndex.size();
			}
		}
	}
	
	private Map<String,Integer> labelToIndex = new HashMap<>();
	
	/**
	 * Number of distinct labels seen in fit; it is also the index given to any unseen value.
	 */
	private int max_index = 0;

	public RowStringIndexer(String inputCol) {
		this.inputCol = inputCol;
	}

	/* (non-Javadoc)
	 * @see cn.com.melneria.adclick.pipeline.RowPipelineStage#fit(org.apache.spark.sql.Dataset)
	 */
	@Override
	public void fit(Dataset<Row> dataset) {
		String[] colArr = {inputCol};
		// Rows with null in the column are dropped and values are cast to string before counting,
		// so numeric columns are indexed by their text form.
		Map<String, Long> counts = dataset.na().drop(colArr).select(dataset.col(inputCol).cast(DataTypes.StringType))
				.javaRDD().map(new org.apache.spark.api.java.function.Function<Row, String>() {
					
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
				// Sorts ascending by count. Collections.sort is stable, so equal counts keep the
				// map's iteration order. For example, {a:5, b:2, c:9} gives b=0, a=1, c=2, and
				// unseen values get 3.
				return o1.getValue().compareTo(o2.getValue());
			}
		});
		max_index = countsList.size();
		labelToIndex = new HashMap<>();
		for (int i = 0; i < max_index; i++) {
			labelToIndex.put(countsList.get(i).getKey(), i);
		}

	}

	/* (non-Javadoc)
	 * @see cn.com.melneria.adclick.pipeline.RowPipelineStage#transform(org.apache.spark.sql.Row)
	 */
	@Override
	public Vector transform(Row row) {
		// Read as text, as fit casts the column to string.
		int index = transform(Objects.toString(row.get(row.fieldIndex(inputCol)), null)); 
		return Vectors.dense(index, new double[0]);
	}
	
	public int transform(String input) {
		int index = max_index;
		if (labelToIndex.containsKey(input)) {
			index = labelToIndex.get(input);
		}
		return index;
	}

	@Override
	public int resultLength() {
		return 1;
	}
	
	@Override
	public List<Set<String>> inputsForOutputs() {
		List<Set<String>> result = new ArrayList<>();

		Set<String> set = new HashSet<>();
		set.add(inputCol);
		result.add(set);

		return result;
	}
}
