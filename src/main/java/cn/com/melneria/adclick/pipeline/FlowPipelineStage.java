package cn.com.melneria.adclick.pipeline;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.mllib.linalg.Vector;
import org.apache.spark.mllib.regression.LabeledPoint;

/**
 * 数据处理pipeline
 *
 */
public interface FlowPipelineStage extends RowPipelineStage {
	
	/**
	 * 训练数据（训练集，已经转换到当前特征的训练集）
	 * @param rdd
	 * @throws Exception 
	 */
	public void fit(JavaRDD<LabeledPoint> rdd) throws Exception;
	
	/**
	 * 用向量对数据进行转换
	 * @param vec
	 * @return
	 * @throws Exception
	 */
	public Vector transform(Vector vec) throws Exception;
	
	/**
	 * 输入
	 * @return
	 */
	public String getInputCol();
}
