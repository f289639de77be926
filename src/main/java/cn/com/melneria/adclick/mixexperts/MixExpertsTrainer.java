/*
 * Trains the mixture model on Spark and prepares its input. preprocessTrain fits a MergePipeline
 * of scaled numeric, one-hot and category-choice stages and saves it under preprocess_train_model.
 * preprocess reloads that pipeline, turns rows into labeled points and can rebalance labels by
 * sampling. train reads the optimiser settings, and trainModels runs line-searched iterations with
 * a bounded history of past steps, saving the final parameters under moe_train_model for evaluate
 * to load. preprocessTrain therefore has to run before preprocess, and trainModels before
 * evaluate.
 */
package cn.com.melneria.adclick.mixexperts;

import cn.com.melneria.adclick.Evaluation;
import cn.com.melneria.adclick.Trainer;
import cn.com.melneria.adclick.Utils;
import cn.com.melneria.adclick.pipeline.CategoryChoose;
import cn.com.melneria.adclick.pipeline.FlowPipeline;
import cn.com.melneria.adclick.pipeline.FlowPipelineStage;
import cn.com.melneria.adclick.pipeline.MergePipeline;
import cn.com.melneria.adclick.pipeline.RowNormalizer;
import cn.com.melneria.adclick.pipeline.RowPipelineStage;
import cn.com.melneria.adclick.pipeline.RowStandardScaler;
import cn.com.melneria.adclick.pipeline.StringOneHotEncoder;
import cn.com.melneria.adclick.pipeline.TransformToVector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import org.apache.hadoop.conf.Configuration;
import org.apache.log4j.Logger;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.PairFunction;
import org.apache.spark.mllib.linalg.Matrices;
import org.apache.spark.mllib.linalg.Matrix;
import org.apache.spark.mllib.linalg.SparseVector;
import org.apache.spark.mllib.linalg.Vector;
import org.apache.spark.mllib.linalg.Vectors;
import org.apache.spark.mllib.regression.LabeledPoint;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.codehaus.jackson.map.ObjectMapper;

import scala.Tuple2;

public class MixExpertsTrainer extends Trainer {

	private static final long serialVersionUID = -2626943573106173812L;
	private transient static final Logger LOG = Logger.getLogger(MixExpertsTrainer.class);
	
	public MixExpertsTrainer() {
		super();
	}
	
	public MixExpertsTrainer(String configPath) throws IOException {
		this(Utils.loadProperties(configPath));
	}

	public MixExpertsTrainer(Properties properties) {
		super(properties);
		LOG.debug("properties----" + properties.toString());
	}

	@Override
	public void train(JavaRDD<LabeledPoint> input) throws Exception {
		Properties properties = this.getProperties();
		// Defaults apply when a key is missing. A malformed value makes valueOf throw before any
		// training starts.
		int numAreas = Integer.valueOf(properties.getProperty("num_areas", "10"));
		int numIter = Integer.valueOf(properties.getProperty("num_iter", "50"));
		double alpha = Double.valueOf(properties.getProperty("alpha", "1.0"));
		double beta = Double.valueOf(properties.getProperty("beta", "1.0"));
		int numVec2save = Integer.valueOf(properties.getProperty("num_vec2save", "20"));
		double alpha4Linesearch = Double.valueOf(properties.getProperty("alpha4Linesearch", "2.0"));
		double gamma4Linesearch = Double.valueOf(properties.getProperty("gamma4Linesearch", "0.5"));
		double c4Linesearch = Double.valueOf(properties.getProperty("c4Linesearch", "1.0"));
		int iternum4Linesearch = Integer.valueOf(properties.getProperty("iternum4Linesearch", "5"));
		trainModels(input, numAreas, numIter, alpha, beta, numVec2save, alpha4Linesearch, gamma4Linesearch, c4Linesearch, iternum4Linesearch);
	}

