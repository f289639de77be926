/*
 * Fits a FactorisationMachine on twelve points in which clicks carry feature 0 and the others
 * feature 1. It then checks that every click scores above every non-click, and that the RDD
 * predict matches the single-vector predict, in order.
 */
package cn.com.melneria.adclick.algorithm;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.mllib.linalg.Vector;
import org.apache.spark.mllib.linalg.Vectors;
import org.apache.spark.mllib.regression.LabeledPoint;
import org.apache.spark.sql.SparkSession;
import org.junit.Test;

public class FactorisationMachineTest {

	/**
	 * Clicks carry the first feature, the others the second: after fitting every click scores
	 * above every other row (seed 1 starts with them mixed), and the RDD predict gives the same
	 * scores.
	 */
	@Test
	public void fitRanksClicksAboveTheOthers() throws Exception {
		SparkSession spark = SparkSession.builder().appName("FactorisationMachineTest").getOrCreate();
		try {
			List<LabeledPoint> points = new ArrayList<LabeledPoint>();
			List<Vector> vectors = new ArrayList<Vector>();
			for (int i = 0; i < 12; i++) {
				// Noise cycles through 0, 0.1, 0.2 and 0.3; the third feature is a constant 0.5.
				double noise = 0.1 * (i % 4);
				Vector vector = i % 2 == 0 ? Vectors.dense(1, noise, 0.5) : Vectors.dense(noise, 1, 0.5);
				points.add(new LabeledPoint(i % 2 == 0 ? 1 : 0, vector));
				vectors.add(vector);
			}
			JavaSparkContext jsc = JavaSparkContext.fromSparkContext(spark.sparkContext());
			FactorisationMachineModel model = new FactorisationMachine(2, 30, 0.5, 0.01, 1).fit(jsc.parallelize(points));

			double lowestClick = Double.MAX_VALUE;
			// -MAX_VALUE, since Double.MIN_VALUE is the smallest positive double, not the most
			// negative.
			double highestOther = -Double.MAX_VALUE;
			for (LabeledPoint point : points) {
				double score = model.predict(point.features());
				if (point.label() > 0)
					lowestClick = Math.min(lowestClick, score);
				else
					highestOther = Math.max(highestOther, score);
			}
			assertTrue(lowestClick + " <= " + highestOther, lowestClick > highestOther);

			// parallelize keeps list order, so the collected scores can be compared element by
			// element.
			JavaRDD<Double> scores = model.predict(jsc.parallelize(vectors));
			List<Double> expected = new ArrayList<Double>();
			for (Vector vector : vectors)
				expected.add(model.predict(vector));
			assertEquals(expected, scores.collect());
		} finally {
			// Stopped in finally so that a failed assertion still releases the session.
			spark.stop();
		}
	}
}
