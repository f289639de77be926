/*
 * Builds a two-stage click model: gradient-boosted trees first, then logistic regression trained
 * on features produced by Formula.gbdtApply from the saved tree model. preprocessTrain fits a
 * feature pipeline on raw rows and saves it to the path in preprocess_train_model. preprocess then
 * loads that pipeline and turns each row into a LabeledPoint, with optional sampling per label.
 * train either fits both models from scratch or reuses the saved tree model and fits only the
 * regression. evaluate reloads both saved models. Every stage finds its inputs and outputs through
 * HDFS paths in the shared Properties, so each stage's model must be saved before a later stage
 * loads it.
 */
package cn.com.melneria.adclick.gbdtlr_new;

import cn.com.melneria.adclick.Evaluation;
import cn.com.melneria.adclick.Trainer;
import cn.com.melneria.adclick.Utils;
import cn.com.melneria.adclick.pipeline.FlowPipeline;
import cn.com.melneria.adclick.pipeline.FlowPipelineStage;
import cn.com.melneria.adclick.pipeline.MergePipeline;
import cn.com.melneria.adclick.pipeline.RowPipelineStage;
import cn.com.melneria.adclick.pipeline.RowStandardScaler;
import cn.com.melneria.adclick.pipeline.RowWord2Vec;
import cn.com.melneria.adclick.pipeline.StringOneHotEncoder;
import cn.com.melneria.adclick.pipeline.TransformToVector;
import cn.com.melneria.adclick.pipeline.WordsMapCombiner;
import cn.com.melneria.adclick.udf.InterestToListUDF;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.PairFunction;
import org.apache.spark.mllib.classification.LogisticRegressionModel;
import org.apache.spark.mllib.classification.LogisticRegressionWithSGD;
import org.apache.spark.mllib.feature.Word2VecModel;
import org.apache.spark.mllib.linalg.Vector;
import org.apache.spark.mllib.regression.LabeledPoint;
import org.apache.spark.mllib.tree.GradientBoostedTrees;
import org.apache.spark.mllib.tree.configuration.BoostingStrategy;
import org.apache.spark.mllib.tree.model.GradientBoostedTreesModel;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.DataTypes;
import org.codehaus.jackson.map.ObjectMapper;

import scala.Tuple2;

public class GBDTLRTrainer extends Trainer {

	private static final long serialVersionUID = 4927649896500706565L;
	
	private static final transient Logger LOG = Logger.getLogger(GBDTLRTrainer.class);
	
	public GBDTLRTrainer(){
		super();
	}
	
	public GBDTLRTrainer(String configpath) throws IOException{
		this(Utils.loadProperties(configpath));
	}
	
	/**
	 * Properties supply every model path and hyperparameter that the methods below read.
	 */
	public GBDTLRTrainer(Properties properties){
		super(properties);
		LOG.debug("properties----" + properties.toString());
	}

	@Override
	public void train(JavaRDD<LabeledPoint> input) throws Exception {
		// The flag defaults to "yes", so a full GBDT+LR fit runs unless train_gbdt is set to
		// anything else. Otherwise lr_last (default "true") decides whether the regression
		// warm-starts from the saved LR weights. The returned prediction pairs are discarded here.
		if(getProperties().getProperty("train_gbdt","yes").equalsIgnoreCase("yes")){
			trainModels(input);
		}else{
			trainLR(input,Boolean.valueOf(getProperties().getProperty("lr_last","true")));
		}
	}

	@Override
	public Evaluation evaluate(JavaRDD<LabeledPoint> input) throws Exception {
		Configuration hadoopConf = input.context().hadoopConfiguration();
		final GradientBoostedTreesModel gbdtModel = (GradientBoostedTreesModel)Utils.loadModelFromHDFS(getProperties().getProperty("gbdt_train_model"), hadoopConf);
		LogisticRegressionModel lrModel = (LogisticRegressionModel)Utils.loadModelFromHDFS(getProperties().getProperty("lr_train_model"), hadoopConf);
		
		// Without a threshold, lrModel.predict returns the raw probability rather than a 0/1
		// class, which suits scoring.
		lrModel.clearThreshold();
		// predict
		JavaRDD<LabeledPoint> data_gbdt = input.map(new Function<LabeledPoint, LabeledPoint>() {
			private static final long serialVersionUID = 6682855532861266111L;
			public LabeledPoint call(LabeledPoint point) throws Exception {

				return new LabeledPoint(point.label(), Formula.gbdtApply(point.features(), gbdtModel));
			}
		});

		LOG.debug("evaluation return");
		return new Evaluation(data_gbdt, lrModel);
	}
	
