/*
 * Builds a small GBDT+LR model set in @BeforeClass and checks GBDTLRPredictor on it, plus
 * Formula.gbdtApply on hand-made trees. Setup fits a CategoryChoose and, for each field, a
 * StringIndexerModel4Vec and a OneHotEncoder4Vec on three literal rows. It sizes random training
 * vectors to match those stages, trains a GBDT, then trains an LR on its leaf vectors. The three
 * models are saved under the keys the predictor reads, and the same properties and features serve
 * every test.
 */
package cn.com.melneria.adclick.gbdtlr;

import static org.junit.Assert.*;

import cn.com.melneria.adclick.Features;
import cn.com.melneria.adclick.Utils;
import cn.com.melneria.adclick.feature.CategoryChoose;
import cn.com.melneria.adclick.feature.OneHotEncoder4Vec;
import cn.com.melneria.adclick.feature.StringIndexer4Vec;
import cn.com.melneria.adclick.feature.StringIndexerModel4Vec;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.ml.PipelineStage;
import org.apache.spark.mllib.classification.LogisticRegressionModel;
import org.apache.spark.mllib.classification.LogisticRegressionWithLBFGS;
import org.apache.spark.mllib.linalg.Vector;
import org.apache.spark.mllib.linalg.Vectors;
import org.apache.spark.mllib.regression.LabeledPoint;
import org.apache.spark.mllib.tree.GradientBoostedTrees;
import org.apache.spark.mllib.tree.configuration.Algo;
import org.apache.spark.mllib.tree.configuration.BoostingStrategy;
import org.apache.spark.mllib.tree.configuration.FeatureType;
import org.apache.spark.mllib.tree.model.DecisionTreeModel;
import org.apache.spark.mllib.tree.model.GradientBoostedTreesModel;
import org.apache.spark.mllib.tree.model.InformationGainStats;
import org.apache.spark.mllib.tree.model.Node;
import org.apache.spark.mllib.tree.model.Predict;
import org.apache.spark.mllib.tree.model.Split;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import scala.Option;
import scala.collection.JavaConverters;

/**
 * The GBDT+LR predictor over the list of Spark ML transformers, with models saved the way initial
 * reads them, loaded from disk, from a zip and through Hadoop's FileSystem.
 */
public class GBDTLRPredictorTest {

	/**
	 * Serves both as the column names of the literal rows and as the input columns of the
	 * per-field stages.
	 */
	private static final String[] FIELDS = { "hour", "province_id", "content_label", "content_category_id",
			"content_brand_id", "ad_label", "ad_category_id", "ad_brand_id" };

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static SparkSession spark;
	private static Properties properties = new Properties();
	private static Features features;

