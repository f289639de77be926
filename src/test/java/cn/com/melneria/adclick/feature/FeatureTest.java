/*
 * Exercises the feature transformers both on a Dataset and on a single value, plus the SQL UDFs,
 * against one session opened before the class and stopped after it. Each test fits on a few
 * literal rows and checks exact vectors. The expected numbers follow from the fitted categories,
 * label frequencies, data sizes, or means and deviations.
 */
package cn.com.melneria.adclick.feature;

import static org.junit.Assert.*;

import cn.com.melneria.adclick.udf.InterestToListUDF;
import cn.com.melneria.adclick.udf.List2VectorUDF;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.spark.ml.attribute.NominalAttribute;
import org.apache.spark.ml.linalg.Vector;
import org.apache.spark.ml.linalg.VectorUDT;
import org.apache.spark.ml.linalg.Vectors;
import org.apache.spark.ml.param.ParamMap;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Spark ML transformers that also work on one value, and the Spark SQL UDFs.
 */
public class FeatureTest {

	private static SparkSession spark;

	@BeforeClass
	public static void start() {
		spark = SparkSession.builder().appName("FeatureTest").getOrCreate();
	}

	@AfterClass
	public static void stop() {
		spark.stop();
	}

	/**
	 * One string column with the given name, one row per value.
	 */
	private static Dataset<Row> strings(String column, String... values) {
		return spark.createDataset(Arrays.asList(values), Encoders.STRING()).toDF(column);
	}

	@Test
	public void categoryChoosePlacesValuesByCategoryOrder() {
		CategoryChoose choose = new CategoryChoose();
		choose.setInputCol("m");
		choose.setOutputCol("chosen");
		// The expected vectors below put b in slot 0 and a in slot 1, following the order of the
		// fitted rows.
		choose.fit(strings("category", "b", "a"));
		Map<String, Double> map = new HashMap<String, Double>();
		map.put("a", 2.0);
		map.put("q", 1.0);
		// b is absent and becomes 0, a gives 2, and q, not a category, is ignored.
		assertEquals(Vectors.dense(0, 2), choose.transform(map));

		Dataset<Row> maps = spark.sql("select map('a', 2.0D, 'b', 3.0D) as m");
		Row row = choose.transform(maps).first();
		// On a Dataset the same order gives b = 3, then a = 2.
		assertEquals(Vectors.dense(3, 2), row.get(row.fieldIndex("chosen")));
		// a copy, as pipelines make, keeps the categories and columns
		assertEquals(row, choose.copy(ParamMap.empty()).transform(maps).first());
	}

	/**
	 * Indices follow the fitted labels' frequency; an unseen label gets the label count, or its
	 * row is dropped when handleInvalid is skip.
	 */
	@Test
	public void stringIndexerIndexesOneLabelOrADataset() {
		StringIndexer4Vec indexer = new StringIndexer4Vec();
		indexer.setInputCol("s").setOutputCol("index");
		StringIndexerModel4Vec model = indexer.fit(strings("s", "a", "b", "a"));
		// a, seen twice, gets index 0 and b gets 1; q gets 2.
		assertEquals(0, model.transform("a"));
		assertEquals(2, model.transform("q"));

		Dataset<Row> rows = strings("s", "b", "q");
		assertEquals(Arrays.asList(1, 2), model.transform(rows).select("index").as(Encoders.INT()).collectAsList());
		model.setHandleInvalid("skip");
		List<Row> kept = model.transform(rows).collectAsList();
		assertEquals(1, kept.size());
		assertEquals("b", kept.get(0).getString(0));
	}

	@Test
	public void oneHotEncoderTakesItsSizeFromMetadataOrData() {
		OneHotEncoder4Vec encoder = new OneHotEncoder4Vec();
		// dropLast false gives every index its own slot.
		encoder.setInputCol("index").setOutputCol("encoded").setDropLast(false);
		Dataset<Row> encoded = encoder.transform(spark.sql("select explode(array(0, 2, 1)) as index"));
		// Read after transform; it comes from the data, the largest index 2 plus one.
		assertEquals(3, encoder.size());
		assertEquals(Vectors.sparse(3, new int[] { 2 }, new double[] { 1 }), encoded.collectAsList().get(1).get(1));
		assertEquals(Vectors.sparse(3, new int[] { 1 }, new double[] { 1 }), encoder.transform(1));
		// Index 3 is past the size, so the vector has no active entries.
		assertEquals(Vectors.sparse(3, new int[0], new double[0]), encoder.transform(3));

		// nominal metadata gives the size: 4 values, the last dropped
		Dataset<Row> index = spark.sql("select 1 as index");
		OneHotEncoder4Vec known = new OneHotEncoder4Vec();
		known.setInputCol("index").setOutputCol("encoded");
		Row row = known.transform(index.select(index.col("index").as("index",
				NominalAttribute.defaultAttr().withNumValues(4).toMetadata()))).first();
		assertEquals(3, known.size());
		assertEquals(Vectors.sparse(3, new int[] { 1 }, new double[] { 1 }), row.get(1));
	}

