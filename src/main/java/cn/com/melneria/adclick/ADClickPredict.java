package cn.com.melneria.adclick;

import java.lang.reflect.Constructor;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantReadWriteLock;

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
	private static volatile Predictor predictor = null;
	/**
	 * Predictions share the read lock; a reload takes the write lock, so it waits for running
	 * predictions and holds new ones back until it ends.
	 */
	private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	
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
	
	public double predict(Features features) {
		double result = 0d;
		lock.readLock().lock();// 更新模型时进行同步处理
		try {
			result = predictor.predict(features);
		} finally {
			lock.readLock().unlock();
		}
		return result;
	}
	
	public static void updateModels(String configPath) throws Exception {
		updateModels(Utils.loadProperties(configPath));
	}
	
	/**
	 * With no model yet this builds one; otherwise it reloads the existing one under the write lock.
	 */
	public static void updateModels(Properties properties) throws Exception {
		if(predictor == null) {
			new ADClickPredict(properties);
		} else {
			lock.writeLock().lock();
			try {
				predictor.initial(properties);
			} finally {
				lock.writeLock().unlock();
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
