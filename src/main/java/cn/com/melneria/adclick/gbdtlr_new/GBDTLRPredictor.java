/*
 * Scores an ad click rate in three steps. A MergePipeline turns the record's row into a feature
 * vector, Formula.gbdtApply converts it into leaf indicators, and a logistic regression yields the
 * probability. Every constructor ends in initial, which loads all three models and puts the
 * previous set back if any load fails. The file_system property picks local files, a zip archive
 * or HDFS as the source.
 */
package cn.com.melneria.adclick.gbdtlr_new;

import cn.com.melneria.adclick.Features;
import cn.com.melneria.adclick.Predictor;
import cn.com.melneria.adclick.Utils;
import cn.com.melneria.adclick.pipeline.MergePipeline;

import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.spark.mllib.classification.LogisticRegressionModel;
import org.apache.spark.mllib.linalg.Vector;
import org.apache.spark.mllib.tree.model.GradientBoostedTreesModel;

public class GBDTLRPredictor extends Predictor {
	private GradientBoostedTreesModel gbdtModel;
	private LogisticRegressionModel lrModel;
	private MergePipeline pipeline;
	
	public GBDTLRPredictor(String configPath) throws Exception {
		this(Utils.loadProperties(configPath));
	}
	
	public GBDTLRPredictor(Properties properties) throws Exception {
		super(properties);
		initial(getProperties());
	}
	
	public GBDTLRPredictor(String configPath, Configuration hdfsconf) throws Exception {
		this(Utils.loadProperties(configPath), hdfsconf);
	}
	
	public GBDTLRPredictor(Properties properties, Configuration hdfsconf) throws Exception {
		super(properties, hdfsconf);
		initial(getProperties());
	}
	
	/**
	 * 执行预测
	 * @param features
	 * @return
	 */
	@Override
	public double predict(Features features) {
		// Any failure, preprocessing included, prints its trace and returns 0, so 0 is also the
		// error value.
		double clickrate = 0D;
		try {
			Vector featureVec = preprocess2Vector(features);
			clickrate = lrModel.predict(Formula.gbdtApply(featureVec, gbdtModel));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return clickrate;
	}
	
	/**
	 * 数据预处理及格式转换
	 * @param features
	 * @return feature vector
	 */
	private Vector preprocess2Vector(Features features) throws Exception {
		return pipeline.transform(features.getRow());
	}
	
	/**
	 * 初始化预测器
	 * @param properties
	 * @throws Exception
	 */
	@Override
	public void initial(Properties properties) throws Exception {
		super.setProperties(properties);
		
		if ("HDFS".equals(properties.getProperty("file_system", "local")) && getHdfsconf() == null) {
			throw new Exception("file_system is HDFS, but hdfsconf is null.");
		}
		
		// A failed reload restores these. On first construction they are null, so a failure leaves
		// nothing loaded and the constructor throws.
		GradientBoostedTreesModel lastGbdtModel = gbdtModel;
		LogisticRegressionModel lastLrModel = lrModel;
		MergePipeline lastPipeline = pipeline;
		
		try {
			/* load gbdt model */
			gbdtModel = (GradientBoostedTreesModel) loadModel(properties.getProperty("gbdt_model"));
			
			/* load lr model */
			lrModel = (LogisticRegressionModel) loadModel(properties.getProperty("lr_model"));
			// Makes predict return a probability instead of a 0/1 label.
			lrModel.clearThreshold();
			
			/* load preprocess model */
			pipeline = (MergePipeline) loadModel(properties.getProperty("preprocess_model"));
		} catch (Exception e) {
			gbdtModel = lastGbdtModel;
			lrModel = lastLrModel;
			pipeline = lastPipeline;
			throw e;
		}
	}
	
	/**
	 * 加载模型文件
	 * @param path
	 * @return
	 * @throws Exception
	 */
	private Object loadModel(String path) throws Exception {
		// When file_system is unset it means local. zip matches in any case, and other values load
		// from HDFS.
		String fileSystem = getProperties().getProperty("file_system", "local");
		if ("local".equals(fileSystem)) {
			return Utils.loadModelFromLocal(path);			
		} else if ("zip".equalsIgnoreCase(fileSystem)) {
			return Utils.loadModelFromZIP(path, getProperties().getProperty("zip_path"));
		} else {
			return Utils.loadModelFromHDFS(path, getHdfsconf());
		}
	}
}
