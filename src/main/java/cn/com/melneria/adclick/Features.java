/*
 * Wraps one sample as a Spark row with a fixed 18-field schema: two string-to-double maps, then
 * seven double columns, then nine string columns. The map constructor fills both the doubles and
 * the strings from one numeric map by field name, using 0 for missing keys. get and toString read
 * the row, which the no-argument constructor leaves null until setRow is called.
 */
package cn.com.melneria.adclick;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Map;

import org.apache.spark.sql.catalyst.expressions.GenericRowWithSchema;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.Metadata;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

import scala.collection.JavaConverters;

public class Features {

	private GenericRowWithSchema row;

	public GenericRowWithSchema getRow() {
		return row;
	}
	public void setRow(GenericRowWithSchema row) {
		this.row = row;
	}

	public Features() {
	}

	public Features(Map<String, Double> numericArgs, Map<String, Double> topinterests, Map<String, Double> categoryUV) {
		StructField topinterestsField = new StructField("topinterests",
				DataTypes.createMapType(DataTypes.StringType, DataTypes.DoubleType), true, Metadata.empty());
		StructField categoryUVField = new StructField("categoryUV",
				DataTypes.createMapType(DataTypes.StringType, DataTypes.DoubleType), true, Metadata.empty());

		StructField adClicknumField = new StructField("ad_clicknum", DataTypes.DoubleType, true, Metadata.empty());
		StructField adShownumField = new StructField("ad_shownum", DataTypes.DoubleType, true, Metadata.empty());
		StructField adposClicknumField = new StructField("adpos_clicknum", DataTypes.DoubleType, true, Metadata.empty());
		StructField adposShownumField = new StructField("adpos_shownum", DataTypes.DoubleType, true, Metadata.empty());
		StructField contentPriceField = new StructField("content_price", DataTypes.DoubleType, true, Metadata.empty());
		StructField adProductPriceField = new StructField("ad_product_price", DataTypes.DoubleType, true, Metadata.empty());
		StructField itemrsField = new StructField("itemrs", DataTypes.DoubleType, true, Metadata.empty());

		// Schema index where the string columns start. Indices 2 to 8 are doubles and 9 to 17 are
		// strings, so a new field must go in its group and this index must move with it.
		int doubleIndex = 9;
		StructField consumptionLevelField = new StructField("consumption_level", DataTypes.StringType, true, Metadata.empty());
		StructField hourField = new StructField("hour", DataTypes.StringType, true, Metadata.empty());
		StructField provinceIdField = new StructField("province_id", DataTypes.StringType, true, Metadata.empty());
		StructField adLabelField = new StructField("ad_label", DataTypes.StringType, true, Metadata.empty());
		StructField adCategoryIdField = new StructField("ad_category_id", DataTypes.StringType, true, Metadata.empty());
		StructField adBrandIdField = new StructField("ad_brand_id", DataTypes.StringType, true, Metadata.empty());
		StructField contentLabelField = new StructField("content_label", DataTypes.StringType, true, Metadata.empty());
		StructField contentCategoryIdField = new StructField("content_category_id", DataTypes.StringType, true, Metadata.empty());
		StructField contentBrandIdField = new StructField("content_brand_id", DataTypes.StringType, true, Metadata.empty());

		// Order matters: values are filled by position, with the maps at 0 and 1 and the rest
		// split at doubleIndex.
		StructField[] fields = { topinterestsField, categoryUVField,
				adClicknumField, adShownumField, adposClicknumField, adposShownumField,
				contentPriceField, adProductPriceField, itemrsField,
				consumptionLevelField, hourField, provinceIdField,
				adLabelField, adCategoryIdField, adBrandIdField,
				contentLabelField, contentCategoryIdField, contentBrandIdField};

		StructType schema = new StructType(fields);

		Object[] values = new Object[schema.size()];
		// Spark rows hold Scala maps, so each Java map is converted before it goes in.
		values[0] = JavaConverters.mapAsScalaMapConverter(topinterests).asScala();
		values[1] = JavaConverters.mapAsScalaMapConverter(categoryUV).asScala();


		// Missing double keys become 0.0, so a sample without ad_clicknum still gets a value.
		for(int i = 2; i < doubleIndex; ++ i) {
			String key = schema.apply(i).name();
			if(numericArgs.containsKey(key))
				values[i] = numericArgs.get(key);
			else
				values[i] = 0d;
		}


		// Pattern # with RoundingMode.DOWN drops the fraction toward zero. So 2021.0 becomes
		// "2021", 6.79 becomes "6", -2.7 becomes "-2", and a missing key becomes "0".
		DecimalFormat df = new DecimalFormat("#");
		df.setRoundingMode(RoundingMode.DOWN);
		for(int i = doubleIndex; i < schema.size(); ++ i) {
			String key = schema.apply(i).name();
			double value = 0d;
			if(numericArgs.containsKey(key))
				value = numericArgs.get(key);
			values[i] = df.format(value);
		}

		row = new GenericRowWithSchema(values, schema);
	}

	public Object get(String fieldname) {
		// An unknown field name makes fieldIndex throw rather than return null.
		return row.apply(row.fieldIndex(fieldname));
	}

	@Override
	public String toString() {
		return row.toString();
	}
}
