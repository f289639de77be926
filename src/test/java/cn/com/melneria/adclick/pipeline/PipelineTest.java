/*
 * Exercises the row pipeline stages, and the pipelines that combine them, on a six-row frame
 * holding a label, a string, an int, two doubles, two mllib vectors and a string-to-double map.
 * start builds that frame plus the temp views labels and sentences, which stages read through
 * their SQL queries or as a word corpus. Each test fits a stage or pipeline on the frame, then
 * checks resultLength, the vector transform gives for chosen rows, and inputsForOutputs, the set
 * of input names behind each output position. keys and repeat build those expected sets, and row
 * rebuilds a single Row through Spark.
 */
package cn.com.melneria.adclick.pipeline;

import static org.junit.Assert.*;

import cn.com.melneria.adclick.pipeline.operator.PickSome;
import cn.com.melneria.adclick.pipeline.operator.PlusOperator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.spark.mllib.feature.Word2VecModel;
import org.apache.spark.mllib.linalg.Vector;
import org.apache.spark.mllib.linalg.VectorUDT;
import org.apache.spark.mllib.linalg.Vectors;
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

import scala.Tuple2;

/**
 * The row pipeline stages and their compositions on six known rows.
 */
public class PipelineTest {

	/**
	 * Shared by the fitted frame and by row, so hand-built rows carry the same column order and
	 * types the stages were fitted on.
	 */
	private static final StructType SCHEMA = new StructType()
			.add("label", DataTypes.DoubleType).add("s", DataTypes.StringType).add("n", DataTypes.IntegerType)
			.add("d1", DataTypes.DoubleType).add("d2", DataTypes.DoubleType)
			.add("v", new VectorUDT()).add("w", new VectorUDT())
			.add("m", DataTypes.createMapType(DataTypes.StringType, DataTypes.DoubleType));

	private static SparkSession spark;
	private static Dataset<Row> data;

	@BeforeClass
	public static void start() {
		spark = SparkSession.builder().appName("PipelineTest").getOrCreate();
		// s counts: c once, b twice, a three times
		data = spark.createDataFrame(Arrays.asList(
				values(1.0, "a", 0, 1.0, 10.0, Vectors.dense(1, 0), Vectors.dense(0, 1), map("x", 1.0)),
				values(0.0, "b", 1, 2.0, 20.0, Vectors.dense(1, 1), Vectors.dense(1, 0), map("x", 1.0, "z", 3.0)),
				values(1.0, "a", 2, 3.0, 30.0, Vectors.dense(0, 1), Vectors.dense(1, 1), map()),
				values(0.0, "c", 3, 4.0, 40.0, Vectors.dense(2, 0), Vectors.dense(0, 2), map("y", 2.0)),
				values(1.0, "a", 1, 5.0, 50.0, Vectors.dense(1, 2), Vectors.dense(2, 1), map("z", 1.0)),
				values(0.0, "b", 0, 6.0, 60.0, Vectors.dense(0, 3), Vectors.dense(3, 0), map("y", 1.0))), SCHEMA);
		// Labels x, y and z are what CategoryChoose and PickSome fetch with "select label from
		// labels", fixing their indices as x=0, y=1, z=2.
		labels("labels", "x", "y", "z");
		// Each sentence is split on spaces into a words array; RowWord2Vec trains on this corpus,
		// so "q" is never a known word.
		spark.createDataset(Arrays.asList("a b c", "x y z", "a x", "b z y"), Encoders.STRING())
				.selectExpr("split(value, ' ') as words").createOrReplaceTempView("sentences");
	}

	@AfterClass
	public static void stop() {
		spark.stop();
	}

	private static Row values(Object... values) {
		return RowFactory.create(values);
	}

	private static Map<String, Double> map(Object... entries) {
		Map<String, Double> map = new HashMap<String, Double>();
		// Arguments alternate key then value; an odd count runs past the end of the array, and a
		// key that is not a String or a value that is not a Double fails the cast.
		for (int i = 0; i < entries.length; i += 2)
			map.put((String) entries[i], (Double) entries[i + 1]);
		return map;
	}

	private static void labels(String view, String... labels) {
		spark.createDataset(Arrays.asList(labels), Encoders.STRING()).toDF("label").createOrReplaceTempView(view);
	}