	/**
	 * 训练模型并对特征进行转换并输出结果
	 * @param input
	 * @return
	 * @throws Exception 
	 */
	public JavaRDD<Tuple2<Object, Object>> trainModels(JavaRDD<LabeledPoint> input) throws Exception{
		// first() runs a Spark job just to log the raw feature width.
		LOG.debug("gbdtlr train feature size---" + input.first().features().size());
		
		// The GBDT model is always trained fresh here, and the regression never warm-starts
		// (false) because the tree features change with the new trees.
		JavaRDD<LabeledPoint> data_gbdt = gbdtTrain(input);
		return lrTrain(data_gbdt, false);
	}
	
	/**
	 * 从模型文件读取gbdt并转换数据
	 * @param input
	 * @param loadOrNot 是否在旧模型上继续训练
	 * @return
	 * @throws Exception 
	 */
	public JavaRDD<Tuple2<Object, Object>> trainLR(JavaRDD<LabeledPoint> input,boolean loadOrNot) throws Exception{
		// The gbdt_train_model path must already hold a tree model; this path never trains one.
		GradientBoostedTreesModel gbdtModel = (GradientBoostedTreesModel)Utils.loadModelFromHDFS(getProperties().getProperty("gbdt_train_model"), input.context().hadoopConfiguration());
		JavaRDD<LabeledPoint> data_gbdt = input.map(new Function<LabeledPoint, LabeledPoint>() {
			private static final long serialVersionUID = 1L;
			public LabeledPoint call(LabeledPoint original) throws Exception {
				return new LabeledPoint(original.label(), Formula.gbdtApply(original.features(), gbdtModel));
			}
		});
		return lrTrain(data_gbdt,loadOrNot);
	}
	
	/**
	 * lr 训练及结果评估
	 * @param data_input
	 * @param loadOrNot
	 * @return
	 * @throws Exception 
	 */
	private JavaRDD<Tuple2<Object, Object>> lrTrain(JavaRDD<LabeledPoint> data_input,boolean loadOrNot) throws Exception{
		LOG.debug("lr train");
		Configuration hadoopConf = data_input.context().hadoopConfiguration();
		// The same path is read for warm start and then overwritten with the new model.
		Path modelPath = new Path(getProperties().getProperty("lr_train_model"));
		FileSystem fs = null;
		ObjectInputStream ois = null;
		LogisticRegressionModel oldModel = null;
		try{
			fs = FileSystem.get(hadoopConf);			
			// A warm start happens only when it is requested and a file already exists; otherwise
			// oldModel stays null and training starts from zero weights.
			if(loadOrNot && fs.exists(modelPath)){
				LOG.debug("load last lr model.");
				// The file is read by plain Java deserialization, so it must hold a serialized
				// LogisticRegressionModel.
				ois = new ObjectInputStream(fs.open(modelPath));
				oldModel = (LogisticRegressionModel) ois.readObject();
			}
		}catch(IOException e){
			e.printStackTrace();
			throw e;
		}finally{
			try{
				if(ois != null)
					ois.close();
			}catch(Exception e){
				throw e;
			}
		}
		
		// Caching covers the repeated passes that SGD makes over the data.
		data_input.cache();
		
		// Arguments are step size 1.0, the configured lr_numIterations, regularization 0.0 and
		// mini-batch fraction 1.0 (full batch). The property has no default, so a missing key
		// fails in Integer.valueOf.
		LogisticRegressionWithSGD lrWithSGD = new LogisticRegressionWithSGD(1.0,
				Integer.valueOf(getProperties().getProperty("lr_numIterations")), 0.0, 1.0);
		// Passing oldModel.weights() as the initial weights continues training from the previous
		// model. Its weight vector length must match the current tree-feature width.
		final LogisticRegressionModel lrmodel = (oldModel == null)?
				lrWithSGD.run(data_input.rdd())
				:
				lrWithSGD.run(data_input.rdd(), oldModel.weights());
		
		Utils.saveModelToHDFS(lrmodel, hadoopConf, getProperties().getProperty("lr_train_model"));
		LOG.debug("lr output finished.");
		
		JavaRDD<Tuple2<Object, Object>> result = data_input.map(new Function<LabeledPoint, Tuple2<Object, Object>>() {
			private static final long serialVersionUID = 1L;

			@Override
			public Tuple2<Object, Object> call(LabeledPoint point) throws Exception {
				// The threshold is not cleared on this model, so predict yields a class of 0.0 or
				// 1.0 (default cut at 0.5), not a probability. Each pair is (prediction, label).
				double predict = lrmodel.predict(point.features());
				return new Tuple2<Object, Object>(predict,point.label());
			}
		});
		
		data_input.unpersist();
		return result;
	}
	