	private static StandardScalerModel4Vec scaler(boolean withMean, boolean withStd) {
		StandardScaler4Vec scaler = new StandardScaler4Vec();
		scaler.setInputCol("f").setWithMean(withMean).setWithStd(withStd);
		// mean (2, 20), standard deviation (sqrt 2, 10 sqrt 2)
		return scaler.fit(spark.createDataFrame(Arrays.asList(RowFactory.create(Vectors.dense(1, 10)),
				RowFactory.create(Vectors.dense(3, 30))), new StructType().add("f", new VectorUDT())));
	}

	@Test
	public void standardScalerScalesOneVector() throws Exception {
		Vector vector = Vectors.dense(3, 30);
		// With std only, 3 / sqrt 2 and 30 / (10 sqrt 2) are the same value.
		double scaled = 3 / Math.sqrt(2);
		assertArrayEquals(new double[] { scaled, scaled }, scaler(false, true).transform(vector).toArray(), 1e-12);
		// Centred first: (3 - 2) / sqrt 2 and (30 - 20) / (10 sqrt 2).
		double centred = 1 / Math.sqrt(2);
		assertArrayEquals(new double[] { centred, centred }, scaler(true, true).transform(vector).toArray(), 1e-12);
		// With the mean only: (3 - 2, 30 - 20).
		assertEquals(Vectors.dense(1, 10), scaler(true, false).transform(vector));
		// With neither option, the very same instance comes back.
		assertSame(vector, scaler(false, false).transform(vector));

		// A sparse input stays sparse with its one index; 30 scales to 3 / sqrt 2.
		Vector sparse = scaler(false, true).transform(Vectors.sparse(2, new int[] { 1 }, new double[] { 30 }));
		assertArrayEquals(new int[] { 1 }, sparse.toSparse().indices());
		assertEquals(scaled, sparse.apply(1), 1e-12);

		try {
			// Three values against a two-value mean throw with this message.
			scaler(false, true).transform(Vectors.dense(1, 2, 3));
			fail();
		} catch (Exception e) {
			assertEquals("standard scaler the vector's size is not equal to the mean's size", e.getMessage());
		}
	}

	@Test
	public void udfsWorkInSparkSql() {
		// Each UDF is registered with its result type; list2Vector returns the mllib vector type,
		// and the others return the ml one.
		spark.udf().register("interestToMap", new InterestToMapUDF(),
				DataTypes.createMapType(DataTypes.StringType, DataTypes.DoubleType));
		spark.udf().register("interestToList", new InterestToListUDF(), DataTypes.createArrayType(DataTypes.StringType));
		spark.udf().register("featureListToVector", new ListToVectorUDF(), new VectorUDT());
		spark.udf().register("udfListToVector", new cn.com.melneria.adclick.udf.ListToVectorUDF(), new VectorUDT());
		spark.udf().register("list2Vector", new List2VectorUDF(), new org.apache.spark.mllib.linalg.VectorUDT());
		spark.udf().register("transformToVector", new TransformToVectorUDF(), new VectorUDT());
		// The interests are two {id, pv} structs; each "name,value" string contributes the number
		// after its comma.
		Row row = spark.sql("select interestToMap(interests), interestToList(interests), "
				+ "featureListToVector(array('a,3.5', 'b,1')), udfListToVector(array('c,2', 'd,0.5')), "
				+ "list2Vector(array(1.0D, 2.0D)), transformToVector(1.0D, 2.0D, 3.0D, 4.0D, 5.0D, 6.0D) "
				+ "from (select array(named_struct('id', 'a', 'pv', 1.0D), named_struct('id', 'b', 'pv', 2.0D)) as interests)")
				.first();
		Map<String, Double> interests = new HashMap<String, Double>();
		interests.put("a", 1.0);
		interests.put("b", 2.0);
		// interestToMap keys each pv by its id.
		assertEquals(interests, row.getJavaMap(0));
		// interestToList keeps the ids in array order.
		assertEquals(Arrays.asList("a", "b"), row.getList(1));
		assertEquals(Vectors.dense(3.5, 1), row.get(2));
		assertEquals(Vectors.dense(2, 0.5), row.get(3));
		assertEquals(org.apache.spark.mllib.linalg.Vectors.dense(1, 2), row.get(4));
		// Six double arguments become one dense vector in argument order.
		assertEquals(Vectors.dense(1, 2, 3, 4, 5, 6), row.get(5));
	}
}