	/** The row as a stage sees it, read back from Spark with its schema. */
	private static Row row(Object... values) {
		// The values make a round trip through a one-row DataFrame, so a hand-built row reaches
		// the stages in the same form as one taken from data.
		return spark.createDataFrame(Arrays.asList(values(values)), SCHEMA).first();
	}

	private static List<Set<String>> keys(String... keys) {
		List<Set<String>> result = new ArrayList<Set<String>>();
		for (String key : keys)
			result.add(new HashSet<String>(Arrays.asList(key.split(","))));
		return result;
	}

	private static List<Set<String>> repeat(List<Set<String>> keys, int times) {
		List<Set<String>> result = new ArrayList<Set<String>>();
		for (Set<String> set : keys)
			result.addAll(Collections.nCopies(times, set));
		return result;
	}

	@Test
	public void mergePipelineJoinsStagesInOrder() throws Exception {
		RowOneHotEncoder dropLast = new RowOneHotEncoder("n");
		dropLast.setDropLast(true);
		MergePipeline pipeline = new MergePipeline(new RowPipelineStage[] { new StringOneHotEncoder("s"),
				new RowOneHotEncoder("n"), dropLast, new RowStringIndexer("s"),
				new TransformToVector(new String[] { "d1", "d2" }), new CategoryChoose("m", "select label from labels"),
				new NoneStage("v") });
		pipeline.fit(data);

		// 18 = 3 labels of s + 4 values of n + 3 for n with the last dropped + 1 index + d1 and d2
		// + 3 map labels + 2 components of v.
		assertEquals(18, pipeline.resultLength());
		// rarer labels first: c, b, a
		assertEquals(Vectors.dense(0, 1, 0, 0, 1, 0, 0, 0, 1, 0, 1, 2, 20, 1, 0, 3, 1, 1),
				pipeline.transform(data.collectAsList().get(1)));
		assertEquals(keys("s_c", "s_b", "s_a", "n_0", "n_1", "n_2", "n_3", "n_0", "n_1", "n_2", "s", "d1", "d2",
				"m_x", "m_y", "m_z", "v0", "v1"), pipeline.inputsForOutputs());

		// unseen labels and keys give zeros; the dropped last value too, and the indexer gives
		// the label count
		Row unseen = row(0.0, "q", 3, 1.0, 2.0, Vectors.dense(5, 6), Vectors.dense(0, 0), map("q", 1.0));
		// Traced: "q" gives zeros; n=3 gives 0,0,0,1 but 0,0,0 once dropped; the index is 3; then
		// 1 and 2; key "q" gives zeros; v gives 5 and 6.
		assertEquals(Vectors.dense(0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 3, 1, 2, 0, 0, 0, 5, 6), pipeline.transform(unseen));
	}

	/**
	 * An int column is read as its text, as fit casts it: 2 and 3 occur once, 0 and 1 twice.
	 */
	@Test
	public void stringStagesReadOtherTypesAsText() throws Exception {
		StringOneHotEncoder encoder = new StringOneHotEncoder("n");
		RowStringIndexer indexer = new RowStringIndexer("n");
		encoder.fit(data);
		indexer.fit(data);
		for (Row row : data.collectAsList()) {
			// Values 2 and 3 occur once, so with rarer labels first they take positions 0 and 1 in
			// both the encoder and the indexer.
			boolean rare = row.getInt(2) >= 2;
			// The one-hot vector has a single nonzero entry, and its sparse index is the label's
			// position.
			assertEquals(rare, encoder.transform(row).toSparse().indices()[0] < 2);
			assertEquals(rare, indexer.transform(row).apply(0) < 2);
		}
	}

	@Test
	public void flowPipelineScalesThenNormalizes() throws Exception {
		FlowPipeline pipeline = new FlowPipeline(new TransformToVector(new String[] { "d1", "d2" }),
				new FlowPipelineStage[] { new RowStandardScaler("scaled"), new RowNormalizer("normalized") }, "label");
		pipeline.fit(data);

		assertEquals(2, pipeline.resultLength());
		// d2 is ten times d1, so both scale alike, and the unit vector is their diagonal
		Vector result = pipeline.transform(data.first());
		// Row 0 has d1=1 and d2=10. Each lies the same number of standard deviations below its
		// mean (3.5 and 35), so both scaled values are equal and negative, and normalizing them to
		// unit length gives -sqrt(0.5) twice.
		assertArrayEquals(new double[] { -Math.sqrt(0.5), -Math.sqrt(0.5) }, result.toArray(), 1e-12);
		assertEquals(keys("d1", "d2"), pipeline.inputsForOutputs());
	}