	/**
	 * gbdt 训练及数据转换
	 * @param data_input
	 * @throws Exception 
	 */
	private JavaRDD<LabeledPoint> gbdtTrain(JavaRDD<LabeledPoint> data_input) throws Exception{
		LOG.debug("gbdt train");
		
		Properties properties = getProperties();
		
		data_input.cache();
		
		// "Classification" gives log-loss boosting with two classes. The three properties below
		// have no defaults, so each must be present.
		BoostingStrategy boostingStrategy = BoostingStrategy.defaultParams("Classification");
		boostingStrategy.setLearningRate(Double.valueOf(properties.getProperty("gbdt_learningrate")));
		boostingStrategy.setNumIterations(Integer.valueOf(properties.getProperty("gbdt_numitera")));
		boostingStrategy.getTreeStrategy().setMaxDepth(Integer.valueOf(properties.getProperty("gbdt_maxTreeDepth")));
		// An empty map treats every feature as continuous, including the one-hot and embedding
		// slots.
		Map<Integer, Integer> categoricalFeaturesInfo = new HashMap<Integer, Integer>();
		boostingStrategy.getTreeStrategy().setCategoricalFeaturesInfo(categoricalFeaturesInfo);

		// Train a GradientBoosting model for classification.
		final GradientBoostedTreesModel gbdtmodel =
		    GradientBoostedTrees.train(data_input, boostingStrategy);
		
		Configuration hadoopConf = data_input.context().hadoopConfiguration();
		Utils.saveModelToHDFS(gbdtmodel, hadoopConf, properties.getProperty("gbdt_train_model"));
		LOG.debug("gbdt output finished.");
		
		// Each training point is re-expressed through the new trees, keeping its label, to become
		// the regression input.
		JavaRDD<LabeledPoint> result = data_input.map(new Function<LabeledPoint, LabeledPoint>() {
			private static final long serialVersionUID = 1L;

			public LabeledPoint call(LabeledPoint original) throws Exception {
				return new LabeledPoint(original.label(), Formula.gbdtApply(original.features(), gbdtmodel));
			}
		});
		data_input.unpersist();
		return result;
	}

