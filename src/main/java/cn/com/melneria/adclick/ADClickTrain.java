/*
 * Trains a click model end to end. It loads properties from the first argument or a default path,
 * opens a Hive-enabled Spark session, optionally loads JSON samples into tables, and builds the
 * trainer class named in the settings by reflection. The trainer then gets the rows of train_table
 * and is called in a fixed order: preprocessTrain on the rows, preprocess to labeled points,
 * train, then evaluate, whose metrics are printed before the session stops.
 */
package cn.com.melneria.adclick;

import cn.com.melneria.adclick.feature.InterestToMapUDF;

import java.io.File;
import java.util.Properties;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.mllib.regression.LabeledPoint;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.DataTypes;

/**
 * 训练入口：读取配置，创建Spark会话，按配置的trainer训练模型并输出评估结果。
 * The master comes from spark.master or spark-submit.
 */
public class ADClickTrain {

	public static void main(String[] args) throws Exception {
		Properties properties = Utils.loadProperties(args.length > 0 ? args[0] : "./res/config.properties");
		SparkSession spark = SparkSession.builder().appName("ADClickTrain").enableHiveSupport().getOrCreate();

		// Each <name>.json under sample_dir stands in for the warehouse table default.<name>.
		String sampleDir = properties.getProperty("sample_dir");
		if (sampleDir != null) {
			for (File file : new File(sampleDir).listFiles()) {
				String name = file.getName();
				if (name.endsWith(".json")) {
					// Overwrite replaces any existing table on each run, so a file named
					// clicks.json becomes default.clicks.
					spark.read().json(file.getPath()).write().mode(SaveMode.Overwrite)
							.saveAsTable("default." + name.substring(0, name.length() - ".json".length()));
				}
			}
		}

		// The class needs a constructor taking one Properties; without a trainer key GBDTLRTrainer
		// is used.
		Trainer trainer = (Trainer) Class.forName(
				properties.getProperty("trainer", "cn.com.melneria.adclick.gbdtlr_new.GBDTLRTrainer"))
				.getDeclaredConstructor(Properties.class).newInstance(properties);

		// Read only after the sample tables are written, so train_table can name one of them.
		Dataset<Row> rows = trainRows(spark, properties);
		trainer.preprocessTrain(rows);
		JavaRDD<LabeledPoint> points = trainer.preprocess(rows);
		trainer.train(points);
		// Evaluation runs on the same points the model was just trained on.
		Evaluation evaluation = trainer.evaluate(points);
		System.out.println("logloss --- " + evaluation.getLogloss());
		System.out.println("accuracy --- " + evaluation.getAccuracy());
		System.out.println("areaUnderROC --- " + evaluation.getAreaUnderROC());
		System.out.println("areaUnderPR --- " + evaluation.getAreaUnderPR());
		System.out.println("confusion matrix --- \n" + evaluation.getConfusionMetrix());
		spark.stop();
	}

	/**
	 * The rows of train_table. The warehouse keeps interests as arrays of {id, pv}; the pipelines
	 * read them as maps.
	 */
	public static Dataset<Row> trainRows(SparkSession spark, Properties properties) {
		// Registered before the columns below call it by name; withColumn keeps each column's name
		// and replaces its values.
		spark.udf().register("interestToMap", new InterestToMapUDF(),
				DataTypes.createMapType(DataTypes.StringType, DataTypes.DoubleType));
		return spark.table(properties.getProperty("train_table"))
				.withColumn("topinterests", functions.callUDF("interestToMap", functions.col("topinterests")))
				.withColumn("categoryUV", functions.callUDF("interestToMap", functions.col("categoryUV")));
	}
}
