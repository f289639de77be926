package cn.com.melneria.adclick.pipeline;

import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.mllib.linalg.Vector;

/**
 * 合并pipeline接口，特征合并
 *
 */
public interface CombinePipelineStage extends RowPipelineStage {
	
	/**
	 * 训练
	 * @param pairRdd
	 * @throws Exception
	 */
	public void fit(JavaPairRDD<Double, Vector[]> pairRdd) throws Exception;

	/**
	 * 用向量进行转换
	 * @param vecs
	 * @return
	 * @throws Exception
	 */
	public Vector transform(Vector[] vecs) throws Exception;
	
	/**
	 * Order must match the order of the vectors passed to transform(Vector[]).
	 */
	public String[] getInputCols();
}
