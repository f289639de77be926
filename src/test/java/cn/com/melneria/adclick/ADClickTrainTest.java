package cn.com.melneria.adclick;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Trains GBDT+LR with the shipped settings, models written to a temporary folder, then scores
 * Example's rows through ADClickPredict.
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

	/**
	 * Runs ADClickTrain.main on the given settings with every model path moved into the folder.
	 */
	public static Properties train(String config, TemporaryFolder folder) throws Exception {
		Properties properties = Utils.loadProperties(config);
		for (String key : properties.stringPropertyNames()) {
			if (key.endsWith("_model")) {
				String name = new File(properties.getProperty(key)).getName();
				properties.setProperty(key, new File(folder.getRoot(), name).getPath());
			}
		}
		File file = folder.newFile();
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, null);
		}
		ADClickTrain.main(new String[] { file.getPath() });
		return properties;
	}

	/**
	 * Each rate is a probability, and the rows do not all get the same one.
	 */
	public static void assertRates(double[] rates) {
		Set<Double> distinct = new HashSet<Double>();
		for (double rate : rates) {
			assertTrue(Arrays.toString(rates), rate > 0 && rate < 1);
			distinct.add(rate);
		}
		assertTrue(Arrays.toString(rates), distinct.size() > 1);
	}

	@Test
	public void trainsAndScoresExampleRows() throws Exception {
		ADClickPredict predict = new ADClickPredict(properties);
		double[] rates = new double[ROWS.length];
		for (int i = 0; i < ROWS.length; i++) {
			rates[i] = predict.predict(Example.initFeatures(ROWS[i]));
		}
		assertRates(rates);
	}
}
