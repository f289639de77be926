/*
 * Turns the word in one string column into a word2vec embedding. When built with a SQL string, fit
 * runs that query on the dataset's SparkSession, reads the first column of each result row as a
 * word list, and trains a model with the configured settings. When built with a ready model, fit
 * does nothing and the vector size is taken from that model. transform looks up the column's word
 * in the model and returns a zero vector for any word the model lacks.
 */
package cn.com.melneria.adclick.pipeline;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.mllib.feature.Word2Vec;
import org.apache.spark.mllib.feature.Word2VecModel;
import org.apache.spark.mllib.linalg.Vector;
import org.apache.spark.mllib.linalg.Vectors;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * 用于特征变换的word2vec。用traindataSQL查询得到的词序列训练模型（或直接使用给定的模型），
 * 在实际预测时，使用此模型将输入列的词转换为向量
 */
public class RowWord2Vec implements RowPipelineStage, Serializable {
	private static final long serialVersionUID = 558359004643344657L;

	private String inputCol;
	private String traindataSQL;

	/**
	 * Training settings passed to Spark's Word2Vec. They only matter if set before fit on an
	 * instance built from SQL.
	 */
	private double learningRate = 0.8;
	private int maxSentenceLength = 1000;
	private int minCount = 1;
	private int numIterations = 1;
	private int numPartitions = 1;
	private long seed = 42L;
	private int vectorSize = 100;
	private int window = 10;

	private Word2VecModel model;
	/**
	 * False when a model was supplied, which makes fit skip training.
	 */
	private boolean fitFlag = true;
	

	public RowWord2Vec(String inputCol, String traindataSQL) {
		this.inputCol = inputCol;
		this.traindataSQL = traindataSQL;
	}
	public RowWord2Vec(String inputCol, Word2VecModel model) {
		this.inputCol = inputCol;
		this.model = model;
		// Reads the length of one word's vector from the model's vector map; all entries share
		// that length.
		this.vectorSize = model.getVectors().head()._2().length;
		this.fitFlag = false;
	}

	public void fit(Dataset<Row> dataset) throws Exception {
		if(fitFlag){
			// Only the session of the passed dataset is used, since the training rows come from
			// traindataSQL.
			Dataset<Row> traindataset = dataset.sparkSession().sql(traindataSQL);
			JavaRDD<List<String>> datardd = traindataset.javaRDD().map(new Function<Row, List<String>>() {
				
				private static final long serialVersionUID = -2421132145152416696L;
	
				@Override
				public List<String> call(Row row) throws Exception {
					// The first column must be an array of strings, and each row becomes one
					// sentence.
					return row.getList(0);
				}
			});
			
			Word2Vec word2vec = new Word2Vec();
			word2vec.setLearningRate(learningRate);
			word2vec.setMaxSentenceLength(maxSentenceLength);
			word2vec.setMinCount(minCount);
			word2vec.setNumIterations(numIterations);
			word2vec.setNumPartitions(numPartitions);
			word2vec.setSeed(seed);
			word2vec.setVectorSize(vectorSize);
			word2vec.setWindowSize(window);
			
			model = word2vec.fit(datardd);
		}
	}

	/* (non-Javadoc)
	 * @see cn.com.melneria.adclick.pipeline.RowPipelineStage#transform(org.apache.spark.sql.Row)
	 */
	@Override
	public Vector transform(Row row) throws Exception {
		// model is null only for the SQL constructor before fit has run.
		if(model == null){
			throw new Exception("RowWord2Vec word2vec model has not been trained");
		}else{
			Vector result;
			try{
				// Spark's Word2VecModel.transform throws IllegalStateException for a word outside
				// the vocabulary, and that case maps to an all-zero vector of vectorSize.
				result = model.transform(row.getString(row.fieldIndex(inputCol)));
			}catch(java.lang.IllegalStateException e){
				// word not in the vocabulary
				result = Vectors.zeros(vectorSize);
			}
			return result;
		}
	}

	@Override
	public int resultLength() {
		// A model given from outside sets vectorSize to its own vector length.
		return vectorSize;
	}
	
	
	public String getInputCol() {
		return inputCol;
	}

	public void setInputCol(String inputCol) {
		this.inputCol = inputCol;
	}

	public String getTraindataSQL() {
		return traindataSQL;
	}

	public void setTraindataSQL(String traindataSQL) {
		this.traindataSQL = traindataSQL;
	}

	public double getLearningRate() {
		return learningRate;
	}

	public void setLearningRate(double learningRate) {
		this.learningRate = learningRate;
	}

	public int getMaxSentenceLength() {
		return maxSentenceLength;
	}

	public void setMaxSentenceLength(int maxSentenceLength) {
		this.maxSentenceLength = maxSentenceLength;
	}

	public int getMinCount() {
		return minCount;
	}

	public void setMinCount(int minCount) {
		this.minCount = minCount;
	}

	public int getNumIterations() {
		return numIterations;
	}

	public void setNumIterations(int numIterations) {
		this.numIterations = numIterations;
	}

	public int getNumPartitions() {
		return numPartitions;
	}

	public void setNumPartitions(int numPartitions) {
		this.numPartitions = numPartitions;
	}

	public long getSeed() {
		return seed;
	}

	public void setSeed(long seed) {
		this.seed = seed;
	}

	public int getVectorSize() {
		return vectorSize;
	}

	/**
	 * vectorSize also sizes the zero vectors and resultLength, so it should match the model's
	 * vector length.
	 */
	public void setVectorSize(int vectorSize) {
		this.vectorSize = vectorSize;
	}

	public int getWindow() {
		return window;
	}

	public void setWindow(int window) {
		this.window = window;
	}

	public Word2VecModel getModel() {
		return model;
	}

	@Override
	public List<Set<String>> inputsForOutputs() {
		List<Set<String>> result = new ArrayList<>();
		// One entry per embedding dimension, each naming only the source column, since every
		// dimension comes from the same word.
		for (int i = 0; i < vectorSize; i++) {
			Set<String> set = new HashSet<>();
			set.add(inputCol);
			result.add(set);
		}
		return result;
	}

}