	@Test
	public void combinePipelineMeasuresSimilarity() throws Exception {
		RowPipelineStage[] vectors = { new NoneStage("v"), new NoneStage("w") };
		CombinePipeline pipeline = new CombinePipeline(new VectorSimilarity("v", "w"), vectors, "label");
		pipeline.fit(data);
		Row row = data.collectAsList().get(1);

		assertEquals(1, pipeline.resultLength());
		// the pairs give the cosine, a row the euclidean distance
		assertEquals(Math.sqrt(0.5), pipeline.transform(row).apply(0), 1e-12);
		assertEquals(Vectors.dense(1.0), new VectorSimilarity("v", "w").transform(row));
		// The single output depends on every component of both vectors.
		assertEquals(keys("v0,v1,w0,w1"), pipeline.inputsForOutputs());
	}

	/**
	 * Each input column gives a block of k+1 outputs, all computed from that column.
	 */
	@Test
	public void fmDimensionReducerNamesTheInputsOfEachBlock() throws Exception {
		CombinePipeline pipeline = new CombinePipeline(new FMDimensionReducer(new String[] { "v", "w" }, "label"),
				new RowPipelineStage[] { new NoneStage("v"), new NoneStage("w") }, "label");
		pipeline.fit(data);
		// 22 outputs from two input columns means blocks of 11, that is k+1 with k=10.
		assertEquals(22, pipeline.resultLength());
		assertEquals(22, pipeline.transform(data.first()).size());
		// Inside the pipeline the names come from the NoneStage outputs (v0); the bare reducer
		// below names them v_0.
		assertEquals(repeat(keys("v0,v1", "w0,w1"), 11), pipeline.inputsForOutputs());

		FMDimensionReducer reducer = new FMDimensionReducer(new String[] { "v", "w" }, "label");
		reducer.fit(data);
		assertEquals(repeat(keys("v_0,v_1", "w_0,w_1"), 11), reducer.inputsForOutputs());
	}

	@Test
	public void cumulativePipelineSumsStagesOfOneLength() throws Exception {
		CumulativePipeline pipeline = new CumulativePipeline(
				new RowPipelineStage[] { new NoneStage("v"), new NoneStage("w") });
		pipeline.fit(data);
		assertEquals(2, pipeline.resultLength());
		// Row 1: v=(1,1) plus w=(1,0) gives (2,1); output i sums output i of every stage.
		assertEquals(Vectors.dense(2, 1), pipeline.transform(data.collectAsList().get(1)));
		assertEquals(keys("v0,w0", "v1,w1"), pipeline.inputsForOutputs());

		try {
			// Two outputs against three (a repeated column still counts), so fit throws.
			new CumulativePipeline(new RowPipelineStage[] { new NoneStage("v"),
					new TransformToVector(new String[] { "d1", "d2", "d1" }) }).fit(data);
			fail();
		} catch (Exception e) {
			assertEquals("cumulative pipeline different length of stages result", e.getMessage());
		}
	}

	@Test
	public void word2VecStagesLookUpWords() throws Exception {
		RowWord2Vec word2Vec = new RowWord2Vec("s", "select words from sentences");
		word2Vec.setVectorSize(5);
		word2Vec.fit(data);
		Word2VecModel model = word2Vec.getModel();
		// Row 0 has s="a", so the stage returns the model's vector for "a".
		assertEquals(model.transform("a"), word2Vec.transform(data.first()));
		// The vector columns can be null, since this stage reads only s, and the word "q" outside
		// the corpus gives zeros.
		Row unknown = row(0.0, "q", 0, 0.0, 0.0, null, null, map());
		assertEquals(Vectors.zeros(5), word2Vec.transform(unknown));
		assertEquals(repeat(keys("s"), 5), word2Vec.inputsForOutputs());
		// a stage given the model takes its vector length from it
		RowWord2Vec given = new RowWord2Vec("s", model);
		// No fit and no setVectorSize here; the length 5 comes from the given model.
		assertEquals(5, given.resultLength());
		assertEquals(Vectors.zeros(5), given.transform(unknown));

		// the mean of the words' vectors, or with weights their weighted mean
		WordsMapCombiner combiner = new WordsMapCombiner("m", model);
		combiner.setVectorSize(5);
		double[] x = model.transform("x").toArray();
		double[] z = model.transform("z").toArray();
		Row row = data.collectAsList().get(1);
		// Row 1 has m={x:1, z:3}; without weights both words count once, so each component is
		// (x+z)/2. Only components 0 and 4 are compared.
		assertArrayEquals(new double[] { (x[0] + z[0]) / 2, (x[4] + z[4]) / 2 },
				pick(combiner.transform(row)), 1e-6);
		combiner.setWeightFlag(true);
		// With weights the map values weigh the words: (1*x + 3*z)/(1+3).
		assertArrayEquals(new double[] { (x[0] + 3 * z[0]) / 4, (x[4] + 3 * z[4]) / 4 },
				pick(combiner.transform(row)), 1e-6);
		// Row 2 has an empty map and gets a zero vector.
		assertEquals(Vectors.zeros(5), combiner.transform(data.collectAsList().get(2)));
	}

