package cn.com.melneria.adclick.mixexperts;

import cn.com.melneria.adclick.ADClickTrainTest;
import cn.com.melneria.adclick.Example;

import java.util.Properties;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Trains the mixture of experts with the shipped settings, then scores Example's rows.
 */
public class MixExpertsTrainTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void trainsAndScoresExampleRows() throws Exception {
		Properties properties = ADClickTrainTest.train("res/moe.properties", folder);
		MixExpertsPredictor predictor = new MixExpertsPredictor(properties, null);
		double[] rates = new double[ADClickTrainTest.ROWS.length];
		for (int i = 0; i < rates.length; i++) {
			rates[i] = predictor.predict(Example.initFeatures(ADClickTrainTest.ROWS[i]));
		}
		ADClickTrainTest.assertRates(rates);
	}
}
