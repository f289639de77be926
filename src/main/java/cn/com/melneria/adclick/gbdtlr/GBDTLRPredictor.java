/*
 * Scores an ad click rate by chaining loaded models. Preprocessing stages turn a Features record
 * into a dense vector, Formula.gbdtApply maps that vector to leaf indicators, and a logistic
 * regression turns those into a probability. Every constructor ends in initial, which stores the
 * properties, loads each model through loadModel and binds the preprocessing stages to fields by
 * list position. The file_system property decides whether models come from local files, a zip
 * archive or HDFS.
 */
package cn.com.melneria.adclick.gbdtlr;

import cn.com.melneria.adclick.Features;
import cn.com.melneria.adclick.Predictor;
import cn.com.melneria.adclick.Utils;
import cn.com.melneria.adclick.feature.CategoryChoose;
import cn.com.melneria.adclick.feature.OneHotEncoder4Vec;
import cn.com.melneria.adclick.feature.StringIndexerModel4Vec;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.spark.ml.PipelineStage;
import org.apache.spark.mllib.classification.LogisticRegressionModel;
import org.apache.spark.mllib.linalg.Vector;
import org.apache.spark.mllib.linalg.Vectors;
import org.apache.spark.mllib.tree.model.GradientBoostedTreesModel;

import scala.collection.JavaConverters;

public class GBDTLRPredictor extends Predictor {
	/**
	 * lrModel's weights must fit the vector length gbdtApply derives from these trees' depths.
	 */
	private GradientBoostedTreesModel gbdtModel;
	private LogisticRegressionModel lrModel;
	private CategoryChoose categoryChoose;
	/**
	 * Each indexer's output on a field's string value goes straight into the encoder for that
	 * field, and the resulting vector joins the features.
	 */
	private StringIndexerModel4Vec hourIndexerModel;
	private StringIndexerModel4Vec provinceIdIndexerModel;
	private StringIndexerModel4Vec contentLabelIndexerModel;
	private StringIndexerModel4Vec contentCategoryIdIndexerModel;
	private StringIndexerModel4Vec contentBrandIdIndexerModel;
	private StringIndexerModel4Vec adLabelIndexerModel;
	private StringIndexerModel4Vec adCategoryIdIndexerModel;
	private StringIndexerModel4Vec adBrandIdIndexerModel;
	private OneHotEncoder4Vec hourEncoder;
	private OneHotEncoder4Vec provinceIdEncoder;
	private OneHotEncoder4Vec contentLabelEncoder;
	private OneHotEncoder4Vec contentCategoryIdEncoder;
	private OneHotEncoder4Vec contentBrandIdEncoder;
	private OneHotEncoder4Vec adLabelEncoder;
	private OneHotEncoder4Vec adCategoryIdEncoder;
	private OneHotEncoder4Vec adBrandIdEncoder;
	
	/**
	 * Reads properties from the path and continues in the properties constructor.
	 */
	public GBDTLRPredictor(String configPath) throws Exception {
		this(Utils.loadProperties(configPath));
	}
	
	public GBDTLRPredictor(Properties properties) throws Exception {
		super(properties);
		initial(getProperties());
	}
	
	public GBDTLRPredictor(String configPath, Configuration hdfsconf) throws Exception {
		this(Utils.loadProperties(configPath), hdfsconf);
	}
	
	public GBDTLRPredictor(Properties properties, Configuration hdfsconf) throws Exception {
		super(properties, hdfsconf);
		initial(getProperties());
	}
	
