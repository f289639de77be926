/*
 * Abstract, serializable base for training backends that keeps the configuration Properties and
 * declares four steps. preprocessTrain and preprocess take a Spark Dataset of rows, and preprocess
 * yields labeled points. train and evaluate work on those points, and evaluate returns an
 * Evaluation.
 */
package cn.com.melneria.adclick;

import java.io.IOException;
import java.io.Serializable;
import java.util.Properties;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.mllib.regression.LabeledPoint;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public abstract class Trainer implements Serializable {

	private static final long serialVersionUID = 5950458852247424249L;
	private Properties properties;

	/**
	 * The no-argument form starts with empty Properties rather than null.
	 */
	public Trainer() {
		properties = new Properties();
	}
	
	public Trainer(String configPath) throws IOException {
		this(Utils.loadProperties(configPath));
	}
	
	public Trainer(Properties properties) {
		this.properties = properties;
	}
	
	public abstract void train(JavaRDD<LabeledPoint> input) throws Exception;
	
	public abstract Evaluation evaluate(JavaRDD<LabeledPoint> input) throws Exception;
	
	public abstract void preprocessTrain(Dataset<Row> input) throws Exception;
	
	public abstract JavaRDD<LabeledPoint> preprocess(Dataset<Row> input) throws Exception;
	
	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}
}
