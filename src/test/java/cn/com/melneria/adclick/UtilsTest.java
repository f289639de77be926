/*
 * Checks Utils' static helpers on small fixed inputs: vector and array concatenation, date
 * shifting, array membership and property loading.
 */
package cn.com.melneria.adclick;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.spark.mllib.linalg.Vector;
import org.apache.spark.mllib.linalg.Vectors;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void vectorConcatShiftsEachVectorBySizesBeforeIt() {
		Vector result = Utils.vectorConcat(new Vector[] { Vectors.dense(1, 0, 2),
				Vectors.sparse(4, new int[] { 1 }, new double[] { 5 }), Vectors.dense(7) });
		// Sizes 3, 4 and 1 give offsets 0, 3 and 7: the sparse 5 at index 1 lands at 4, the 7
		// lands at 7, the dense zero is dropped, and the total size is 8.
		assertEquals(Vectors.sparse(8, new int[] { 0, 2, 4, 7 }, new double[] { 1, 2, 5, 7 }), result);
	}

	@Test
	public void concatAllJoinsArraysInOrder() {
		assertArrayEquals(new double[] { 1, 2, 3, 4, 5 },
				Utils.concatAll(new double[] { 1, 2 }, new double[0], new double[] { 3 }, new double[] { 4, 5 }), 0);
	}

	@Test
	public void dateAddCrossesMonthEnds() throws Exception {
		// 2024 is a leap year, so two days after 28 February is 1 March.
		assertEquals("20240301", Utils.dateAdd("20240228", 2));
		assertEquals("20231231", Utils.dateAdd("20240101", -1));
	}

	@Test
	public void arrayContainNeverFindsNull() {
		assertTrue(Utils.arrayContain(new Object[] { "a", 1 }, 1));
		assertFalse(Utils.arrayContain(new Object[] { "a", 1 }, "b"));
		// A null target is not found even when the array holds null.
		assertFalse(Utils.arrayContain(new Object[] { "a", null }, null));
	}

	@Test
	public void loadPropertiesReadsAFile() throws Exception {
		File file = folder.newFile();
		try (OutputStream out = new FileOutputStream(file)) {
			// The spaces around = on the second line are stripped by the properties format.
			out.write("label_col=click\ntraindate = 20190101\n".getBytes("UTF-8"));
		}
		Properties properties = Utils.loadProperties(file.getPath());
		assertEquals("click", properties.getProperty("label_col"));
		assertEquals("20190101", properties.getProperty("traindate"));
	}
}