	@Override
	public Evaluation evaluate(JavaRDD<LabeledPoint> input) throws Exception {
		Configuration hadoopConf = input.context().hadoopConfiguration();
		// This reads back what trainModels saved under moe_train_model, so training must have run
		// with the same properties first.
		MixExpertsModel model = (MixExpertsModel) Utils.loadModelFromHDFS(this.getProperties().getProperty("moe_train_model"), hadoopConf);
		SparseVector[] theta = model.getTheta();
		for (int i=0; i<theta.length; i++) {
			LOG.debug("final theta[" + i + "]--- " + theta[i].toString());
		}
		// With the threshold cleared, Evaluation receives raw scores instead of 0/1 labels.
		model.clearThreshold(); //for evaluation
		return new Evaluation(input, model);
	}

	public void trainModels(JavaRDD<LabeledPoint> input, int numAreas, int numIter, double alpha, double beta,
			int numVec2save, double alpha4Linesearch, double gamma4Linesearch, double c4Linesearch, int iternum4Linesearch) throws Exception {
		// The input is cached because first, count and every gradient and line search in each
		// iteration scan it. It is unpersisted after the loop.
		input.cache();
		// The feature length comes from the first sample. Features must therefore be
		// SparseVectors, since the cast fails on dense ones, and every sample is expected to have
		// this same size.
		SparseVector v = (SparseVector) input.first().features();
		int lengthx = v.size(); 
		long numSamples = input.count();
		// Both weights are divided by the total parameter count. With 10 areas and 100 features
		// the divisor is 10*2*100 = 2000, so an alpha of 1.0 becomes 0.0005.
		alpha = alpha / (numAreas*2*lengthx);
		beta = beta / (numAreas*2*lengthx);
		//init theta
		SparseVector[] initTheta = initTheta(numAreas*2, lengthx);
		// The first step has no history yet, so it uses the plain direction d0 with one line
		// search before the loop.
		SparseVector[] loss_derivative_init = Formula.loss_derivative(input, initTheta, numSamples);
		SparseVector[] d0 = Formula.direction(loss_derivative_init, initTheta, alpha, beta);
		SparseVector[] searchDir = d0;
		SparseVector[] theta_ls = Formula.backtrackingLineSearch(input, initTheta, searchDir, loss_derivative_init, alpha, beta, iternum4Linesearch, alpha4Linesearch, gamma4Linesearch, c4Linesearch, numSamples);
		SparseVector[] newTheta = Formula.piFun(theta_ls, initTheta, searchDir);
		
		// From here on, oldTheta and oldD hold iterate k-1, while newTheta and newD hold iterate
		// k. The loop shifts them at its start and end.
		SparseVector[] oldTheta = initTheta;
		SparseVector[] oldD = d0;
		SparseVector[] newD = d0;
		// s and y hold index-aligned arrays of steps and direction changes, capped at numVec2save
		// entries. products is kept in step with them by Formula.updateProducts.
		List<SparseVector[]> s = new ArrayList<SparseVector[]>();
		List<SparseVector[]> y = new ArrayList<SparseVector[]>();
		List<List<Double>> products = new ArrayList<List<Double>>();
		for (int i=0; i<newTheta.length; i++) {
			System.out.println("k=0 theta[" + i + "]----" + oldTheta[i].toString());
		}
		// Starting at k=1 gives numIter-1 further updates. With numIter=50, there are 50 line
		// searches in all, counting the one above.
		for (int k=1; k<numIter; k++) {
			LOG.debug("loop " + k + " begin!");
			//new = k    old = k-1
			//l-bfgs
			SparseVector[] loss_derivative = Formula.loss_derivative(input, newTheta, numSamples);
			LOG.debug("loss_derivative end!");
			oldD = newD;
			newD = Formula.direction(loss_derivative, newTheta, alpha, beta);
			LOG.debug("direction end!");
			// Computes s_k_1 = newTheta - oldTheta, row by row.
			SparseVector[] s_k_1 = new SparseVector[newTheta.length];
			for (int i=0; i<newTheta.length; i++) {
				s_k_1[i] = Formula.plus(newTheta[i], 1.0, oldTheta[i], -1.0);
			}
			s.add(s_k_1);
			// Computes y_k_1 = oldD - newD, row by row.
			SparseVector[] y_k_1 = new SparseVector[newD.length];
			for (int i=0; i<newD.length; i++) {
				y_k_1[i] = Formula.plus(newD[i], -1.0, oldD[i], 1.0);
			}
			y.add(y_k_1);
			LOG.debug("update s and y end!");
			// Once the history exceeds numVec2save, the oldest pair is dropped from both lists
			// together so they stay aligned. With 20, for example, the 21st add removes index 0.
			if (s.size() > numVec2save) {
				s.remove(0);
				y.remove(0);
			}
			Formula.updateProducts(products, numVec2save, k, s_k_1, y_k_1, newD, s, y);
			LOG.debug("update products end!");
			SparseVector[] p = newD;
			// The history-based direction is used only when s·y is positive; otherwise the step
			// falls back to newD.
			if (Formula.dot(s_k_1, y_k_1) > 0) {
				// The bases are all saved s arrays, then all y arrays, then newD; with h saved
				// pairs that makes 2h+1 entries.
				List<SparseVector[]> bases = new ArrayList<SparseVector[]>();
				bases.addAll(s);
				bases.addAll(y);
				bases.add(newD);
				p = Formula.piFun(Formula.vlbfgs(bases, products, k, numVec2save), newD);
			}
			LOG.debug("calculate p end!");
			theta_ls = Formula.backtrackingLineSearch(input, newTheta, p, loss_derivative, alpha, beta, iternum4Linesearch, alpha4Linesearch, gamma4Linesearch, c4Linesearch, numSamples);
			LOG.debug("backtrackingLineSearch end!");
			// Shifts iterate k down to k-1 before piFun builds the next iterate from the
			// line-search result, the current point and p.
			oldTheta = newTheta;
			newTheta = Formula.piFun(theta_ls, oldTheta, p);
		}
		input.unpersist();
		// The final iterate is written to HDFS under moe_train_model, where evaluate reads it.
		MixExpertsModel model = new MixExpertsModel(newTheta, numAreas);
		Configuration hadoopConf = input.context().hadoopConfiguration();
		Utils.saveModelToHDFS(model, hadoopConf, this.getProperties().getProperty("moe_train_model"));
	}

