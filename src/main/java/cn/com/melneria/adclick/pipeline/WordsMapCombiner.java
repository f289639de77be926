/*
 * Turns a map of words to weights, held in one row column, into a single fixed-length vector by
 * averaging the words' Word2Vec embeddings. The model is either trained in fit from a SQL query
 * run on the input's Spark session, or given ready to the second constructor, in which case fit
 * does nothing. transform(Row) and the Scala map overload both convert their input to a Java map
 * and defer to transform(Map), so a model must exist before any transform call. weightFlag chooses
 * between a plain mean and a weight-proportional mean.
 */
package cn.com.melneria.adclick.pipeline;

import cn.com.melneria.adclick.mixexperts.Formula;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.mllib.feature.Word2Vec;
import org.apache.spark.mllib.feature.Word2VecModel;
import org.apache.spark.mllib.linalg.SparseVector;
import org.apache.spark.mllib.linalg.Vector;
import org.apache.spark.mllib.linalg.Vectors;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

import scala.collection.JavaConverters;

public class WordsMapCombiner implements MapPipelineStage, Serializable {
	
	private static final long serialVersionUID = 4388909890846472287L;

	private Word2VecModel model;
	private String inputCol;
	private String sql;
	/**
	 * True when built with a SQL query; only then does fit train and replace the model.
	 */
	private boolean fitFlag = true;
	
	//开关，是否按权重加权（不带权就是均值）
	private boolean weightFlag = false;

	/**
	 * Word2Vec settings, used only when fit trains; vectorSize also sizes the zero vectors and the
	 * value of resultLength.
	 */
	private double learningRate = 0.8;
	private int maxSentenceLength = 1000;
	private int minCount = 1;
	private int numIterations = 1;
	private int numPartitions = 1;
	private long seed = 42L;
	private int vectorSize = 100;
	private int window = 10;
	
	/**
	 * The query's first column must hold an array of strings, one sentence per row.
	 */
	public WordsMapCombiner(String inputCol, String sql) {
		this.inputCol = inputCol;
		this.sql = sql;
		this.fitFlag = true;
	}
	
	/**
	 * The supplied model is used as is and fit leaves it untouched.
	 */
	public WordsMapCombiner(String inputCol, Word2VecModel model) {
		this.inputCol = inputCol;
		this.model = model;
		this.fitFlag = false;
	}

	@Override
	public void fit(Dataset<Row> input) {
		if (fitFlag) {
			// The query runs on the session behind input, so the rows of input itself are not
			// read.
			Dataset<Row> traindataset = input.sparkSession().sql(sql);
			JavaRDD<List<String>> datardd = traindataset.javaRDD().map(new Function<Row, List<String>>() {
				private static final long serialVersionUID = -2421132145152416696L;

				@Override
				public List<String> call(Row row) throws Exception {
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
			// A later fit replaces the model trained earlier.
			model = word2vec.fit(datardd);
		}
	}

	@Override
	public int resultLength() {
		return vectorSize;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Vector transform(Row row) throws Exception {
		// Anything other than a Scala map in this column is rejected below.
		Object input = row.get(row.fieldIndex(this.inputCol));
		Map<String, Double> map = null;
		if (input instanceof scala.collection.Map<?,?>) {
			map = JavaConverters.mapAsJavaMapConverter((scala.collection.Map<String,Double>)input).asJava();
		}else {
			throw new Exception("WordsMapCombiner input error--- "+input.getClass());
		}
		return transform(map);
	}

	@Override
	public Vector transform(Map<String, Double> input) throws Exception {
		// A null or empty map yields an all-zero vector of vectorSize rather than dividing by a
		// zero total.
		if (input == null || input.size()==0) {
			return Vectors.zeros(this.vectorSize);
		}else {
			SparseVector[] vecs = new SparseVector[input.size()];
			double[] coefs = new double[input.size()];
			int num = 0;
			double total = 0;
			// vecs[num] and coefs[num] are filled together, so each coefficient stays paired with
			// its word's vector in map iteration order.
			for (Entry<String, Double> entry : input.entrySet()) {
				try {
					vecs[num] = model.transform(entry.getKey()).toSparse();
				} catch (IllegalStateException e) {
					// 词表中没有的单词用零向量
					vecs[num] = Vectors.zeros(vectorSize).toSparse();
				}
				if (weightFlag == true) {
					coefs[num] = entry.getValue();
				}else {
					coefs[num] = 1;
				}
				// Unweighted, four words give total 4 and each coefficient becomes 0.25; weighted
				// {a:2, b:6} gives total 8 and coefficients 0.25 and 0.75.
				total = total + coefs[num];
				num++;
			}
			//归一化
			for (int i = 0; i < coefs.length; i++) {
				coefs[i] = coefs[i]/total;
			}
			// Formula.plus receives the vectors and their normalized coefficients by matching
			// position.
			return Formula.plus(vecs,coefs);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public Vector transform(scala.collection.immutable.Map<String, Double> input) throws Exception {
		Map<String, Double> map = JavaConverters.mapAsJavaMapConverter(input).asJava();
		return transform(map);
	}

	@Override
	public String getInputCol() {
		return inputCol;
	}

	@Override
	public void setInputCol(String col) {
		this.inputCol = col;
	}

	@Override
	public List<Set<String>> inputsForOutputs() {
		// Every output position gets the same Set instance, naming inputCol as the sole source of
		// each of the vectorSize dimensions.
		List<Set<String>> result = new ArrayList<>();
		Set<String> set = new HashSet<>();
		set.add(inputCol);
		for (int i = 0; i < vectorSize; i++) {
			result.add(set);
		}
		return result;
	}

	public boolean isWeightFlag() {
		return weightFlag;
	}

	public void setWeightFlag(boolean weightFlag) {
		this.weightFlag = weightFlag;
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

	public void setVectorSize(int vectorSize) {
		this.vectorSize = vectorSize;
	}

	public int getWindow() {
		return window;
	}

	public void setWindow(int window) {
		this.window = window;
	}
	
	
}
