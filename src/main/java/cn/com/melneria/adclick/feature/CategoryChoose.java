/*
 * Turns a column of string-to-double maps into one dense vector per row, with one slot for each
 * category. fit collects the category list from the "category" column, and it must run before any
 * transform, because categoryList is set only there. transformSchema adds the output column with
 * one nominal attribute per category. transform(Dataset) registers CategoryChooseUDF under
 * "categroychoose" and appends its result, so each row's map goes through the scala-map transform
 * and gets a slot for every position of categoryList.
 */
package cn.com.melneria.adclick.feature;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.spark.api.java.function.MapFunction;
import org.apache.spark.ml.Transformer;
import org.apache.spark.ml.attribute.Attribute;
import org.apache.spark.ml.attribute.AttributeGroup;
import org.apache.spark.ml.attribute.NominalAttribute;
import org.apache.spark.ml.linalg.Vector;
import org.apache.spark.ml.linalg.VectorUDT;
import org.apache.spark.ml.linalg.Vectors;
import org.apache.spark.ml.param.ParamMap;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.api.java.UDF1;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.Metadata;
import org.apache.spark.sql.types.StructType;

public class CategoryChoose extends Transformer implements Serializable{
	private static final long serialVersionUID = 1L;
	/**
	 * Holds the categories in the order fit collected them; duplicates are kept, and the vector
	 * size and slot positions come from this list.
	 */
	private List<String> categoryList;
	private String inputCol;
	private String outputCol;

	
	/**
	 * Lets Spark call the scala-map transform of the enclosing instance, so the UDF sees whatever
	 * categoryList that instance holds.
	 */
	public class CategoryChooseUDF implements UDF1<scala.collection.immutable.Map<String,Double>, Vector>{
		private static final long serialVersionUID = 1L;
		@Override
		public Vector call(scala.collection.immutable.Map<String, Double> input) throws Exception {
			return transform(input);
		}
	}
	
	/**
	 * Reads every row's "category" string onto the driver; any other columns of the input are
	 * ignored.
	 */
	public void fit(Dataset<Row> input){
		categoryList = input.map(new MapFunction<Row, String>() {
			private static final long serialVersionUID = 1L;
			public String call(Row value) throws Exception {
				return value.getString(value.fieldIndex("category"));
			}
		}, Encoders.STRING()).collectAsList();
	}
	
	/**
	 * Slot i takes the value for categoryList[i], or 0.0 when the key is absent; with categories
	 * [a,b,c] and input {b=2.0, z=9.0} the result is [0.0, 2.0, 0.0], and z is dropped.
	 */
	public Vector transform(Map<String,Double> input){
		int size = categoryList.size();
		double[] result = new double[size];
		for(int i=0;i<size;i++){
			result[i] = input.containsKey(categoryList.get(i))?input.get(categoryList.get(i)):0.0;
		}
		return Vectors.dense(result);
	}
	
	/**
	 * Same mapping as the java.util.Map overload, but for the scala maps Spark passes into the
	 * UDF.
	 */
	public Vector transform(scala.collection.immutable.Map<String,Double> input){
		int size = categoryList.size();
		double[] result = new double[size];
		for(int i=0;i<size;i++){
			result[i] = input.contains(categoryList.get(i))?input.apply(categoryList.get(i)):0.0;
		}
		return Vectors.dense(result);
	}
	
	
	public StructType transformSchema(StructType schema){
		DataType inputDataType = schema.apply(schema.fieldIndex(inputCol)).dataType();
		// When the input column is not map<string,double>, the schema comes back unchanged and no
		// output column is added.
		if(!inputDataType.sameType(DataTypes.createMapType(DataTypes.StringType, DataTypes.DoubleType))){
			return schema;
		}
		
		// An output column that already exists is left as it is, and no attributes are added.
		for(String fieldname:schema.fieldNames()){
			if(fieldname.equals(outputCol)){
				return schema;
			}
		}
		StructType newSchema = schema.copy(schema.fields());
		int size = categoryList.size();
		Attribute[] outputAttrs = new Attribute[size];
		for(int i=0;i<size;i++){
			// Attributes are named by position "0", "1", …, not by category string.
			outputAttrs[i]=NominalAttribute.defaultAttr().withName(String.valueOf(i));
		}
		AttributeGroup outputAttrGroup = new AttributeGroup(outputCol,outputAttrs);
		newSchema = newSchema.add(outputAttrGroup.toStructField());
		return newSchema;
	}
	
	/**
	 * Reads the output attribute metadata from the schema built by transformSchema and attaches it
	 * to the new column.
	 */
	public Dataset<Row> transform(Dataset<?> input){
		StructType newSchema = transformSchema(input.schema());
		AttributeGroup outputAttrGroup = AttributeGroup.fromStructField(newSchema.apply(outputCol));
		Metadata metadata = outputAttrGroup.toMetadata();
		
		SparkSession spark = input.sparkSession();
		// Registers the UDF in the session on every call, so the name refers to this instance's
		// category list.
		spark.udf().register("categroychoose", new CategoryChooseUDF(), new VectorUDT());
		return input.select(input.col("*"),functions.callUDF("categroychoose", input.col(inputCol)).as(getOutputCol(), metadata));
	}
	
	public String getInputCol() {
		return inputCol;
	}

	public void setInputCol(String inputCol) {
		this.inputCol = inputCol;
	}

	public String getOutputCol() {
		return outputCol;
	}

	public void setOutputCol(String outputCol) {
		this.outputCol = outputCol;
	}

	
	/**
	 * The categories and columns are plain fields, not params, so the copy takes them over itself.
	 */
	@Override
	public Transformer copy(ParamMap paramMap) {
		CategoryChoose copy = new CategoryChoose();
		copy.categoryList = categoryList;
		copy.inputCol = inputCol;
		copy.outputCol = outputCol;
		return copy;
	}


	@Override
	public String uid() {
		return null;
	}

}