	private static double[] pick(Vector vec) {
		return new double[] { vec.apply(0), vec.apply(4) };
	}

	/**
	 * A label the query returns twice keeps its first index, and the outputs follow the indices.
	 */
	@Test
	public void categoryChooseIndexesLabelsInFirstSeenOrder() throws Exception {
		// c, a, c, b keeps c=0, a=1, b=2, leaving three outputs.
		labels("repeated", "c", "a", "c", "b");
		CategoryChoose choose = new CategoryChoose("m", "select label from repeated");
		choose.fit(data);
		assertEquals(3, choose.resultLength());
		// transform also takes a map directly: b's value 2.0 lands at index 2.
		assertEquals(Vectors.sparse(3, new int[] { 2 }, new double[] { 2.0 }), choose.transform(map("b", 2.0)));
		assertEquals(keys("m_c", "m_a", "m_b"), choose.inputsForOutputs());
	}

	@Test
	public void stagesRefuseOtherInputTypes() throws Exception {
		Row row = data.first();
		// Every stage points at the string column s; none is fitted, and some hold a null query or
		// model, so the expected messages show the type check fails first.
		RowPipelineStage[] stages = { new RowStandardScaler("s"), new RowNormalizer("s"), new NoneStage("s"),
				new CategoryChoose("s", null), new WordsMapCombiner("s", (Word2VecModel) null),
				new VectorSimilarity("s", "v"), new FMDimensionReducer(new String[] { "s" }, "label") };
		String[] messages = { "standardscaler input error", "normalizer input error", "nonestage input error",
				"categorychoose input error", "WordsMapCombiner input error", "VectorSimilarity input error",
				"FMDimensionReducer input error" };
		for (int i = 0; i < stages.length; i++) {
			try {
				stages[i].transform(row);
				fail(messages[i]);
			} catch (Exception e) {
				// Only the prefix is fixed, since a message may go on with more detail.
				assertTrue(e.getMessage(), e.getMessage().startsWith(messages[i]));
			}
		}
		RowPipelineStage[] fitted = { new NoneStage("s"), new RowNormalizer("s"), new VectorSimilarity("s", "v") };
		String[] fitMessages = { "NoneStage fit input error", "normalizer fit input error",
				"VectorSimilarity fit input error" };
		for (int i = 0; i < fitted.length; i++) {
			try {
				fitted[i].fit(data);
				fail(fitMessages[i]);
			} catch (Exception e) {
				assertEquals(fitMessages[i], e.getMessage());
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Test
	public void operatorsPickKnownNamesAndSum() {
		PickSome pickSome = new PickSome("select label from labels");
		pickSome.fit(data);
		// y maps to index 1 and x to index 0, "q" is not a label and is dropped, and input order
		// is kept.
		assertEquals(Arrays.asList(new Tuple2<Integer, Double>(1, 2.0), new Tuple2<Integer, Double>(0, 3.0)),
				pickSome.operate(new Tuple2[] { new Tuple2<String, Double>("y", 2.0),
						new Tuple2<String, Double>("q", 1.0), new Tuple2<String, Double>("x", 3.0) }));
		assertEquals(3.5, new PlusOperator().operate(new Double[] { 1.0, 2.5 }), 0);
	}
}
