/*
 * Tests that check Formula's RDD-based loss gradient and log loss against its single-sample
 * methods. Each test parallelizes four labeled points into an RDD: two copies of a positive point
 * and two of a negative point, each with 8 features. It then builds parameter arrays of four
 * sparse vectors of length 8 and compares the distributed result with the same quantity assembled
 * by hand. The Spark context is created before each test and closed after it.
 */
package solvozo;

import cn.com.melneria.adclick.mixexperts.Formula;

import java.util.ArrayList;
import java.util.List;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.mllib.linalg.SparseVector;
import org.apache.spark.mllib.regression.LabeledPoint;
import org.apache.spark.sql.SparkSession;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;

public class FormulaSparkTest {
  /**
   * Spark context for the current test, assigned in setUp and closed in tearDown.
   */
  JavaSparkContext jsc;

  @Before
  public void setUp() {
    // getOrCreate returns the active session if one exists, and enabling Hive support requires
    // Hive classes on the test classpath.
    SparkSession spark = SparkSession.builder().appName("MoeFormulaTest")
        .enableHiveSupport().getOrCreate();
    jsc = new JavaSparkContext(spark.sparkContext());
  }

  @After
  public void tearDown() {
    // Closes the context opened in setUp, which stops the underlying SparkContext.
    jsc.close();
  }

  @Ignore
  public void testBacktrackingLineSearch() throws Exception {
  }

  @Test
  public void testLoss_derivative() throws Exception {
    // 2 0 0 0 5 0 0.75 0.25
    int[] indices1 = {0, 4, 6, 7};
    double[] values1 = {2.0, 5.0, 0.75, 0.25};
    org.apache.spark.mllib.linalg.SparseVector x1 =
        new org.apache.spark.mllib.linalg.SparseVector(8, indices1, values1);
    LabeledPoint pos = new LabeledPoint(1.0, x1);
    // 0 4 0 3 0.8 0 0.5 0
    int[] indices2 = {1, 3, 4, 6};
    double[] values2 = {4.0, 3.0, 0.8, 0.5};
    org.apache.spark.mllib.linalg.SparseVector x2 =
        new org.apache.spark.mllib.linalg.SparseVector(8, indices2, values2);
    LabeledPoint nega = new LabeledPoint(0.0, x2);
    List<LabeledPoint> list = new ArrayList<>();
    list.add(pos);
    list.add(pos);
    list.add(nega);
    list.add(nega);
    // Each point appears twice, so any average over the four samples gives equal weight to the
    // positive and the negative point.
    JavaRDD<LabeledPoint> input = jsc.parallelize(list);
    // theta1 0 0.5 0 1 0 1 0 0
    int[] indices5 = {1, 3, 5};
    double[] values5 = {0.5, 1, 1.0};
    // theta2 0 -2 0 -1 2 0 0 1
    int[] indices6 = {1, 3, 4, 7};
    double[] values6 = {-2, -1, 2, 1};
    // omega11 0 2 0 0 0 1 1 0
    int[] indices3 = {1, 5, 6};
    double[] values3 = {2.0, 1.0, 1.0};
    // omega12 1 2 0 0 0 0 3 0
    int[] indices4 = {0, 1, 6};
    double[] values4 = {1.0, 2.0, 3.0};
    SparseVector vec5 = new SparseVector(8, indices5, values5);
    SparseVector vec6 = new SparseVector(8, indices6, values6);
    SparseVector vec3 = new SparseVector(8, indices3, values3);
    SparseVector vec4 = new SparseVector(8, indices4, values4);
    SparseVector theta1[] = {vec5, vec6, vec3, vec4};
    // The last argument is the total number of samples, matching the four elements in the list.
    SparseVector result[] = Formula.loss_derivative(input, theta1, 4L);
    // Each point makes up half of the four samples, so the single-sample results for pos and nega
    // are combined with equal weights of -0.5 each, and the integer 2 matches the one passed to
    // the single-sample calls.
    SparseVector expected[] =
        Formula.plus(
            Formula.loss_derivative(pos.features().toSparse(), pos.label(), theta1, 2),
            -0.5,
            Formula.loss_derivative(nega.features().toSparse(), nega.label(), theta1, 2),
            -0.5);
    for (int i = 0; i < 4; i++) {
      // apply(j) reads every index, including implicit zeros, so the whole vector of each
      // parameter block must match to within 1e-4.
      for (int j = 0; j < expected[i].size(); j++) {
        Assert.assertEquals(expected[i].apply(j), result[i].apply(j), 0.0001);
      }
    }
  }

