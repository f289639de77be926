/*
 * Trains the mixture-of-experts model end to end and checks two trainer helpers on hand-built
 * one-row frames. The training test passes the shipped property file and the class's temporary
 * folder to ADClickTrainTest.train. It builds a MixExpertsPredictor from the properties that call
 * returns, scores each fixed row after Example.initFeatures, and lets assertRates judge the rates.
 * Every test reaches Spark through SparkSession.builder().getOrCreate(), so all of them share one
 * session, which stop closes once after the last test.
 */
package cn.com.melneria.adclick.mixexperts;

import static org.junit.Assert.*;

import cn.com.melneria.adclick.ADClickTrainTest;
import cn.com.melneria.adclick.Example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.spark.ml.linalg.VectorUDT;
import org.apache.spark.mllib.linalg.Vector;
import org.apache.spark.mllib.linalg.Vectors;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;
import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import scala.Tuple2;

/**
 * Trains the mixture of experts through ADClickTrain with the shipped settings, then scores
 * Example's rows; the trainer's helpers.
 */
public class MixExpertsTrainTest {

	/**
	 * Created before the first test and deleted after the last; training receives it, so anything
	 * placed there lasts only for the run of this class.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	@AfterClass
	public static void stop() {
		// getOrCreate hands back the session the tests were already using rather than a new one,
		// so this ends that shared session.
		SparkSession.builder().getOrCreate().stop();
	}

	private static SparkSession spark() {
		return SparkSession.builder().enableHiveSupport().getOrCreate();
	}

	@Test
	public void trainsAndScoresExampleRows() throws Exception {
		Properties properties = ADClickTrainTest.train("res/moe.properties", folder);
		MixExpertsPredictor predictor = new MixExpertsPredictor(properties, null);
		double[] rates = new double[ADClickTrainTest.ROWS.length];
		for (int i = 0; i < rates.length; i++) {
			// Each fixed row goes through Example.initFeatures first, giving the predictor the
			// same feature form it was trained on.
			rates[i] = predictor.predict(Example.initFeatures(ADClickTrainTest.ROWS[i]));
		}
		ADClickTrainTest.assertRates(rates);
	}

	/**
	 * Doubles, integers and ml vectors in column order, the label left out, other types skipped,
	 * and 1.0 appended.
	 */
	@Test
	public void features2VectorTakesNumbersAndVectors() {
		// The row holds a=2.0, click=1.0, b=3, c=[4,5] and d="x". click becomes the label 1.0 and
		// the string d is skipped, so the vector is 2, 3, 4, 5 followed by the appended 1.
		StructType schema = new StructType().add("a", DataTypes.DoubleType).add("click", DataTypes.DoubleType)
				.add("b", DataTypes.IntegerType).add("c", new VectorUDT()).add("d", DataTypes.StringType);
		Dataset<Row> rows = spark().createDataFrame(Arrays.asList(
				RowFactory.create(2.0, 1.0, 3, org.apache.spark.ml.linalg.Vectors.dense(4, 5), "x")), schema);
		Tuple2<Double, Vector> pair = new MixExpertsTrainer().features2Vector(rows).first();
		assertEquals(1.0, pair._1(), 0);
		assertEquals(Vectors.dense(2, 3, 4, 5, 1), pair._2());
	}

	@Test
	public void selectFeaturesKeepsTheColumnsItNames() {
		String[] columns = { "click", "scaled", "itemrs", "consumption_level", "interests_normalized",
				"category_uv_normalized", "hour_encoded", "province_id_encoded", "content_category_id_encoded",
				"content_brand_id_encoded", "ad_category_id_encoded", "ad_brand_id_encoded" };
		List<String> expressions = new ArrayList<String>();
		// The extra leading column shows that selectFeatures drops what it does not name and
		// returns the named columns in exactly this order.
		expressions.add("1 as other");
		for (String column : columns)
			expressions.add("0.0D as " + column);
		Dataset<Row> input = spark().range(1).selectExpr(expressions.toArray(new String[0]));
		assertArrayEquals(columns, new MixExpertsTrainer().selectFeatures(input).columns());
	}
}
