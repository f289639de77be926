package cn.com.melneria.adclick.pipeline;

import java.util.Map;

import org.apache.spark.mllib.linalg.Vector;

/**
 * map类型特征的pipeline接口，将词-权重的map转换为向量
 *
 */
public interface MapPipelineStage extends RowPipelineStage {

	/**
	 * 用map进行转换
	 * @param input
	 * @return
	 * @throws Exception
	 */
	public Vector transform(Map<String, Double> input) throws Exception;

	/**
	 * 用scala的map进行转换
	 * @param input
	 * @return
	 * @throws Exception
	 */
	public Vector transform(scala.collection.immutable.Map<String, Double> input) throws Exception;

	/**
	 * 输入
	 * @return
	 */
	public String getInputCol();

	/**
	 * 设置输入
	 * @param col
	 */
	public void setInputCol(String col);
}
