package cn.com.melneria.adclick;

import java.lang.reflect.Constructor;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;

/**
 * Front end over one process-wide predictor; every instance shares the same static model.
 */
public class ADClickPredict {

	private Properties properties;
	private Configuration hdfsconf = null;
	/**
	 * Shared by all instances and by updateModels, so only the first constructor's properties
	 * choose the model.
	 */
	private static Predictor predictor = null;
	/**
	 * Not volatile, so a reader may not see the flag change at once.
	 */
	private static boolean updating = false;
	
	public ADClickPredict(String configPath) throws Exception {
		this(Utils.loadProperties(configPath));
	}

	public ADClickPredict(Properties properties) throws Exception {
		this.properties = properties;
		initial();
	}

	public ADClickPredict(String configPath, Configuration hdfsconf) throws Exception {
		this(Utils.loadProperties(configPath), hdfsconf);
	}
	
	public ADClickPredict(Properties properties, Configuration hdfsconf) throws Exception {
		this.properties = properties;
		this.hdfsconf = hdfsconf;
		initial();
	}
	
	/**
	 * Predictions lock only while a reload is flagged; otherwise they call the model without
	 * locking.
	 */
	public double predict(Features features) {
		double result = 0d;
		if(updating) {// 更新模型时进行同步处理
			synchronized (predictor) {
				result = predictor.predict(features);
			}
		} else {
			result = predictor.predict(features);
		}
		return result;
	}
	
	public static void updateModels(String configPath) throws Exception {
		updateModels(Utils.loadProperties(configPath));
	}
	
	/**
	 * With no model yet this builds one; otherwise it reloads the existing one under its lock.
	 */
	public static void updateModels(Properties properties) throws Exception {
		if(predictor == null) {
			new ADClickPredict(properties);
		} else {
			synchronized (predictor) {
				updating = true;
				predictor.initial(properties);
				updating = false;
			}
		}
	}
	
	/**
	 * Double-checked creation so that concurrent constructors build only one predictor.
	 */
	private void initial() throws Exception {
		if(predictor == null) {
			synchronized (ADClickPredict.class) {
				if(predictor == null) {
					// The class comes from the "predictor" property and must declare a
					// (Properties, Configuration) constructor.
					Constructor<?> constructor = Class.forName(
							properties.getProperty("predictor", "cn.com.melneria.adclick.gbdtlr.GBDTLRPredictor"))
							.getDeclaredConstructor(Properties.class, Configuration.class);
					predictor = (Predictor) constructor.newInstance(properties, hdfsconf);
				}
			}
		}
	}
}
