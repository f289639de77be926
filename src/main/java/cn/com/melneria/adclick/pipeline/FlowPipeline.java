/*
 * Runs a row through a first stage and then a chain of vector stages in order. fit fits first on
 * the dataset and turns each row into a labelled point from first's output. It then fits each
 * stage on the points as transformed by all earlier stages, so each stage learns on the same
 * representation it sees in transform. inputsForOutputs walks the chain backwards, mapping each
 * output's keys to the previous stage's input sets until it reaches first's.
 */
package cn.com.melneria.adclick.pipeline;

import cn.com.melneria.adclick.Constant;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.mllib.linalg.Vector;
import org.apache.spark.mllib.regression.LabeledPoint;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * 串联pipeline：first处理后的结果依次经过各个stage
 *
 */
public class FlowPipeline implements RowPipelineStage, Serializable {

	private static final long serialVersionUID = -3544836637499072513L;
	
	private RowPipelineStage first;
	private FlowPipelineStage[] stages;
	
	// label 标签
	private String labelCol;
	
	public FlowPipeline(RowPipelineStage first, FlowPipelineStage[] stages, String labelCol) {
		super();
		this.first = first;
		this.stages = stages;
		this.labelCol = labelCol;
	}

	@Override
	public void fit(Dataset<Row> data) throws Exception {
		// 用训练集 Dataset<Row> 训练first
		first.fit(data);
		// 转换为 RDD[LabeledPoint]
		JavaRDD<LabeledPoint> tmprdd = data.javaRDD().map(new Function<Row, LabeledPoint>() {
			private static final long serialVersionUID = 2213885750622494519L;
			@Override
			public LabeledPoint call(Row row) throws Exception {
				// This map is lazy: it runs only when a stage's fit starts a job, and with no
				// caching each later fit recomputes first.transform over the data.
				return new LabeledPoint(row.getDouble(row.fieldIndex(labelCol)), first.transform(row));
			}
		});
		
		for (int i = 0; i < stages.length; i++) {
			// 训练数据（训练集，已经转换的训练集），RDD[LabeledPoint]，类别，向量
			stages[i].fit(tmprdd);
			
			// Copied to a final local so that each closure keeps its own stage instead of
			// depending on the changing loop index.
			final FlowPipelineStage stage = stages[i];

			// 转化rdd
			tmprdd = tmprdd.map(new Function<LabeledPoint, LabeledPoint>() {
				private static final long serialVersionUID = -6562272072145046715L;
				@Override
				public LabeledPoint call(LabeledPoint point) throws Exception {
					return new LabeledPoint(point.label(), stage.transform(point.features()));
				}
			});

		}
	}

	@Override
	public Vector transform(Row row) throws Exception {
		Vector result = first.transform(row);
		for (int i = 0; i < stages.length; i++)
			result = stages[i].transform(result);
		return result;
	}

	public int resultLength() {
		// Requires at least one stage; the length is the last stage's because that stage produces
		// the final vector.
		return stages[stages.length - 1].resultLength();
	}

	@Override
	public List<Set<String>> inputsForOutputs() {
		List<Set<String>> output = stages[stages.length-1].inputsForOutputs();
		for(int i = stages.length - 2; i >= 0; i--){
			List<Set<String>> input = stages[i].inputsForOutputs();
			for(int j = 0; j < output.size(); j ++){
				Set<String> newSet = new HashSet<>();
				for(String key : output.get(j)){
					// Only the numeric suffix after the last separator is used, as an index into
					// stage i's list; the column-name part is ignored. Example: the key x+sep+4 is
					// replaced by stage i's set at index 4.
					newSet.addAll(input.get(Integer.valueOf(key.substring(key.lastIndexOf(Constant.INPUTCOL_SEP) + 1, key.length()))));
				}
				output.set(j, newSet);
			}
		}
		// The same step is applied once more against first, so the results end in first's input
		// names.
		List<Set<String>> input = first.inputsForOutputs();
		for(int j = 0; j < output.size(); j ++){
			Set<String> newSet = new HashSet<>();
			for(String key : output.get(j)){
				newSet.addAll(input.get(Integer.valueOf(key.substring(key.lastIndexOf(Constant.INPUTCOL_SEP) + 1, key.length()))));
			}
			output.set(j, newSet);
		}
		return output;
	}
}
