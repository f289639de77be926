/*
 * JUnit tests that fit each pipeline stage on rows of a Hive table whose type is 'train' and check
 * transform output on its 'test' rows against an expected array column in the same table, to
 * within 0.001. The table must carry name1, name2, click and the expected columns onehot1,
 * onehot2, merge, flow and fmreduce. A Hive-enabled Spark session is created before each test and
 * stopped after it.
 */
package featuretest;

import cn.com.melneria.adclick.pipeline.CombinePipeline;
import cn.com.melneria.adclick.pipeline.FMDimensionReducer;
import cn.com.melneria.adclick.pipeline.FlowPipeline;
import cn.com.melneria.adclick.pipeline.FlowPipelineStage;
import cn.com.melneria.adclick.pipeline.MergePipeline;
import cn.com.melneria.adclick.pipeline.RowNormalizer;
import cn.com.melneria.adclick.pipeline.RowPipelineStage;
import cn.com.melneria.adclick.pipeline.StringOneHotEncoder;
import cn.com.melneria.adclick.udf.List2VectorUDF;

import java.util.List;

import org.apache.spark.mllib.linalg.Vector;
import org.apache.spark.mllib.linalg.VectorUDT;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class FeatureSparkTest {

	private SparkSession spark;

	@Before
	public void setUp() {
		// getOrCreate returns an active session if one exists; stopping it in tearDown makes the
		// next test build a new one.
		spark = SparkSession.builder().appName("FeatureTest").enableHiveSupport().getOrCreate();
	}

	@After
	public void tearDown() {
		spark.stop();
	}

	@Test
	public void testStringOneHotEncoder() throws Exception {
		// 设置
		StringOneHotEncoder encoder = new StringOneHotEncoder("name1");
		Dataset<Row> traindata = spark
				.sql("select * from adclick_lxz.test_feature where type = 'train'");
		Dataset<Row> testdata = spark.sql("select * from adclick_lxz.test_feature where type = 'test'");
		// 调用
		encoder.fit(traindata);
		// 测试
		List<Row> testList = testdata.collectAsList();
		for (Row row : testList) {
			Vector actual = encoder.transform(row);
			List<Object> expect = row.getList(row.fieldIndex("onehot1"));
			// Only the first actual.size() expected entries are checked, and each must be a Double
			// for the cast.
			for (int i = 0; i < actual.size(); i++) {
				Assert.assertEquals(((Double) expect.get(i)).doubleValue(), actual.apply(i), 0.001);
			}
		}
	}

	@Test
	public void testMergePipeline() throws Exception {
		// 设置
		StringOneHotEncoder encoder1 = new StringOneHotEncoder("name1");
		StringOneHotEncoder encoder2 = new StringOneHotEncoder("name2");
		RowPipelineStage[] stages = { encoder1, encoder2 };
		// Two encoders merged; their joint output is compared with the merge column.
		MergePipeline pipeline = new MergePipeline(stages);
		Dataset<Row> traindata = spark
				.sql("select * from adclick_lxz.test_feature where type = 'train'");
		Dataset<Row> testdata = spark.sql("select * from adclick_lxz.test_feature where type = 'test'");
		// 调用
		pipeline.fit(traindata);
		// 测试
		List<Row> testList = testdata.collectAsList();
		for (Row row : testList) {
			Vector actual = pipeline.transform(row);
			List<Object> expect = row.getList(row.fieldIndex("merge"));
			for (int i = 0; i < actual.size(); i++) {
				Assert.assertEquals(((Double) expect.get(i)).doubleValue(), actual.apply(i), 0.001);
			}
		}

	}

	@Test
	public void testFMDimensionReducer() throws Exception {
		// Registered so the queries below can turn the stored onehot arrays into mllib vectors.
		spark.udf().register("list2Vec", new List2VectorUDF(), new VectorUDT());
		// 设置
		String[] cols = { "onehot1", "onehot2" };
		FMDimensionReducer reducer = new FMDimensionReducer(cols, "click");
		// The same k, lambda, iteration count and learning rate are used in testCombinePipeline,
		// and both tests compare against fmreduce.
		reducer.setK(2);
		reducer.setLambda(0.0);
		reducer.setIternum(1);
		reducer.setLearnrate(1.0);
		Dataset<Row> traindata = spark.sql("select list2Vec(onehot1) as onehot1, list2Vec(onehot2) as onehot2, click "
				+ "from adclick_lxz.test_feature where type = 'train'");
		// Test rows carry fmreduce as the expected output in place of click.
		Dataset<Row> testdata = spark.sql("select list2Vec(onehot1) as onehot1, list2Vec(onehot2) as onehot2, fmreduce "
				+ "from adclick_lxz.test_feature where type = 'test'");
		// 调用
		reducer.fit(traindata);
		// 测试
		List<Row> testList = testdata.collectAsList();
		for (int i = 0; i < testList.size(); i++) {
			Row row = testList.get(i);
			Vector actual = reducer.transform(row);
			List<Object> expect = row.getList(row.fieldIndex("fmreduce"));
			for (int j = 0; j < actual.size(); j++) {
				// The message shows both input columns so a failing row can be identified.
				Assert.assertEquals("row:" + row.get(row.fieldIndex("onehot1")).toString()
						+ row.get(row.fieldIndex("onehot2")).toString(), ((Double) expect.get(j)).doubleValue(),
						actual.apply(j), 0.001);
			}

		}
	}

	@Test
	public void testFlowPipeline() throws Exception {
		// 设置
		StringOneHotEncoder encoder1 = new StringOneHotEncoder("name1");
		StringOneHotEncoder encoder2 = new StringOneHotEncoder("name2");
		RowPipelineStage[] mergestages = { encoder1, encoder2 };
		MergePipeline mergePipeline = new MergePipeline(mergestages);
		RowNormalizer normalizer = new RowNormalizer("name1");
		FlowPipelineStage[] stages = { normalizer };
		// The merged encoder output feeds a normalizer on name1, with click as the label column.
		FlowPipeline pipeline = new FlowPipeline(mergePipeline, stages, "click");
		Dataset<Row> traindata = spark
				.sql("select * from adclick_lxz.test_feature where type = 'train'");
		Dataset<Row> testdata = spark.sql("select * from adclick_lxz.test_feature where type = 'test'");
		// 调用
		pipeline.fit(traindata);
		// 测试
		List<Row> testList = testdata.collectAsList();
		for (int i = 0; i < testList.size(); i++) {
			Row row = testList.get(i);
			Vector actual = pipeline.transform(row);
			List<Object> expect = row.getList(row.fieldIndex("flow"));
			for (int j = 0; j < actual.size(); j++) {
				// The message names the row and vector position that differ.
				Assert.assertEquals("i:" + i + ";j:" + j, ((Double) expect.get(j)).doubleValue(), actual.apply(j),
						0.001);
			}

		}

	}

	@Test
	public void testCombinePipeline() throws Exception {
		// 设置
		StringOneHotEncoder encoder1 = new StringOneHotEncoder("name1");
		StringOneHotEncoder encoder2 = new StringOneHotEncoder("name2");
		String[] cols = { "name1", "name2" };
		// This reducer is given the raw name columns, and CombinePipeline pairs it with the two
		// encoders.
		FMDimensionReducer reducer = new FMDimensionReducer(cols, "click");
		reducer.setK(2);
		reducer.setLambda(0.0);
		reducer.setIternum(1);
		reducer.setLearnrate(1.0);
		RowPipelineStage[] mergestages = { encoder1, encoder2 };
		CombinePipeline pipeline = new CombinePipeline(reducer, mergestages, "click");
		Dataset<Row> traindata = spark
				.sql("select * from adclick_lxz.test_feature where type = 'train'");
		Dataset<Row> testdata = spark.sql("select * from adclick_lxz.test_feature where type = 'test'");
		// 调用
		pipeline.fit(traindata);
		// 测试
		List<Row> testList = testdata.collectAsList();
		for (Row row : testList) {
			Vector actual = pipeline.transform(row);
			List<Object> expect = row.getList(row.fieldIndex("fmreduce"));
			for (int i = 0; i < actual.size(); i++) {
				Assert.assertEquals(((Double) expect.get(i)).doubleValue(), actual.apply(i), 0.001);
			}
		}
	}

}
