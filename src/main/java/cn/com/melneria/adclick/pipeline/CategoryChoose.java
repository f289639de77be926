/*
 * Turns a map-valued column into a sparse vector with one slot per known label. fit runs the
 * configured SQL on the input's Spark session, reads its first column as strings and numbers each
 * distinct label in first-seen order. transform then places each map entry whose key is a known
 * label at that label's slot. The nested UDF and both other transform overloads end in the
 * Java-map transform, so they all share categoryMap and give zero-length vectors until fit has
 * run. inputsForOutputs names each slot as inputCol, an underscore and the label.
 */
package cn.com.melneria.adclick.pipeline;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.spark.api.java.function.MapFunction;
import org.apache.spark.mllib.linalg.Vector;
import org.apache.spark.mllib.linalg.Vectors;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.api.java.UDF1;

import scala.Tuple2;
import scala.collection.JavaConverters;

/**
 * 根据label标签集合选取类别的pipeline，
 * 类别集合是根据label查询进行选取，然后再对数据表中输出的map进行分类到相应的向量中
 *
 */
public class CategoryChoose implements RowPipelineStage, Serializable {
	private static final long serialVersionUID = 516611903545371688L;

	/**
	 * Non-static, so each UDF instance holds its enclosing CategoryChoose and reads whatever
	 * categoryMap that object holds when call runs.
	 */
	public class CategoryChooseUDF implements UDF1<scala.collection.immutable.Map<String, Double>, Vector> {
		private static final long serialVersionUID = 1L;

		@Override
		public Vector call(scala.collection.immutable.Map<String, Double> input) throws Exception {
			return transform(input);
		}
	}
	
	// 存储label标签，并记录每个标签对应的序号
	private Map<String, Integer> categoryMap = new HashMap<>();
	private String inputCol;
	
	// 获取label标签的sql语句
	private String sql;

	public CategoryChoose(String inputCol, String sql) {
		super();
		this.inputCol = inputCol;
		this.sql = sql;
	}

	public void fit(Dataset<Row> input) {
		// Clearing first makes a repeated fit renumber from zero instead of adding to the old
		// labels.
		categoryMap.clear();
		Dataset<Row> labelsDataset = input.sparkSession().sql(sql);
		List<String> categoryList = labelsDataset.map(new MapFunction<Row, String>() {
			private static final long serialVersionUID = -604955035866062909L;
			
			@Override
			public String call(Row value) throws Exception {
				// Only column 0 of the SQL result is read, and it must be a string column.
				return value.getString(0);
			}
		}, Encoders.STRING()).collectAsList();
		// Each label gets the next index the first time it is seen, so indices run 0 .. size-1.
		for (String category : categoryList) {
			if (!categoryMap.containsKey(category))
				categoryMap.put(category, categoryMap.size());
		}
	}

	public int resultLength() {
		return categoryMap.size();
	}

	@Override
	public Vector transform(Row row) throws Exception {
		// The column must hold a Scala map; any other type raises an exception that names its
		// class.
		Object input = row.get(row.fieldIndex(inputCol));
		Map<String, Double> map = null;
		if (input instanceof scala.collection.Map)
			map = JavaConverters
					.<String, Double>mapAsJavaMapConverter((scala.collection.Map<String, Double>) input).asJava();
		else
			throw new Exception("categorychoose input error" + input.getClass());
		return transform(map);
	}

	public Vector transform(Map<String, Double> input) {
		int size = categoryMap.size();
		List<Tuple2<Integer, Double>> tuples = new ArrayList<Tuple2<Integer, Double>>();
		// Keys without a slot are dropped, so the vector length depends only on fit. Example:
		// labels a, b, a, c give a=0, b=1, c=2; input {b: 2.0, x: 5.0} gives a size-3 vector with
		// 2.0 at index 1.
		for (Map.Entry<String, Double> entry : input.entrySet()) {
			if (categoryMap.containsKey(entry.getKey()))
				tuples.add(new Tuple2<Integer, Double>(categoryMap.get(entry.getKey()), entry.getValue()));
		}
		return Vectors.sparse(size, tuples);
	}

	public Vector transform(scala.collection.immutable.Map<String, Double> input) {
		Map<String, Double> map = JavaConverters
				.<String, Double>mapAsJavaMapConverter(input).asJava();
		return transform(map);
	}

	public String getInputCol() {
		return inputCol;
	}

	public void setInputCol(String inputCol) {
		this.inputCol = inputCol;
	}

	@Override
	public List<Set<String>> inputsForOutputs() {
		List<Set<String>> result = new ArrayList<>();
		// Listed by index, so entry i describes vector position i.
		Map<Integer, String> indexToCategory = new HashMap<>();
		// Inverting the map lets the loop below walk slots 0..size-1 in order; fit keeps those
		// indices dense, so no lookup returns null.
		for (Map.Entry<String, Integer> entry : categoryMap.entrySet())
			indexToCategory.put(entry.getValue(), entry.getKey());
		for (int i = 0; i < categoryMap.size(); i++) {
			Set<String> set = new HashSet<>();
			set.add(inputCol + "_" + indexToCategory.get(i));
			result.add(set);
		}
		return result;
	}
}