	@Override
	public void preprocessTrain(Dataset<Row> input) throws Exception {
		LOG.debug("preprocess train begin");
		// These six numeric columns are packed into one vector and standard-scaled as a single
		// flow stage.
		String[] continuousCols = new String[]{"ad_product_price", "content_price", "ad_shownum", "ad_clicknum", "adpos_shownum" ,"adpos_clicknum"};
		TransformToVector continuous = new TransformToVector(continuousCols);
		RowStandardScaler scaler = new RowStandardScaler("scale");
		FlowPipelineStage[] continuousStages = {scaler};
		FlowPipeline continuousFlow = new FlowPipeline(continuous, continuousStages, "click");
		// Builds the CategoryChoose query from labels_column, labels_table and traindate.
		// traindate is inserted without quotes, and the row limit labelnum defaults to 1000.
		String sql = "select "+this.getProperties().getProperty("labels_column")+" from "+this.getProperties().getProperty("labels_table")+" where ds = "+this.getProperties().getProperty("traindate")+" limit "+this.getProperties().getProperty("labelnum", "1000");
		CategoryChoose labelChoose = new CategoryChoose("categoryUV", sql);
		RowNormalizer labelNormalizer = new RowNormalizer("category_uv_norm");
		FlowPipelineStage[] labelStages = {labelNormalizer};
		FlowPipeline labelFlow = new FlowPipeline(labelChoose, labelStages, "click");
		// Both category flows share the same query and differ only in their column names,
		// categoryUV and topinterests.
		CategoryChoose interestChoose = new CategoryChoose("topinterests", sql);
		RowNormalizer interestNormalizer = new RowNormalizer("interests_norm");
		FlowPipelineStage[] interestStages = {interestNormalizer};
		FlowPipeline interestFlow = new FlowPipeline(interestChoose, interestStages, "click");
		StringOneHotEncoder hourEncoder = new StringOneHotEncoder("hour");
		StringOneHotEncoder provinceIdEncoder = new StringOneHotEncoder("province_id");
		StringOneHotEncoder contentCategoryIdEncoder = new StringOneHotEncoder("content_category_id");
		StringOneHotEncoder contentBrandIdEncoder = new StringOneHotEncoder("content_brand_id");
		StringOneHotEncoder adCategoryIdEncoder = new StringOneHotEncoder("ad_category_id");
		StringOneHotEncoder adBrandIdEncoder = new StringOneHotEncoder("ad_brand_id");
		RowPipelineStage[] stages = {continuousFlow, hourEncoder, provinceIdEncoder, contentCategoryIdEncoder, contentBrandIdEncoder, adCategoryIdEncoder, adBrandIdEncoder, labelFlow, interestFlow};
		MergePipeline pipeline = new MergePipeline(stages);
		// The pipeline is fitted on the whole input and then saved under preprocess_train_model,
		// where preprocess loads it.
		pipeline.fit(input);
		Configuration hadoopConf = input.sparkSession().sparkContext().hadoopConfiguration();
		Utils.saveModelToHDFS(pipeline, hadoopConf, this.getProperties().getProperty("preprocess_train_model"));
		LOG.debug("preprocess train end");
	}