  @Test
  public void testLogloss() throws Exception {
    // 2 0 0 0 5 0 0.75 0.25
    int[] indices1 = {0, 4, 6, 7};
    double[] values1 = {2.0, 5.0, 0.75, 0.25};
    org.apache.spark.mllib.linalg.SparseVector x1 =
        new org.apache.spark.mllib.linalg.SparseVector(8, indices1, values1);
    LabeledPoint pos = new LabeledPoint(1.0, x1);
    // 0 4 0 3 0.8 0 0.5 0
    int[] indices2 = {1, 3, 4, 6};
    double[] values2 = {4.0, 3.0, 0.8, 0.5};
    org.apache.spark.mllib.linalg.SparseVector x2 =
        new org.apache.spark.mllib.linalg.SparseVector(8, indices2, values2);
    LabeledPoint nega = new LabeledPoint(0.0, x2);
    List<LabeledPoint> list = new ArrayList<>();
    list.add(pos);
    list.add(pos);
    list.add(nega);
    list.add(nega);
    JavaRDD<LabeledPoint> input = jsc.parallelize(list);
    // count runs a Spark job and yields 4 here.
    long numSamples = input.count();
    // theta1 0 0.5 0 1 0 1 0 0
    int[] indices5 = {1, 3, 5};
    double[] values5 = {0.5, 1, 1.0};
    // theta2 0 -2 0 -1 2 0 0 1
    int[] indices6 = {1, 3, 4, 7};
    double[] values6 = {-2, -1, 2, 1};
    // omega11 0 2 0 0 0 1 1 0
    int[] indices3 = {1, 5, 6};
    double[] values3 = {2.0, 1.0, 1.0};
    // omega12 1 2 0 0 0 0 3 0
    int[] indices4 = {0, 1, 6};
    double[] values4 = {1.0, 2.0, 3.0};
    SparseVector vec5 = new SparseVector(8, indices5, values5);
    SparseVector vec6 = new SparseVector(8, indices6, values6);
    SparseVector vec3 = new SparseVector(8, indices3, values3);
    SparseVector vec4 = new SparseVector(8, indices4, values4);
    SparseVector theta1[] = {vec5, vec6, vec3, vec4};
    // theta2 reorders the same four vectors, so the two parameter sets generally give different
    // losses.
    SparseVector theta2[] = {vec3, vec4, vec6, vec5};
    SparseVector thetas[][] = {theta1, theta2};
    // One loss is returned per parameter set, in the same order as thetas.
    Double result[] = Formula.logloss(input, thetas, numSamples);
    // expected = -0.5(y1logp(x1) + (1-y1)log(1-p(x1)) + y2logp(x2) + (1-y2)log(1-p(x2)))
    // = -0.25(2*log(p(x1)) + 2*log(1-p(x2)))
    Double loss1 =
        (-2.0 * Math.log(Formula.p1(x1, theta1, 2)) - 2.0 * Math.log(1.0 - Formula.p1(x2, theta1, 2)))
            / 4;
    // Same two-term sum as loss1, with theta2 in place of theta1.
    Double loss2 =
        (-2.0 * Math.log(Formula.p1(x1, theta2, 2)) - 2.0 * Math.log(1.0 - Formula.p1(x2, theta2, 2)))
            / 4;
    // Order follows thetas, so expected[i] lines up with result[i].
    Double expected[] = {loss1, loss2};
    for (int i = 0; i < expected.length; i++) {
      // Tolerance is 0.001.
      Assert.assertEquals(expected[i], result[i], 0.001);
    }
  }
}