	@BeforeClass
	public static void train() throws Exception {
		spark = SparkSession.builder().appName("GBDTLRPredictorTest").getOrCreate();
		Dataset<Row> rows = spark.sql("select * from values ('10', '44', '20190', '20972', '2023', '2014437', '20973', '2022'), "
				+ "('10', '11', '2013524', '20973', '2021', '2014550', '20972', '20210'), "
				+ "('8', '44', '20190', '20972', '2021', '2014437', '20973', '20210') as t(" + String.join(",", FIELDS) + ")");
		CategoryChoose choose = new CategoryChoose();
		// The chosen categories are 20121704, 20234 and 20972, which gives each chosen vector 3
		// slots.
		choose.fit(spark.createDataset(Arrays.asList("20121704", "20234", "20972"), Encoders.STRING()).toDF("category"));
		List<PipelineStage> stages = new ArrayList<PipelineStage>();
		stages.add(choose);
		// 8 numbers and the two chosen category vectors, then the encoders that preprocess2Vector reads
		int length = 8 + 2 * 3;
		// Each field here has 2 distinct values, so each non-label encoder adds 2; six of them
		// make the length 14 + 12 = 26.
		for (String field : FIELDS) {
			StringIndexer4Vec indexer = new StringIndexer4Vec();
			indexer.setInputCol(field).setOutputCol(field + "_index");
			StringIndexerModel4Vec indexerModel = indexer.fit(rows);
			OneHotEncoder4Vec encoder = new OneHotEncoder4Vec();
			encoder.setInputCol(field + "_index").setOutputCol(field + "_vec").setDropLast(false);
			// Run once and discarded so that the encoder learns its size from the indexed data.
			encoder.transform(indexerModel.transform(rows));
			stages.add(indexerModel);
			stages.add(encoder);
			// content_label and ad_label are encoded but add nothing to the length.
			if (!field.endsWith("_label"))
				length += encoder.size();
		}

		// The fixed seed 7 makes the training data the same on every run.
		Random random = new Random(7);
		List<LabeledPoint> points = new ArrayList<LabeledPoint>();
		for (int i = 0; i < 40; i++) {
			double[] values = new double[length];
			for (int j = 0; j < length; j++)
				values[j] = random.nextDouble();
			// The label depends only on feature 6, so the trees have a split to find.
			points.add(new LabeledPoint(values[6] > 0.5 ? 1 : 0, Vectors.dense(values)));
		}
		JavaSparkContext jsc = JavaSparkContext.fromSparkContext(spark.sparkContext());
		BoostingStrategy strategy = BoostingStrategy.defaultParams("Classification");
		strategy.setNumIterations(3);
		strategy.getTreeStrategy().setMaxDepth(2);
		GradientBoostedTreesModel gbdtModel = GradientBoostedTrees.train(jsc.parallelize(points), strategy);
		List<LabeledPoint> leaves = new ArrayList<LabeledPoint>();
		for (LabeledPoint point : points)
			leaves.add(new LabeledPoint(point.label(), Formula.gbdtApply(point.features(), gbdtModel)));
		LogisticRegressionModel lrModel = new LogisticRegressionWithLBFGS().run(jsc.parallelize(leaves).rdd());

		Object[] models = { gbdtModel, lrModel, stages };
		String[] keys = { "gbdt_model", "lr_model", "preprocess_model" };
		for (int i = 0; i < keys.length; i++) {
			String path = new File(folder.getRoot(), keys[i]).getPath();
			// Each model goes to a folder file named after its key, and that path is recorded
			// under the same key.
			Utils.saveModelToHDFS(models[i], new Configuration(), path);
			properties.setProperty(keys[i], path);
		}

		Map<String, Double> numericArgs = new HashMap<String, Double>();
		numericArgs.put("itemrs", 0.7);
		numericArgs.put("hour", 10.0);
		// Only three numeric keys are set; 20234 in topinterests is one of the chosen categories,
		// and the third map is empty.
		numericArgs.put("ad_category_id", 20973.0);
		Map<String, Double> topinterests = new HashMap<String, Double>();
		topinterests.put("20234", 1.0);
		features = new Features(numericArgs, topinterests, new HashMap<String, Double>());
	}

	@AfterClass
	public static void stop() {
		spark.stop();
	}

	@Test
	public void scoresARow() throws Exception {
		double rate = new GBDTLRPredictor(properties).predict(features);
		// Any rate strictly between 0 and 1 passes; the message shows the rate.
		assertTrue(String.valueOf(rate), rate > 0 && rate < 1);
	}

