/*
 * Feeds one row through several stages and hands their vectors together to a combining stage. fit
 * fits every stage on the dataset, then builds an RDD of (label, stage vectors) pairs and fits the
 * combining stage on it. transform repeats the stage step for one row and lets the combining stage
 * produce the result. inputsForOutputs translates the combining stage's per-output keys back to
 * the stages' own input sets, relying on last.getInputCols() listing one name per stage in the
 * same order as stages.
 */
package cn.com.melneria.adclick.pipeline;

import cn.com.melneria.adclick.Constant;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.function.PairFunction;
import org.apache.spark.mllib.linalg.Vector;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

import scala.Tuple2;

/**
 * 合并相同数据，对共同数据进行数据处理
 *
 */
public class CombinePipeline implements RowPipelineStage, Serializable {

	private static final long serialVersionUID = -231539511978366928L;

	// 结合多个RowPipeline
	private CombinePipelineStage last;
	private RowPipelineStage[] stages;
	
	// label标签
	private String labelCol;
	
	public CombinePipeline(CombinePipelineStage last, RowPipelineStage[] stages, String labelCol) {
		super();
		this.last = last;
		this.stages = stages;
		this.labelCol = labelCol;
	}

	@Override
	public void fit(Dataset<Row> data) throws Exception {

		// The stages must be fitted before the pair RDD is used, because its map calls their
		// transform.
		for (int i = 0; i < stages.length; i++) {
			
			stages[i].fit(data);
		}

		// Vector[] 与 labels共同集合, 对  Vector[] 多RowPipeline中取出的特征
		JavaPairRDD<Double, Vector[]> tmprdd = data.javaRDD().mapToPair(new PairFunction<Row, Double, Vector[]>() {

			private static final long serialVersionUID = 2213885750622494519L;
			
			@Override

			public Tuple2<Double, Vector[]> call(Row row) throws Exception {
				Vector[] vecs = new Vector[stages.length];
				for (int i = 0; i < stages.length; i++) {
					vecs[i] = stages[i].transform(row);
				}

				// The label is read with getDouble, so the label column must be a non-null double.
				return new Tuple2<Double, Vector[]>(row.getDouble(row.fieldIndex(labelCol)), vecs);
			}
		});

		last.fit(tmprdd);
	}

	@Override
	public Vector transform(Row row) throws Exception {
		Vector[] vecs = new Vector[stages.length];
		
		// 对数据进行处理，取出各个属性的kv值
		for (int i = 0; i < stages.length; i++) {
			vecs[i] = stages[i].transform(row);
		}
		
		return last.transform(vecs);
	}

	public int resultLength() {
		return last.resultLength();
	}
	
	public List<Set<String>> inputsForOutputs(){
		List<Set<String>> output = last.inputsForOutputs();
		List<List<Set<String>>> inputs = new ArrayList<>();
		for(int i = 0; i < stages.length; i ++)
			inputs.add(stages[i].inputsForOutputs());
		Map<String, Integer> colMap = new HashMap<>();
		String[] inputCols = last.getInputCols();
		for(int i = 0; i < inputCols.length; i ++)
			colMap.put(inputCols[i], i);
		for(int j = 0; j < output.size(); j ++){
			Set<String> newSet = new HashSet<>();
			for(String key : output.get(j)){
				// Each key is a column name, the separator and a position. The name picks the
				// stage through colMap and the position picks that stage's entry. Example: with
				// input columns a and b, the key b+sep+3 expands to stage 1's set at index 3. A
				// name that is not in getInputCols() makes the unboxing into int throw a
				// NullPointerException.
				String inputCol = key.substring(0, key.lastIndexOf(Constant.INPUTCOL_SEP));
				int index = colMap.get(inputCol);
				int num = Integer.valueOf(key.substring(key.lastIndexOf(Constant.INPUTCOL_SEP) + 1, key.length()));
				newSet.addAll(inputs.get(index).get(num));
			}
			output.set(j, newSet);
		}
		return output;
	}
}
