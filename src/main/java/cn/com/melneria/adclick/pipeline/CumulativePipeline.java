/*
 * Adds the outputs of several stages position by position. fit fits every stage and requires all
 * of them to report the same resultLength, since the sum only lines up when the lengths match.
 * transform converts each stage's vector to sparse form and passes the vectors to Formula.plus
 * with a weight of 1.0 each. inputsForOutputs unions the stages' input sets at each position.
 */
package cn.com.melneria.adclick.pipeline;

import cn.com.melneria.adclick.mixexperts.Formula;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.spark.mllib.linalg.SparseVector;
import org.apache.spark.mllib.linalg.Vector;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * 累积pipeline：根据pipeline的result返回的结果，取累加的结果
 *
 */
public class CumulativePipeline implements RowPipelineStage, Serializable {

	private static final long serialVersionUID = 1046306309859685303L;
	
	private RowPipelineStage[] stages;

	private int resultLength = 0;

	public CumulativePipeline(RowPipelineStage[] stages) {
		super();
		this.stages = stages;
	}

	@Override
	public void fit(Dataset<Row> data) throws Exception {

		for (int i = 0; i < stages.length; i++)
			stages[i].fit(data);
		
		// 取出stages[0]的结果长度
		resultLength =  stages[0].resultLength();
		
		// 判断每个pipeline返回的结果是否一致，不正确则报错
		for (int i = 1; i < stages.length; i++)
			if (resultLength != stages[i].resultLength())
				throw new Exception("cumulative pipeline different length of stages result");

	}

	@Override
	public Vector transform(Row row) throws Exception {

		// 读取稀疏矩阵数据
		SparseVector[] vecs = new SparseVector[stages.length];
		double[] coefs = new double[stages.length];
		for (int i = 0; i < stages.length; i++) {
			vecs[i] = stages[i].transform(row).toSparse();
			coefs[i] = 1.0;
		}
		// plus方法做累加计算
		return Formula.plus(vecs, coefs);
	}

	public int resultLength() {
		return resultLength;
	}

	@Override
	public List<Set<String>> inputsForOutputs() {
		List<Set<String>> result = new ArrayList<>();
		for(int i = 0; i < resultLength; i ++)
			result.add(new HashSet<String>());
		// Position j of the result collects position j from every stage, matching how transform
		// sums them.
		for(int i = 0; i < stages.length; i ++){
			List<Set<String>> stageResult =  stages[i].inputsForOutputs();
			for(int j = 0; j < resultLength; j ++)
				result.get(j).addAll(stageResult.get(j));
		}
		return result;
	}
}
