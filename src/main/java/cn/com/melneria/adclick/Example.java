/*
 * Runs the predictor over sixteen hard-coded sample lines and prints each click rate next to its
 * line. initFeatures turns one tab-separated line into a Features row. Fixed JSON supplies the
 * interest map and default numbers, then chosen columns of the line overwrite them. patch is
 * separate and packs three model files into one archive.
 */
package cn.com.melneria.adclick;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Adler32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Example {

	public static void main(String[] args) {
		try {
			List<String> featureList = new ArrayList<String>();
			// Each line has eleven tab-separated fields. initFeatures parses fields 0, 2, 3, 4, 5,
			// 7, 8, 9 and 10 as doubles and never reads fields 1 and 6, so every parsed field must
			// be numeric.
			featureList.add("20190	雅阁	2023	20972	16.98	2014437	高尔夫	2022	20973	12.19	0.08415019470652473");
			featureList.add("20190	雅阁	2023	20972	16.98	2014550	凯美瑞	20210	20972	17.98	0.27730751078990706");
			featureList.add("20190	雅阁	2023	20972	16.98	20110530	绅宝D50	202814	20973	6.79	0.019658657746447414");
			featureList.add("20190	雅阁	2023	20972	16.98	20121704	睿骏CC	202124	20972	8.99	0.06228275126852238");
			
			featureList.add("2013524	奥迪A4L	2021	20972	29.28	2014437	高尔夫	2022	20973	12.19	0.07505727693931205");
			featureList.add("2013524	奥迪A4L	2021	20972	29.28	2014550	凯美瑞	20210	20972	17.98	0.1461683209890488");
			featureList.add("2013524	奥迪A4L	2021	20972	29.28	20110530	绅宝D50	202814	20973	6.79	0.013576221972785739");
			featureList.add("2013524	奥迪A4L	2021	20972	29.28	20121704	睿骏CC	202124	20972	8.99	0.04249909918872222");
			
			featureList.add("20110500	众泰Z560	202307	20972	7.58	2014437	高尔夫	2022	20973	12.19	0.010737005484465432");
			featureList.add("20110500	众泰Z560	202307	20972	7.58	2014550	凯美瑞	20210	20972	17.98	0.020680090326124737");
			featureList.add("20110500	众泰Z560	202307	20972	7.58	20110530	绅宝D50	202814	20973	6.79	0.02805339825619094");
			featureList.add("20110500	众泰Z560	202307	20972	7.58	20121704	睿骏CC	202124	20972	8.99	0.04926102728753339");
			
			featureList.add("20111262	新帝豪	20213	20973	6.98	2014437	高尔夫	2022	20973	12.19	0.03821672092217759");
			featureList.add("20111262	新帝豪	20213	20973	6.98	2014550	凯美瑞	20210	20972	17.98	0.0508382423125547");
			featureList.add("20111262	新帝豪	20213	20973	6.98	20110530	绅宝D50	202814	20973	6.79	0.043720863387761995");
			featureList.add("20111262	新帝豪	20213	20973	6.98	20121704	睿骏CC	202124	20972	8.99	0.07792054156593017");
			
			// Settings load from a path relative to the working directory. A failure here or in
			// any predict reaches the catch below, which prints it and ends the run.
			ADClickPredict predictor = new ADClickPredict("./res/config.properties");
			
			for(String featureStr : featureList) {
				Features features = initFeatures(featureStr);
				double clickrate = predictor.predict(features);
				System.out.println("predict --- " + clickrate + " --- " + featureStr);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static Features initFeatures(String featureStr) throws Exception {
		// 构造成topinterests
		ObjectMapper mapper = new ObjectMapper();
		// Fixed JSON for the interest map. The String round trip below turns each key and value
		// into String and Double.
		Map<?, ?> topinterestsMap = mapper.readValue("{\"20121704\":1.0, \"20234\":1.0}", Map.class);
		Map<String, Double> topinterests = new HashMap<String, Double>();
		for(Map.Entry<?, ?> entry : topinterestsMap.entrySet()) {
			topinterests.put(String.valueOf(entry.getKey()), Double.valueOf(String.valueOf(entry.getValue())));
		}
		// Left empty, so the row's categoryUV map has no entries.
		Map<String, Double> categoryMap = new HashMap<String, Double>();
		// Defaults for the numeric keys. Keys the line does not overwrite below, such as hour,
		// province_id, consumption_level and the show and click counts, keep these values. Integer
		// JSON values like 44 reach the map as 44.0 through the String round trip.
		Map<?,?> numericArgsMap = mapper.readValue("{\"ad_product_price\":6.789999961853027, \"content_brand_id\":2021.0, \"ad_shownum\":0.0, \"ad_clicknum\":0.0, \"province_id\":44, \"content_price\":29.280000686645508, \"ad_brand_id\":202814.0, \"hour\":10, \"content_category_id\":20972.0, \"consumption_level\":4, \"itemrs\":0.012111865500757248, \"ad_category_id\":20973.0, \"adpos_shownum\":8021.0, \"adpos_clicknum\":3.0}", Map.class);
		Map<String, Double> numericArgs = new HashMap<String, Double>();
		for(Map.Entry<?, ?> entry : numericArgsMap.entrySet()) {
			numericArgs.put(String.valueOf(entry.getKey()), Double.valueOf(String.valueOf(entry.getValue())));
		}
		String[] featureArr = featureStr.split("\t");
		// For the first sample, field 10 gives itemrs 0.08415019470652473 and field 7 gives
		// ad_brand_id 2022.0. content_label and ad_label are absent from the JSON and come only
		// from fields 0 and 5.
		numericArgs.put("itemrs", Double.valueOf(featureArr[10]));
		numericArgs.put("ad_product_price", Double.valueOf(featureArr[9]));
		numericArgs.put("ad_category_id", Double.valueOf(featureArr[8]));
		numericArgs.put("ad_brand_id", Double.valueOf(featureArr[7]));
		numericArgs.put("content_price", Double.valueOf(featureArr[4]));
		numericArgs.put("content_category_id", Double.valueOf(featureArr[3]));
		numericArgs.put("content_brand_id", Double.valueOf(featureArr[2]));
		numericArgs.put("content_label", Double.valueOf(featureArr[0]));
		numericArgs.put("ad_label", Double.valueOf(featureArr[5]));
		
		return new Features(numericArgs, topinterests, categoryMap);
	}
	
	/**
	 * Packs gbdt_model, lr_model and preprocess_model from a fixed Windows res directory into
	 * model.zip as three entries. Each file is copied in 1024-byte chunks straight to the
	 * ZipOutputStream, and an Adler32 checksum wraps the file stream. Closing zos at the end
	 * closes the underlying file stream too.
	 */
	public static void patch() throws IOException {
		CheckedOutputStream csum = new CheckedOutputStream(new FileOutputStream("E:\\workspace\\adclick\\res\\model.zip"), new Adler32()); 
	    ZipOutputStream zos = new ZipOutputStream(csum); 
	    BufferedOutputStream out = new BufferedOutputStream(zos);
	    int bufferLen = 1024;
	    byte[] data = new byte[bufferLen];
	    String model = "gbdt_model";
	    // Each entry is opened, filled, its input closed, then closed with closeEntry before the
	    // next putNextEntry.
	    zos.putNextEntry(new ZipEntry(model));
	    BufferedInputStream bis = new BufferedInputStream(new FileInputStream("E:\\workspace\\adclick\\res\\" + model));
	    int count;
	    while ((count = bis.read(data, 0, bufferLen)) != -1) {
	    	zos.write(data, 0, count);
	    }
	    bis.close();
	    zos.closeEntry();
	    model = "lr_model";
	    zos.putNextEntry(new ZipEntry(model));
	    bis = new BufferedInputStream(new FileInputStream("E:\\workspace\\adclick\\res\\" + model));
	    while ((count = bis.read(data, 0, bufferLen)) != -1) {
	    	zos.write(data, 0, count);
	    }
	    bis.close();
	    zos.closeEntry();
	    model = "preprocess_model";
	    zos.putNextEntry(new ZipEntry(model));
	    bis = new BufferedInputStream(new FileInputStream("E:\\workspace\\adclick\\res\\" + model));
	    while ((count = bis.read(data, 0, bufferLen)) != -1) {
	    	zos.write(data, 0, count);
	    }
	    bis.close();
	    zos.closeEntry();
	    zos.close();
	}
}
