/*
 * Abstract base for a model backend that keeps the configuration Properties and an optional Hadoop
 * Configuration; subclasses supply predict and initial. ADClickPredict builds the subclass
 * reflectively through its (Properties, Configuration) constructor. It calls predict under a
 * shared read lock and initial under the write lock on reload.
 */
package cn.com.melneria.adclick;

import java.util.Properties;

import org.apache.hadoop.conf.Configuration;

public abstract class Predictor {

	private Properties properties = null;
	private Configuration hdfsconf = null;
	
	/**
	 * Starts with empty Properties. The other constructors keep the given references, and hdfsconf
	 * may be null.
	 */
	public Predictor() {
		properties = new Properties();
	}
	
	public Predictor(String configPath) throws Exception {
		this(Utils.loadProperties(configPath));
	}
	
	public Predictor(Properties properties) throws Exception {
		this.properties = properties;
	}
	
	public Predictor(String configPath, Configuration hdfsconf) throws Exception {
		this(Utils.loadProperties(configPath), hdfsconf);
	}

	public Predictor(Properties properties, Configuration hdfsconf) throws Exception {
		this.properties = properties;
		this.hdfsconf = hdfsconf;
	}

	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	public Configuration getHdfsconf() {
		return hdfsconf;
	}

	public void setHdfsconf(Configuration hdfsconf) {
		this.hdfsconf = hdfsconf;
	}
	
	public abstract double predict(Features features);
	
	public abstract void initial(Properties properties) throws Exception;
}
