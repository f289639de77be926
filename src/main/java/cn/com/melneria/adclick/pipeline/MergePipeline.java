/*
 * Concatenates the vectors of several independent stages. Each stage is fitted on the same
 * dataset, and transform joins their outputs in stage order with Utils.vectorConcat. resultLength
 * and inputsForOutputs follow the same order, so output position p belongs to the stage whose
 * block covers p.
 */
package cn.com.melneria.adclick.pipeline;

import cn.com.melneria.adclick.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.spark.mllib.linalg.Vector;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * 数据的合并处理
 *
 */
public class MergePipeline implements RowPipelineStage, Serializable {

	private static final long serialVersionUID = -6744194748579210239L;
	
	// 合并pipeline的集合
	private RowPipelineStage[] stages;

	public MergePipeline(RowPipelineStage[] stages) {
		super();
		this.stages = stages;
	}
	
	@Override
	public void fit(Dataset<Row> data) throws Exception {
		// 数据集合中合并pipeline分别训练
		for (int i = 0; i < stages.length; i++)
			stages[i].fit(data);
	}
	
	@Override
	public Vector transform(Row row) throws Exception {
		Vector[] vecs = new Vector[stages.length];
		for(int i = 0; i < stages.length; i ++)
			vecs[i] = stages[i].transform(row);
		return Utils.vectorConcat(vecs);
	}
	
	/**
	 * pipeline的各阶段处理后的向量
	 * @param row
	 * @return
	 * @throws Exception
	 */
	public Vector[] stagesResult(Row row) throws Exception {
		// Gives the same per-stage vectors as transform but leaves them unjoined, for callers that
		// need them separately.
		Vector[] vecs = new Vector[stages.length];
		for(int i = 0; i < stages.length; i ++)
			vecs[i] = stages[i].transform(row);
		return vecs;
	}
	
	/**
	 * The sum of the stages' lengths. Example: stages of length 3 and 4 give 7, and position 5 is
	 * position 2 of stage 1.
	 */
	public int resultLength() {
		int length = 0;
		for(int i = 0; i < stages.length; i ++)
			length += stages[i].resultLength();
		return length;
	}
	
	public List<Set<String>> inputsForOutputs(){
		List<Set<String>> result = new ArrayList<>();
		for(int i = 0; i < stages.length; i ++){
			List<Set<String>> stageResult = stages[i].inputsForOutputs();
			for(int j = 0; j < stageResult.size(); j ++)
				result.add(stageResult.get(j));
		}
		return result;
	}
}
