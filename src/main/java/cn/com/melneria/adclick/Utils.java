/*
 * Static helpers that join Spark vectors and double arrays end to end, save and load
 * Java-serialized model objects on HDFS, on local disk or inside a zip archive, read a properties
 * file and shift yyyyMMdd date strings. Each method stands alone and needs no call order. An
 * object written by saveModelToHDFS is plain Java serialization, so it can come back through any
 * of the load methods that reach the same bytes.
 */
package cn.com.melneria.adclick;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.spark.mllib.linalg.SparseVector;
import org.apache.spark.mllib.linalg.Vector;
import org.apache.spark.mllib.linalg.Vectors;

import scala.Tuple2;

public class Utils {

	/**
	 * Each input's stored entries are shifted by the sizes of all the vectors before it. For
	 * example, with sizes 3 and 4, index 1 of the second vector lands at 4 and the result has size
	 * 7. An empty array gives a vector of size 0.
	 */
	public static Vector vectorConcat(Vector[] vecs) {
		List<Tuple2<Integer, Double>> tuples = new ArrayList<Tuple2<Integer, Double>>();
		int totalsize = 0;
		for (Vector vec : vecs) {
			int size = vec.size();
			int position = totalsize;
			totalsize += size;
			// Converting to sparse lets dense and sparse inputs go through the same index/value
			// loop.
			SparseVector sparse = vec.toSparse();
			int[] indices = sparse.indices();
			double[] values = sparse.values();
			for (int i = 0; i < indices.length; i++) {
				tuples.add(new Tuple2<Integer, Double>(position + indices[i], values[i]));
			}
		}
		return Vectors.sparse(totalsize, tuples);
	}

	/**
	 * copyOf both makes the result full length and fills its head with first. Each rest array is
	 * then copied at the running offset, so {1,2} with {3} and {4,5} gives {1,2,3,4,5}.
	 */
	public static double[] concatAll(double[] first, double[]... rest) {
		int totalLength = first.length;
		for (double[] array : rest) {
			totalLength += array.length;
		}
		double[] result = Arrays.copyOf(first, totalLength);
		int offset = first.length;
		for (double[] array : rest) {
			System.arraycopy(array, 0, result, offset, array.length);
			offset += array.length;
		}
		return result;
	}

	/**
	 * Writes the model with Java serialization, so it can be read back only by loadModelFromHDFS.
	 * The stream is closed before the FileSystem, an instance of its own and not the shared cached one.
	 */
	public static void saveModelToHDFS(Object model, Configuration hadoopConf, String modelPath) throws Exception {
		ObjectOutputStream oos = null;
		FileSystem fs = null;
		try {
			fs = FileSystem.newInstance(hadoopConf);
			oos = new ObjectOutputStream(fs.create(new Path(modelPath)));
			oos.writeObject(model);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (oos != null)
					oos.close();
				if (fs != null)
					fs.close();
			} catch (Exception e) {
				throw e;
			}
		}

	}

	/**
	 * FileSystem.get returns a cached instance that other callers may share, and only the object
	 * stream is closed here. A close failure is printed, not thrown, so a model already read is
	 * still returned.
	 */
	public static Object loadModelFromHDFS(String path, Configuration hadoopConf) throws Exception {
		Object result = null;
		ObjectInputStream ois = null;
		FileSystem fs = null;
		try {
			fs = FileSystem.get(hadoopConf);
			ois = new ObjectInputStream(fs.open(new Path(path)));
			result = ois.readObject();
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (ois != null) {
					ois.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;

	}

	/**
	 * The archive is walked as a stream to find the entry whose name equals modelPath exactly.
	 * That entry's bytes are then read through the ZipFile handle. If no name matches, or the
	 * stored object is null, the method throws an Exception naming both paths.
	 */
	public static Object loadModelFromZIP(String modelPath, String zipPath) throws Exception {
		Object result = null;
		ZipFile zf = new ZipFile(zipPath);
		InputStream in = new CheckedInputStream(new FileInputStream(zipPath), new Adler32());
		ZipInputStream zin = new ZipInputStream(in);
		ZipEntry ze;
		while ((ze = zin.getNextEntry()) != null) {
			if (ze.getName().equals(modelPath)) {
				ObjectInputStream ois = new ObjectInputStream(zf.getInputStream(ze));
				result = ois.readObject();
				ois.close();
			}
		}
		zin.closeEntry();
		zin.close();
		in.close();
		zf.close();
		if (result == null) {
			throw new Exception("load model from zip error --- model is null and zippath = " + zipPath
					+ " and modelpath = " + modelPath);
		}
		return result;

	}

	/**
	 * Same pattern as loadModelFromHDFS but on the local disk. Read and open errors propagate, and
	 * close errors are only printed.
	 */
	public static Object loadModelFromLocal(String path) throws Exception {
		Object result = null;
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(new FileInputStream(path));
			result = ois.readObject();
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (ois != null) {
					ois.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;

	}

	/**
	 * A null target returns false at once, so null elements are never matched. Otherwise
	 * target.equals is tried on each element in order.
	 */
	public static boolean arrayContain(Object[] array, Object target) {
		if (target == null) {
			return false;
		}
		for (Object obj : array) {
			if (target.equals(obj)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Any IOException from open, load or close reaches the caller, and the stream is closed in
	 * finally on both paths.
	 */
	public static Properties loadProperties(String configPath) throws IOException {
		Properties properties = new Properties();
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(new File(configPath)));
			properties.load(in);
		} catch (IOException e) {
			throw e;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					throw e;
				}
			}
		}
		return properties;
	}

	/**
	 * num may be negative or cross month and year ends because Calendar carries over; the last day
	 * of a month plus 1 gives the first of the next. A string not matching yyyyMMdd throws
	 * ParseException.
	 */
	public static String dateAdd(String date, int num) throws ParseException {
		DateFormat df = new SimpleDateFormat("yyyyMMdd");
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(df.parse(date));
		calendar.add(Calendar.DATE, num);
		return df.format(calendar.getTime());
	}

}
