/*
 * Runs training once per class through ADClickTrain.main, with each _model path rewritten into a
 * class-wide temporary folder. The tests then check scoring with ADClickPredict and Example, model
 * reloading, GBDTLRTrainer's LR-only and per-label sampling paths, and Evaluation's metrics on
 * hand-picked scores. The static properties returned by train carry the rewritten paths that every
 * test reads. Tests that change settings work on clones, and the test that overwrites the LR model
 * file restores it in a finally block.
 */
package cn.com.melneria.adclick;

import static org.junit.Assert.*;

import cn.com.melneria.adclick.gbdtlr_new.GBDTLRTrainer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.mllib.classification.LogisticRegressionModel;
import org.apache.spark.mllib.linalg.Vectors;
import org.apache.spark.mllib.regression.LabeledPoint;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Trains GBDT+LR through ADClickTrain with the shipped settings, models written to a temporary
 * folder, then scores through ADClickPredict; the trainer's other branches and Evaluation.
 */
public class ADClickTrainTest {

	/** Example's rows: one content and one ad each. */
	public static final String[] ROWS = {
			"20190	雅阁	2023	20972	16.98	2014550	凯美瑞	20210	20972	17.98	0.27730751078990706",
			"2013524	奥迪A4L	2021	20972	29.28	20110530	绅宝D50	202814	20973	6.79	0.013576221972785739",
			"20110500	众泰Z560	202307	20972	7.58	20121704	睿骏CC	202124	20972	8.99	0.04926102728753339",
			"20111262	新帝豪	20213	20973	6.98	2014437	高尔夫	2022	20973	12.19	0.03821672092217759" };

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static Properties properties;

	@BeforeClass
	public static void train() throws Exception {
		properties = train("res/config.properties", folder);
	}

	@AfterClass
	public static void stop() {
		// Stops whatever session the tests' getOrCreate calls left running.
		SparkSession.builder().getOrCreate().stop();
	}