	@Override
	public void preprocessTrain(Dataset<Row> input) throws Exception {
		// These three numeric columns are packed into one vector and standardized as a group.
		String[] continuousCols = new String[]{
				"ad_product_price",
				"content_price",
				"itemrs"
				};
		TransformToVector continuous = new TransformToVector(continuousCols);
		
		RowStandardScaler scaler = new RowStandardScaler("continuous");
		FlowPipelineStage[] flowStages = new FlowPipelineStage[]{
				scaler
		};
		// label_col is passed to the flow pipeline alongside the continuous vector and scaler.
		FlowPipeline continuousFlow = new FlowPipeline(continuous, flowStages,getProperties().getProperty("label_col"));
		
		StringOneHotEncoder hourEncoder = new StringOneHotEncoder("hour");
		StringOneHotEncoder provinceIdEncoder = new StringOneHotEncoder("province_id");
		StringOneHotEncoder consumptionEncoder = new StringOneHotEncoder("consumption_level");
		
		// The UDF must be registered before the word2vec SQL below runs, since each query calls
		// interestToList.
		input.sparkSession().udf().register("interestToList",new InterestToListUDF(),DataTypes.createArrayType(DataTypes.StringType));
		
		// traindate is appended as-is, so it must be a literal valid in a SQL "ds =" comparison.
		String sgSQL = new StringBuilder().append("select interestToList(topintersts) from default.user_interest_acum where ds = ")
				.append(getProperties().getProperty("traindate")).toString();
		RowWord2Vec sg2vec = new RowWord2Vec("sg",sgSQL);
		sg2vec.setVectorSize(50);
		// Each embedding model is trained on its own table before getModel is read. The vector
		// sizes 50, 10 and 5 must match the setVectorSize calls on the stages that reuse each
		// model.
		sg2vec.fit(input);
		Word2VecModel sg2vecModel = sg2vec.getModel();
		
		String brandSQL = new StringBuilder().append("select interestToList(brands) from default.user_rolled_acum where ds = ")
				.append(getProperties().getProperty("traindate")).toString();
		RowWord2Vec brand2vec = new RowWord2Vec("brand",brandSQL);
		brand2vec.setVectorSize(10);
		brand2vec.fit(input);
		Word2VecModel brand2vecModel = brand2vec.getModel();
		
		String kindSQL = new StringBuilder().append("select interestToList(kinds) from default.user_rolled_acum where ds = ")
				.append(getProperties().getProperty("traindate")).toString();
		RowWord2Vec kind2vec = new RowWord2Vec("kind",kindSQL);
		kind2vec.setVectorSize(5);
		kind2vec.fit(input);
		Word2VecModel kind2vecModel = kind2vec.getModel();
		
		// The interests, content labels and ad labels all share the sg model, and brand and
		// category columns share theirs. This puts ad and content values of the same kind into one
		// embedding space.
		WordsMapCombiner interestsCombiner = new WordsMapCombiner("topinterests", sg2vecModel);
		interestsCombiner.setVectorSize(50);
		
		RowWord2Vec contentlabel2Vec = new RowWord2Vec("content_label",sg2vecModel);
		contentlabel2Vec.setVectorSize(50);
		RowWord2Vec adlabel2Vec = new RowWord2Vec("ad_label",sg2vecModel);
		adlabel2Vec.setVectorSize(50);
		
		RowWord2Vec contentbrand2Vec = new RowWord2Vec("content_brand_id",brand2vecModel);
		contentbrand2Vec.setVectorSize(10);
		RowWord2Vec adbrand2Vec = new RowWord2Vec("ad_brand_id",brand2vecModel);
		adbrand2Vec.setVectorSize(10);
		
		RowWord2Vec contentcategory2Vec = new RowWord2Vec("content_category_id",kind2vecModel);
		contentcategory2Vec.setVectorSize(5);
		RowWord2Vec adcategory2Vec = new RowWord2Vec("ad_category_id",kind2vecModel);
		adcategory2Vec.setVectorSize(5);
		// The order of this array sets the order of the sub-vectors in the merged feature vector
		// and in inputsForOutputs. Reordering changes the feature layout that the saved GBDT/LR
		// models expect.
		RowPipelineStage[] stages = new RowPipelineStage[]{
				continuousFlow,
				hourEncoder,
				provinceIdEncoder,
				consumptionEncoder,
				contentlabel2Vec,
				contentbrand2Vec,
				contentcategory2Vec,
				adlabel2Vec,
				adbrand2Vec,
				adcategory2Vec,
				interestsCombiner
		};
		RowPipelineStage pipeline = new MergePipeline(stages);
		
		pipeline.fit(input);
		
		StringBuffer sb = new StringBuffer();
		List<Set<String>> inputsForOutputs = pipeline.inputsForOutputs();
		// Each log line maps an output position to the set of input columns behind it, for tracing
		// features back to columns.
		for(int i = 0;i < inputsForOutputs.size();i++){
			sb.append(i).append(" : ").append(inputsForOutputs.get(i)).append('\n');
		}
		LOG.info("pipeline inputsForOutputs --- " + sb.toString());
		
		Configuration hadoopConf = input.sparkSession().sparkContext().hadoopConfiguration();
		Utils.saveModelToHDFS(pipeline, hadoopConf, getProperties().getProperty("preprocess_train_model"));
	}