	@Test
	public void loadsModelsFromAZipOrThroughHadoop() throws Exception {
		// The rate from the files on disk is the reference for the other two loaders.
		double rate = new GBDTLRPredictor(properties).predict(features);

		File zip = folder.newFile("model.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String key : new String[] { "gbdt_model", "lr_model", "preprocess_model" }) {
				// Each entry is named by its key and holds the saved file's bytes.
				out.putNextEntry(new ZipEntry(key));
				Files.copy(new File(properties.getProperty(key)).toPath(), out);
				out.closeEntry();
			}
		}
		// In zip mode, each model key names an entry inside zip_path instead of a file.
		Properties zipped = new Properties();
		zipped.setProperty("file_system", "zip");
		zipped.setProperty("zip_path", zip.getPath());
		zipped.setProperty("gbdt_model", "gbdt_model");
		zipped.setProperty("lr_model", "lr_model");
		zipped.setProperty("preprocess_model", "preprocess_model");
		// Delta 0: the zipped models must give exactly the same rate.
		assertEquals(rate, new GBDTLRPredictor(zipped).predict(features), 0);

		Properties hdfs = (Properties) properties.clone();
		hdfs.setProperty("file_system", "HDFS");
		// HDFS mode, with a Configuration passed in, reads the same local paths.
		assertEquals(rate, new GBDTLRPredictor(hdfs, new Configuration()).predict(features), 0);

		// No entry is named absent, so construction fails and the message names both paths.
		zipped.setProperty("lr_model", "absent");
		try {
			new GBDTLRPredictor(zipped);
			fail();
		} catch (Exception e) {
			assertEquals("load model from zip error --- model is null and zippath = " + zip.getPath()
					+ " and modelpath = absent", e.getMessage());
		}
	}

	private static Node node(int id, Split split, Node left, Node right) {
		// A node is a leaf exactly when split is null and predicts its own id; Option.apply turns
		// each null child or split into None.
		return new Node(id, new Predict(id, 1), 0, split == null, Option.apply(split), Option.apply(left),
				Option.apply(right), Option.<InformationGainStats>empty());
	}

	private static scala.collection.immutable.List<Object> categories(Object... values) {
		// Converts the varargs into the Scala immutable list that Split takes for its categories.
		return JavaConverters.asScalaBuffer(Arrays.asList(values)).toList();
	}

	/**
	 * A depth 1 tree takes 3 slots and a depth 2 tree 7: (0.7, 2) reaches node 3 of the first,
	 * where 0.7 > 0.5, and node 4 of the second, where 2 is among its categories and 0.7 <= 0.9.
	 */
	@Test
	public void gbdtApplySetsOneLeafPerTreeInItsOwnBlock() throws Exception {
		// Continuous split on feature 0 at 0.5: 0.7 is above it and goes right, to node 3.
		Split continuous = new Split(0, 0.5, FeatureType.Continuous(), categories());
		DecisionTreeModel first = new DecisionTreeModel(
				node(1, continuous, node(2, null, null, null), node(3, null, null, null)), Algo.Regression());
		// Categorical split on feature 1 with category 2.0: a value of 2 goes left, to node 2.
		Split categorical = new Split(1, 0, FeatureType.Categorical(),
				categories(2.0));
		Split inner = new Split(0, 0.9, FeatureType.Continuous(), categories());
		DecisionTreeModel second = new DecisionTreeModel(node(1, categorical,
				node(2, inner, node(4, null, null, null), node(5, null, null, null)), node(3, null, null, null)),
				Algo.Regression());
		GradientBoostedTreesModel model = new GradientBoostedTreesModel(Algo.Regression(),
				new DecisionTreeModel[] { first, second }, new double[] { 1, 1 });

		Vector features = Vectors.dense(0.7, 2);
		// Each leaf's slot is its block start plus its node id minus 1: node 3 gives 0 + 2 = 2 and
		// node 4 gives 3 + 3 = 6, in a vector of 3 + 7 = 10.
		Vector expected = Vectors.sparse(10, new int[] { 2, 3 + 3 }, new double[] { 1, 1 });
		assertEquals(expected, Formula.gbdtApply(features, model));
		// Formula in the gbdtlr and gbdtlr_new packages must give the same vector for the same
		// input.
		assertEquals(expected, cn.com.melneria.adclick.gbdtlr_new.Formula.gbdtApply(features, model));
	}
}