	@Override
	public JavaRDD<LabeledPoint> preprocess(Dataset<Row> input) throws Exception {
		// The anonymous PairFunction below captures this pipeline, so it is serialized to
		// executors with the closure.
		MergePipeline pipeline = (MergePipeline) Utils.loadModelFromHDFS(this.getProperties().getProperty("preprocess_train_model"), input.sparkSession().sparkContext().hadoopConfiguration());
		JavaPairRDD<Double, Vector> data_pairrdd = input.javaRDD().mapToPair(
				new PairFunction<Row, Double, Vector>() {
					private static final long serialVersionUID = 7888067592621820511L;
					@Override
					public Tuple2<Double, Vector> call(Row row)
							throws Exception {
						Vector features = pipeline.transform(row);
						// click must be stored as a double column, since getDouble fails on other
						// types.
						double click = row.getDouble(row.fieldIndex("click"));
						return new Tuple2<Double, Vector>(click, features);
					}
				});
		if (this.getProperties().containsKey("sample_rate")) {
			//{"0":1.0,"1":2.5}
			String sampleRateStr = this.getProperties().getProperty("sample_rate");
			ObjectMapper mapper = new ObjectMapper();
			// Keys are label strings parsed with Double.valueOf. Values are cast to Double, so
			// they must be written as decimals such as 1.0 rather than 1.
			Map<?,?> config = mapper.readValue(sampleRateStr, Map.class);
			Map<Double, Long> distr = data_pairrdd.countByKey();
			// min starts at maxsample, which must be set whenever sample_rate is; otherwise
			// valueOf fails on null.
			double min = Double.valueOf(this.getProperties().getProperty("maxsample"));
			for (Double key : distr.keySet()) {
				long num = distr.get(key);
				double rate = 0.0;
				for (Object configKey : config.keySet()) {
					if (Math.abs(key-Double.valueOf((String)configKey)) < 0.001) {
						rate = (Double)config.get(configKey);
						break;
					}
				}
				// A label missing from the config keeps rate 0, so num/rate is infinite and never
				// lowers min.
				double unit = num/rate;
		    	if (unit < min) {
		    		min = unit;
		    	}
			}
			// Each label's fraction is rate*min/num, so the expected kept counts follow the ratio
			// of the rates. For example, with 9000 rows labelled 0, 500 labelled 1, rates 1.0 and
			// 2.5 and maxsample 10000: units are 9000 and 200, min is 200, and the fractions are
			// about 0.022 and 1.0, keeping roughly 200 and 500 rows.
			Map<Double, Double> fractions = new HashMap<Double, Double>();
			for (Map.Entry<Double, Long> entry : distr.entrySet()) {
				double label = entry.getKey();
				long num = entry.getValue();
				double rate = 0.0;
				for (Object configKey : config.keySet()) {
					if (Math.abs(label-Double.valueOf((String)configKey)) < 0.001) {
						rate = (Double)config.get(configKey) * min / num;
						break;
					}
				}
				fractions.put(label, rate);
			}
			// Sampling is without replacement, so each fraction must be at most 1. That holds here
			// because min ≤ num/rate for every configured label, which gives rate*min/num ≤ 1.
			data_pairrdd = data_pairrdd.sampleByKey(false, fractions);
			LOG.info("sample size---" + data_pairrdd.countByKey().toString());
		}
		JavaRDD<LabeledPoint> data_preprocessed = data_pairrdd.map(
				new Function<Tuple2<Double, Vector>, LabeledPoint>() {
					private static final long serialVersionUID = 1L;
					@Override
					public LabeledPoint call(Tuple2<Double, Vector> pair)
							throws Exception {
						return new LabeledPoint(pair._1(),pair._2());
					}
				});
		return data_preprocessed;
	}
	
