package cn.com.melneria.adclick.pipeline;

import java.util.List;
import java.util.Set;

import org.apache.spark.mllib.linalg.Vector;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * RowPipeline中类的接口
 */
public interface RowPipelineStage {
	/**
	 * Fit the pipeline stage with some data.
	 * 
	 * @param dataset
	 *            The data to fit.
	 * @throws Exception
	 */
	public void fit(Dataset<Row> dataset) throws Exception;

	/**
	 * Transform the row into a vector.
	 * 
	 * @param row
	 *            The row to transform.
	 * @return The resulting vector.
	 * @throws Exception
	 */
	public Vector transform(Row row) throws Exception;

	/**
	 * The length of the features the pipeline stage generates.
	 * 
	 * @return the length
	 */
	public int resultLength();

	/**
	 * Produces the list of input columns for each element of result vector for
	 * this pipeline stage.
	 * 
	 * @return the list of input columns
	 */
	public List<Set<String>> inputsForOutputs();
}
