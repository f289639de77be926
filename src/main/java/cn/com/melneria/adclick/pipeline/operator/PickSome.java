/*
 * Learns an index for each category name from a SQL query, then rewrites (name, value) pairs as
 * (index, value) pairs. fit runs the query on the input's session, collects the first string
 * column to the driver and numbers the names by their collected position. operate reads only that
 * mapping, so it must follow fit.
 */
package cn.com.melneria.adclick.pipeline.operator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.spark.api.java.function.MapFunction;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.Row;

import scala.Tuple2;

/**
 * 选择分类
 *
 */
public class PickSome implements Operator<Tuple2<String,Double>,List<Tuple2<Integer, Double>>>, Serializable {
	
	private static final long serialVersionUID = 4549951940665418965L;
	private String sql;
	private Map<String, Integer> categoryMap = new HashMap<>();
	
	public PickSome(String sql) {
		this.sql = sql;
	}

	public void fit(Dataset<Row> input) {
		// Clearing first makes a refit replace the old mapping instead of merging with it.
		categoryMap.clear();
		Dataset<Row> labelsDataset = input.sparkSession().sql(sql);
		List<String> categoryList = labelsDataset.map(new MapFunction<Row, String>() {

			private static final long serialVersionUID = -604955035866062909L;

			@Override
			public String call(Row value) throws Exception {
				return value.getString(0);
			}
		}, Encoders.STRING()).collectAsList();
		for (int i = 0; i < categoryList.size(); i++) {
			// A repeated name keeps its last position: collecting ["a","b","a"] gives a→2 and b→1,
			// and index 0 goes unused.
			categoryMap.put(categoryList.get(i), i);
		}

	}

	@Override
	public List<Tuple2<Integer, Double>> operate(Tuple2<String, Double>[] args) {
		List<Tuple2<Integer, Double>> result = new ArrayList<>();
		for (Tuple2<String, Double> tuple : args) {
			// Pairs whose name is unknown are dropped, so the result can be shorter than the
			// input; kept pairs stay in input order.
			if (categoryMap.containsKey(tuple._1())) {
				result.add(new Tuple2<Integer, Double>(categoryMap.get(tuple._1()), tuple._2()));
			}
		}
		return result;
	}

}