	/**
	 * Flattens every non-label column into one vector without a fitted pipeline. Double and
	 * Integer columns become single values, ml Vectors are expanded element by element, and other
	 * types are skipped. For example, an Integer 3 and a vector [0.5, 0] give [3.0, 0.5, 0.0, 1.0]
	 * once the bias is appended.
	 */
	public JavaPairRDD<Double, Vector> features2Vector(Dataset<Row> dataset) {
		return dataset.javaRDD().mapToPair(
				new PairFunction<Row, Double, Vector>() {
					private static final long serialVersionUID = 1L;
					@Override
					public Tuple2<Double, Vector> call(Row row) throws Exception {
						int size = row.size();
						int labelIndex = row.fieldIndex("click");
						double click = 0;
						List<Double> values = new ArrayList<Double>();
						for (int i=0; i<size; i++) {
							Object feature = row.apply(i);
							if (i == labelIndex) {
								// The label column must hold a Double; any other type fails this
								// cast.
								click = (Double) feature;
							} else {
								if (feature instanceof Double) {
									values.add((Double) feature);
								} else if (feature instanceof Integer) {
									values.add(((Integer) feature).doubleValue());
								} else if (feature instanceof org.apache.spark.ml.linalg.Vector) {
									org.apache.spark.mllib.linalg.Vector vec = Vectors.fromML((org.apache.spark.ml.linalg.Vector)feature);
									for (int j=0; j<vec.size(); j++) {
										values.add(vec.apply(j));
									}
								}
							}
						} 
						//add x_n = 1 for w_0
						values.add(1.0);
						int numFeatures = values.size();
						double[] valuesArr = new double[numFeatures];
						for (int i=0; i<numFeatures; i++) {
							valuesArr[i] = values.get(i);
						}
						// Built dense, then converted to sparse, which matches the SparseVector
						// cast that trainModels applies to features.
						Vector features = Vectors.dense(valuesArr).toSparse();
						return new Tuple2<Double, Vector>(click, features);
					}
				}
			);
	}
	
    public Dataset<Row> selectFeatures(Dataset<Row> input) {
    	// Keeps click plus the listed transformed columns, in this order.
    	return input.select("click", new String[]{"scaled", "itemrs", "consumption_level", "interests_normalized", "category_uv_normalized", "hour_encoded", "province_id_encoded", "content_category_id_encoded", "content_brand_id_encoded", "ad_category_id_encoded", "ad_brand_id_encoded"});
    }
	
	/**
	 * Builds rownum parameter rows of length colnum from a random matrix with density 1.0 and
	 * fixed seed 42, so every run starts from the same point. Each row is then passed through
	 * Formula.multiply with 2.0 and -1.0.
	 */
	private SparseVector[] initTheta(int rownum, int colnum) {
		SparseVector[] theta = new SparseVector[rownum];
		Matrix randMatrix = Matrices.sprand(rownum, colnum, 1.0, new Random(42));
		scala.collection.Iterator<Vector> iter = randMatrix.rowIter();
		int index = 0;
		while (iter.hasNext()) {
			Vector vec = iter.next();
			theta[index] = Formula.multiply(vec.toSparse(), 2.0, -1.0);
			index++;
		}
		return theta;
	}	

	/**
	 * Calls trainModels directly with fixed settings: one area, 10 iterations, zero alpha and
	 * beta, and a history of 5.
	 */
	public static void main(String[] args) throws Exception {
		MixExpertsTrainer mixExpertsTrainer = new MixExpertsTrainer("/data/dev_test/devuser/adclick/config.properties");
		mixExpertsTrainer.trainModels(null, 1, 10, 0, 0, 5, 1.0, 0.5, 0.5, 5);
	}

}