	/**
	 * Runs ADClickTrain.main on the given settings with every model path moved into the folder.
	 */
	public static Properties train(String config, TemporaryFolder folder) throws Exception {
		Properties properties = Utils.loadProperties(config);
		// For every key ending in _model only the file name is kept and moved under the folder
		// root; two keys whose paths end in the same name would share one file.
		for (String key : properties.stringPropertyNames()) {
			if (key.endsWith("_model")) {
				String name = new File(properties.getProperty(key)).getName();
				properties.setProperty(key, new File(folder.getRoot(), name).getPath());
			}
		}
		// main takes only a path, so the rewritten settings are stored to a fresh file in the
		// folder.
		File file = folder.newFile();
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, null);
		}
		// Writing the models leaves Hadoop's shared cached FileSystem open and in the cache.
		FileSystem fs = FileSystem.get(new Configuration());
		ADClickTrain.main(new String[] { file.getPath() });
		// The instance was fetched before main, so this compares it with what the cache returns
		// after training.
		assertSame(fs, FileSystem.get(new Configuration()));
		return properties;
	}

	/**
	 * Each rate is a probability, and the rows do not all get the same one.
	 */
	public static void assertRates(double[] rates) {
		Set<Double> distinct = new HashSet<Double>();
		for (double rate : rates) {
			// NaN, or a rate of exactly 0 or 1, fails here; the message shows all the rates.
			assertTrue(Arrays.toString(rates), rate > 0 && rate < 1);
			distinct.add(rate);
		}
		// A model that gives every row one constant score fails this check.
		assertTrue(Arrays.toString(rates), distinct.size() > 1);
	}

	private static double[] predict(ADClickPredict predict) throws Exception {
		double[] rates = new double[ROWS.length];
		for (int i = 0; i < ROWS.length; i++) {
			rates[i] = predict.predict(Example.initFeatures(ROWS[i]));
		}
		return rates;
	}

	private static Dataset<Row> rows() {
		return ADClickTrain.trainRows(SparkSession.builder().enableHiveSupport().getOrCreate(), properties);
	}

	@Test
	public void exampleScoresItsRowsWithTheTrainedModels() throws Exception {
		// The first ADClickPredict chooses the model that Example's ADClickPredict shares.
		new ADClickPredict(properties);
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Example prints its scores, so stdout is swapped for a UTF-8 buffer and put back in
		// finally even if Example throws.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			Example.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		List<Double> rates = new ArrayList<Double>();
		for (String line : out.toString("UTF-8").split("\n")) {
			// Keeps only lines like "predict --- 0.12" and parses the text after the separator.
			if (line.startsWith("predict --- "))
				rates.add(Double.valueOf(line.split(" --- ")[1]));
		}
		// Exactly 16 predictions are expected; on failure the message shows Example's whole
		// output.
		assertEquals(out.toString("UTF-8"), 16, rates.size());
		double[] values = new double[rates.size()];
		for (int i = 0; i < values.length; i++)
			values[i] = rates.get(i);
		assertRates(values);
	}

	@Test
	public void scoresRowWithMissingNumericKeys() throws Exception {
		Map<String, Double> numericArgs = new HashMap<String, Double>();
		numericArgs.put("itemrs", 0.2);
		// Only itemrs is set and both maps are empty, yet a probability strictly between 0 and 1
		// is expected.
		Features features = new Features(numericArgs, Collections.<String, Double>emptyMap(),
				Collections.<String, Double>emptyMap());
		double rate = new ADClickPredict(properties).predict(features);
		assertTrue(String.valueOf(rate), rate > 0 && rate < 1);
	}

	@Test
	public void updateModelsReloadsChangedFiles() throws Exception {
		ADClickPredict predict = new ADClickPredict(properties);
		String lrPath = properties.getProperty("lr_model");
		// The trained LR model is kept so that finally can write it back.
		LogisticRegressionModel lrModel = (LogisticRegressionModel) Utils.loadModelFromLocal(lrPath);
		try {
			// Zero weights and a zero intercept score sigmoid(0) = 0.5 for every row, whatever
			// GBDT leaves it gets; numFeatures keeps the width unchanged.
			Utils.saveModelToHDFS(new LogisticRegressionModel(Vectors.zeros(lrModel.numFeatures()), 0.0),
					new Configuration(), lrPath);
			// The static reload is expected to change what the already built predict instance
			// scores with, as the 0.5 checks show.
			ADClickPredict.updateModels(properties);
			for (double rate : predict(predict))
				assertEquals(0.5, rate, 1e-12);
		} finally {
			// Restored and reloaded so that later tests, whose order is not fixed, see the trained
			// model.
			Utils.saveModelToHDFS(lrModel, new Configuration(), lrPath);
			ADClickPredict.updateModels(properties);
		}
		assertRates(predict(predict));
	}

	@Test
	public void updateModelsFromHDFSNeedsHdfsconf() throws Exception {
		// A clone, so the shared properties keep their file_system; hdfsconf stays unset.
		Properties hdfs = (Properties) properties.clone();
		hdfs.setProperty("file_system", "HDFS");
		try {
			ADClickPredict.updateModels(hdfs);
			fail();
		} catch (Exception e) {
			assertEquals("file_system is HDFS, but hdfsconf is null.", e.getMessage());
		}
	}

	/**
	 * With no iterations the LR keeps its start: by default the saved weights, zeros when lr_last
	 * is false; either way the rows go through the saved GBDT first.
	 */
	@Test
	public void trainsLRAloneOnTheSavedGBDT() throws Exception {
		Properties lrOnly = (Properties) properties.clone();
		// Works on a copy without sample_rate and with GBDT training off.
		lrOnly.remove("sample_rate");
		lrOnly.setProperty("train_gbdt", "no");
		lrOnly.setProperty("lr_numIterations", "0");
		// The LR is written to its own path, seeded with the trained model, so the shared lr_model
		// file is never overwritten.
		String lrPath = new File(folder.getRoot(), "lr_only_model").getPath();
		lrOnly.setProperty("lr_train_model", lrPath);
		LogisticRegressionModel saved = (LogisticRegressionModel) Utils.loadModelFromLocal(properties.getProperty("lr_model"));
		Utils.saveModelToHDFS(saved, new Configuration(), lrPath);

		GBDTLRTrainer trainer = new GBDTLRTrainer(lrOnly);
		JavaRDD<LabeledPoint> points = trainer.preprocess(rows());
		trainer.train(points);
		assertEquals(saved.weights(), ((LogisticRegressionModel) Utils.loadModelFromLocal(lrPath)).weights());

		// Changed on the Properties the trainer already holds; it is expected to take effect in
		// the second train call on the same trainer.
		lrOnly.setProperty("lr_last", "false");
		trainer.train(points);
		assertEquals(Vectors.zeros(saved.numFeatures()), ((LogisticRegressionModel) Utils.loadModelFromLocal(lrPath)).weights());
	}

	/**
	 * A label weighted 0 is dropped; the other keeps weight * min rows, all of them here since
	 * min is its own count.
	 */
	@Test
	public void preprocessSamplesPerLabel() throws Exception {
		Properties sampled = (Properties) properties.clone();
		// JSON of label to weight: label 0 keeps weight 1.0, and label 1 has weight 0.0, so it is
		// dropped.
		sampled.setProperty("sample_rate", "{\"0\":1.0,\"1\":0.0}");
		Dataset<Row> rows = rows();
		List<LabeledPoint> points = new GBDTLRTrainer(sampled).preprocess(rows).collect();
		// So the point count must equal the click = 0 row count, and every label must be 0.
		assertEquals(rows.filter("click = 0.0").count(), points.size());
		for (LabeledPoint point : points)
			assertEquals(0.0, point.label(), 0);
	}

	/**
	 * Scores 0.9 and 0.3 for the clicks, 0.8, 0.6 and 0.2 for the others.
	 */
	@Test
	public void evaluationMeasuresKnownScores() throws Exception {
		double[][] scoreLabels = { { 0.9, 1 }, { 0.8, 0 }, { 0.6, 0 }, { 0.3, 1 }, { 0.2, 0 } };
		List<LabeledPoint> points = new ArrayList<LabeledPoint>();
		for (double[] scoreLabel : scoreLabels) {
			// The logit of the score, so weight 1 and intercept 0 map it back: 0.9 gives log 9,
			// and sigmoid(log 9) = 0.9.
			double logit = Math.log(scoreLabel[0] / (1 - scoreLabel[0]));
			points.add(new LabeledPoint(scoreLabel[1], Vectors.dense(logit)));
		}
		LogisticRegressionModel model = new LogisticRegressionModel(Vectors.dense(1.0), 0.0);
		// Without a threshold, predict returns probabilities instead of 0 or 1.
		model.clearThreshold();
		JavaSparkContext jsc = JavaSparkContext.fromSparkContext(SparkSession.builder().getOrCreate().sparkContext());
		Evaluation evaluation = new Evaluation(jsc.parallelize(points), model);

		// Log loss takes -log p for clicks and -log(1 - p) for the others: 0.9, 1 - 0.8, 1 - 0.6,
		// 0.3 and 1 - 0.2, averaged over 5.
		assertEquals(-(Math.log(0.9) + Math.log(0.2) + Math.log(0.4) + Math.log(0.3) + Math.log(0.8)) / 5,
				evaluation.getLogloss(), 1e-9);
		// At threshold 0.5 the predictions are 1, 1, 1, 0, 0 against labels 1, 0, 0, 1, 0; only
		// the first and last match, 2 of 5.
		assertEquals(0.4, evaluation.getAccuracy(), 1e-9);
		// rows are the labels 0 and 1, columns the predictions 0 and 1
		assertArrayEquals(new double[] { 1, 1, 2, 1 }, evaluation.getConfusionMetrix().toArray(), 0);
		// Of the 6 click/other pairs, 0.9 outranks all three others and 0.3 outranks only 0.2, so
		// 4 pairs rank correctly.
		assertEquals(4.0 / 6, evaluation.getAreaUnderROC(), 1e-9);
		// Ranked by score, the curve holds precision 1 up to recall 0.5, stays at recall 0.5 while
		// precision falls to 1/3, then rises to (1, 0.5); the trapezoids are 0.5 and 0.5 * (1/3 +
		// 0.5) / 2.
		assertEquals(0.5 + 0.5 * (1.0 / 3 + 0.5) / 2, evaluation.getAreaUnderPR(), 1e-9);
	}
}