	@Override
	public JavaRDD<LabeledPoint> preprocess(Dataset<Row> input) throws Exception {
		// The model must have been saved by preprocessTrain, because it is later cast to
		// MergePipeline.
		final RowPipelineStage pipeline = (RowPipelineStage)Utils.loadModelFromHDFS(getProperties().getProperty("preprocess_train_model"), input.sparkSession().sparkContext().hadoopConfiguration());
		
		final String labelCol = getProperties().getProperty("label_col");
		JavaPairRDD<Double, Vector> data_pairrdd = input.javaRDD().mapToPair(new PairFunction<Row, Double, Vector>() {
			private static final long serialVersionUID = 7888067592621820511L;
			public Tuple2<Double, Vector> call(Row row) throws Exception {
				Vector features = pipeline.transform(row);
				// The label column must be stored as a double, since getDouble fails on other
				// types.
				double click = row.getDouble(row.fieldIndex(labelCol));
				return new Tuple2<Double, Vector>(click, features);
			}
		});
		
		//sample
		if(getProperties().containsKey("sample_rate")){
			String sampleRateStr = getProperties().getProperty("sample_rate");
			LOG.info("preprocess sampling --- " + sampleRateStr);
			ObjectMapper mapper = new ObjectMapper();
			@SuppressWarnings("unchecked")
			final Map<Object,Object> config = mapper.readValue(sampleRateStr, Map.class);

			// countByKey runs the pipeline transform over the whole input once just to count the
			// labels.
			final Map<Double, Long> distr = data_pairrdd.countByKey();
			// sample rules:
			// max sample rate for every label;
			double min = Double.valueOf(getProperties().getProperty("maxsample"));
			
			for(Double key : distr.keySet()){
				long num = distr.get(key);
				double rate = 0d;
				for(Object configKey : config.keySet()){
					// Label keys are matched within 0.001 because the config keys are parsed
					// strings and the labels are doubles.
					if(Math.abs(key - Double.valueOf((String)configKey)) < 0.001){
						rate = (Double)config.get(configKey);
						break;
					}
				}
				double unit = num / rate;
				if(unit < min)
					min = unit;
			}
			
			// Each label's fraction is rate*min/count, so its expected sample size is rate*min.
			// Example: maxsample 500, counts {0:1000, 1:100}, rates 1.0 and 2.0. The units are
			// 1000 and 50, so min=50. The fractions are 0.05 and 1.0, giving about 50 and 100
			// rows. Labels missing from the config get fraction 0 and are dropped.
			final Map<Double,Double> fractions = new HashMap<Double,Double>();
			for(Map.Entry<Double, Long> entry : distr.entrySet()){
				double label = entry.getKey();
				long num = entry.getValue();
				
				double rate = 0d;
				for(Object configKey : config.keySet()){
					if(Math.abs(label - Double.valueOf((String)configKey)) < 0.001){
						rate = (Double)config.get(configKey) * min / num;
						break;
					}
				}
				fractions.put(label, rate);
			}

			// sampleByKey without replacement keeps each row with its label's fraction, so the
			// resulting counts are approximate.
			data_pairrdd = data_pairrdd.sampleByKey(false, fractions);
		
			LOG.info("sample size---" + data_pairrdd.countByKey().toString());
		}
		
		JavaRDD<LabeledPoint> data_preprocessed = data_pairrdd.map(new Function<Tuple2<Double,Vector>, LabeledPoint>() {
			private static final long serialVersionUID = 1L;
			public LabeledPoint call(Tuple2<Double, Vector> pair)
					throws Exception {
				return new LabeledPoint(pair._1(),pair._2());
			}
		});
		
		// A second job transforms the first row stage by stage and logs each sub-vector length, to
		// check the merged layout.
		Row first = input.first();
		Vector[] firstVecs = ((MergePipeline)pipeline).stagesResult(first);
		StringBuffer sb = new StringBuffer();
		for(int i = 0;i < firstVecs.length;i++){
			sb.append(i).append(" length --- ").append(firstVecs[i].size()).append(";");
		}
		LOG.info("input first merge stages length --- " + sb);
		return data_preprocessed;
	}
}
