/*
 * Serves single-row predictions. Each Features row goes through a fitted MergePipeline to become a
 * vector, then through a MixExpertsModel whose threshold is cleared, so predict returns the
 * model's raw score. Both objects are loaded together in initial, from local disk, a ZIP archive
 * or HDFS as the file_system property selects. Every constructor calls initial once the base class
 * holds the properties, and initial can be called again later to reload both.
 */
package cn.com.melneria.adclick.mixexperts;

import cn.com.melneria.adclick.Features;
import cn.com.melneria.adclick.Predictor;
import cn.com.melneria.adclick.Utils;
import cn.com.melneria.adclick.pipeline.MergePipeline;

import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.spark.mllib.linalg.Vector;

public class MixExpertsPredictor extends Predictor {

	private MixExpertsModel moeModel;
	private MergePipeline pipeline;
	
	public MixExpertsPredictor(String configPath) throws Exception {
		this(Utils.loadProperties(configPath));
	}
	
	public MixExpertsPredictor(Properties properties) throws Exception {
		super(properties);
		initial(this.getProperties());
	}

	public MixExpertsPredictor(String configPath, Configuration hdfsconf) throws Exception {
		this(Utils.loadProperties(configPath), hdfsconf);
	}
	
	public MixExpertsPredictor(Properties properties, Configuration hdfsconf) throws Exception {
		super(properties, hdfsconf);
		initial(this.getProperties());
	}
	
	@Override
	public double predict(Features features) {
		// If preprocessing or scoring fails, the stack trace is printed and 0.0 is returned as the
		// click rate.
		double clickrate = 0.0;
		try {
			Vector featureVec = preprocess2Vector(features);
			clickrate = moeModel.predict(featureVec);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return clickrate;
	}
	
	private Vector preprocess2Vector(Features features) throws Exception {
		return pipeline.transform(features.getRow());
	}
	
	@Override
	public void initial(Properties properties) throws Exception {
		// This must come before loadModel, which reads file_system and zip_path back through
		// getProperties.
		super.setProperties(properties);
		if ("HDFS".equals(properties.getProperty("file_system", "local"))) {
			if (this.getHdfsconf() == null) {
				throw new Exception("file_system is HDFS, but hdfsconf is null.");
			}
		}
		// The previous pair is kept so that a failed reload restores both old objects. This holds
		// even when only the pipeline fails after a new model has loaded, so a new model is never
		// left paired with an old pipeline.
		MixExpertsModel lastMoeModel = moeModel;
		MergePipeline lastPipeline = pipeline;
		try {
			moeModel = (MixExpertsModel) loadModel(properties.getProperty("moe_model"));
			// Without a threshold, predict returns the click probability instead of a 0/1 class.
			moeModel.clearThreshold();
			pipeline = (MergePipeline) loadModel(properties.getProperty("moe_preprocess_model"));
		} catch (Exception e) {
			moeModel = lastMoeModel;
			pipeline = lastPipeline;
			throw e;
		}
	}
	
	private Object loadModel(String path) throws Exception {
		String fileSystem = this.getProperties().getProperty("file_system", "local");
		Object model = null;
		// "local" (also the default) is matched exactly and "zip" ignoring case. Any other value
		// loads from HDFS with the stored Hadoop configuration.
		if ("local".equals(fileSystem)) {
			model = Utils.loadModelFromLocal(path);
		} else if ("zip".equalsIgnoreCase(fileSystem)) {
			model = Utils.loadModelFromZIP(path, this.getProperties().getProperty("zip_path"));
		} else {
			model = Utils.loadModelFromHDFS(path, this.getHdfsconf());
		}
		return model;
	}
}