	/**
	 * 执行预测
	 * @param features
	 * @return
	 */
	@Override
	public double predict(Features features) {
		// Preprocessing sits outside the try, so a missing or mistyped feature reaches the caller
		// as an exception instead of a zero score.
		Vector featureVec = preprocess2Vector(features);
		double clickrate = 0D;
		try {
			// A failure in the tree step prints its trace and leaves the score at 0.
			clickrate = lrModel.predict(Formula.gbdtApply(featureVec, gbdtModel));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return clickrate;
	}
	
	/**
	 * Applies the same category selection that preprocess2Vector uses for topinterests and
	 * categoryUV, but to a plain Java map.
	 */
	public Vector chooseCategories(Map<String, Double> categoryMap) {
		return Vectors.fromML(categoryChoose.transform(categoryMap));
	}
	
	/**
	 * 数据预处理及格式转换
	 * @param features
	 * @return feature vector
	 */
	private Vector preprocess2Vector(Features features) {
		/*** category choose ***/
		Vector topinterestVec = Vectors.fromML(categoryChoose.transform(JavaConverters.mapAsJavaMapConverter((scala.collection.Map<String, Double>) features.get("topinterests")).asJava()));
		// Both features arrive as Scala maps and are converted to Java maps before selection, so a
		// null or non-map value fails here.
		Vector categoryUVVec = Vectors.fromML(categoryChoose.transform(JavaConverters.mapAsJavaMapConverter((scala.collection.Map<String, Double>) features.get("categoryUV")).asJava()));
		
		// Eight numeric values open the vector. A null here fails on unboxing, and
		// consumption_level is parsed from a string, so non-numeric text throws
		// NumberFormatException.
		double[] values = {(Double) features.get("ad_product_price"),
				(Double) features.get("content_price"),
				(Double) features.get("ad_shownum"),
				(Double) features.get("ad_clicknum"),
				(Double) features.get("adpos_shownum"),
				(Double) features.get("adpos_clicknum"),
				(Double) features.get("itemrs"),
				Double.valueOf((String) features.get("consumption_level"))
		};
		
		/*** string indexer & encoder ***/
		Vector hourVec = Vectors.fromML(hourEncoder.transform(hourIndexerModel.transform(String.valueOf(features.get("hour")))));
		// String.valueOf turns a missing value into the text "null", which the indexer then
		// receives like any other value.
		Vector provinceIdVec = Vectors.fromML(provinceIdEncoder.transform(provinceIdIndexerModel.transform(String.valueOf(features.get("province_id")))));
		Vector contentCategoryIdVec = Vectors.fromML(contentCategoryIdEncoder.transform(contentCategoryIdIndexerModel.transform(String.valueOf(features.get("content_category_id")))));
		Vector contentBrandIdVec = Vectors.fromML(contentBrandIdEncoder.transform(contentBrandIdIndexerModel.transform(String.valueOf(features.get("content_brand_id")))));
		Vector adCategoryIdVec = Vectors.fromML(adCategoryIdEncoder.transform(adCategoryIdIndexerModel.transform(String.valueOf(features.get("ad_category_id")))));
		Vector adBrandIdVec = Vectors.fromML(adBrandIdEncoder.transform(adBrandIdIndexerModel.transform(String.valueOf(features.get("ad_brand_id")))));
		
		// This order fixes each feature's position. The trees pick features by index through
		// split.feature(), so reordering or resizing any segment shifts every later index.
		double[] result = Utils.concatAll(values,
				topinterestVec.toArray(),
				categoryUVVec.toArray(),
				hourVec.toArray(),
				provinceIdVec.toArray(),
				contentCategoryIdVec.toArray(),
				contentBrandIdVec.toArray(),
				adCategoryIdVec.toArray(),
				adBrandIdVec.toArray());
		
		return Vectors.dense(result);
	}
	
	/**
	 * 初始化预测器
	 * @param properties
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void initial(Properties properties) throws Exception {
		// Must come first, because loadModel reads file_system and zip_path from getProperties(),
		// not from this argument.
		super.setProperties(properties);
		
		if ("HDFS".equals(properties.getProperty("file_system", "local")) && getHdfsconf() == null) {
			throw new Exception("file_system is HDFS, but hdfsconf is null.");
		}
		
		/* load gbdt model */
		gbdtModel = (GradientBoostedTreesModel) loadModel(properties.getProperty("gbdt_model"));
		
		/* load lr model */
		lrModel = (LogisticRegressionModel) loadModel(properties.getProperty("lr_model"));
		// Without a threshold, predict returns the probability itself instead of a 0/1 label.
		lrModel.clearThreshold();
		
		/* load preprocess model */
		List<PipelineStage> transformerList = (List<PipelineStage>) loadModel(properties.getProperty("preprocess_model"));
		
		// The preprocessing model must be a 17-stage list: the selector first, then an indexer and
		// encoder pair per field. Any other order fails with ClassCastException.
		categoryChoose = (CategoryChoose) transformerList.get(0); // 类别选择器
		hourIndexerModel = (StringIndexerModel4Vec) transformerList.get(1);
		hourEncoder = (OneHotEncoder4Vec) transformerList.get(2);
		provinceIdIndexerModel = (StringIndexerModel4Vec) transformerList.get(3);
		provinceIdEncoder = (OneHotEncoder4Vec) transformerList.get(4);
		contentLabelIndexerModel = (StringIndexerModel4Vec) transformerList.get(5);
		contentLabelEncoder = (OneHotEncoder4Vec) transformerList.get(6);
		contentCategoryIdIndexerModel = (StringIndexerModel4Vec) transformerList.get(7);
		contentCategoryIdEncoder = (OneHotEncoder4Vec) transformerList.get(8);
		contentBrandIdIndexerModel = (StringIndexerModel4Vec) transformerList.get(9);
		contentBrandIdEncoder = (OneHotEncoder4Vec) transformerList.get(10);
		adLabelIndexerModel = (StringIndexerModel4Vec) transformerList.get(11);
		adLabelEncoder = (OneHotEncoder4Vec) transformerList.get(12);
		adCategoryIdIndexerModel = (StringIndexerModel4Vec) transformerList.get(13);
		adCategoryIdEncoder = (OneHotEncoder4Vec) transformerList.get(14);
		adBrandIdIndexerModel = (StringIndexerModel4Vec) transformerList.get(15);
		adBrandIdEncoder = (OneHotEncoder4Vec) transformerList.get(16);
	}
	
	/**
	 * 加载模型文件
	 * @param path
	 * @return
	 * @throws Exception
	 */
	private Object loadModel(String path) throws Exception {
		// When file_system is unset it means local. zip matches in any case, and every other value
		// loads from HDFS with the base class configuration.
		String fileSystem = getProperties().getProperty("file_system", "local");
		if ("local".equals(fileSystem)) {
			return Utils.loadModelFromLocal(path);			
		} else if ("zip".equalsIgnoreCase(fileSystem)) {
			return Utils.loadModelFromZIP(path, getProperties().getProperty("zip_path"));
		} else {
			return Utils.loadModelFromHDFS(path, getHdfsconf());
		}
	}
}
