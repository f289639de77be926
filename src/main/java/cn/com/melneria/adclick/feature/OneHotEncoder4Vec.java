/*
 * One-hot encodes a numeric column into sparse vectors of a fixed size. transform(Dataset) takes
 * the size from the parent's output metadata, or else from the column maximum, and stores it in
 * size. Both the UDF and transform(int) then read that field.
 */
package cn.com.melneria.adclick.feature;

import org.apache.spark.ml.attribute.Attribute;
import org.apache.spark.ml.attribute.AttributeGroup;
import org.apache.spark.ml.attribute.BinaryAttribute;
import org.apache.spark.ml.feature.OneHotEncoder;
import org.apache.spark.ml.linalg.Vector;
import org.apache.spark.ml.linalg.VectorUDT;
import org.apache.spark.ml.linalg.Vectors;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.api.java.UDF1;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.Metadata;

public class OneHotEncoder4Vec extends OneHotEncoder{
	private static final long serialVersionUID = 1L;

	/**
	 * Truncates the value to an int index; values at or above size become an all-zero vector.
	 */
	public class OneHotEncoderUDF implements UDF1<Double,Vector>{

		private static final long serialVersionUID = 1L;

		@Override
		public Vector call(Double value) throws Exception {
			double[] onevalue = new double[]{1.0};
			int[] index = new int[]{value.intValue()};
			Vector result;
			// With size 4, value 2.0 gives a 1.0 at index 2, while 4.0 gives an empty vector of
			// length 4.
			if(value < size){
				result = Vectors.sparse(size,index, onevalue);
			}else{
				result = Vectors.sparse(size,new int[0],new double[0]);
			}
			return result;
		}
		
	}
	
	/**
	 * Encodes a single index on the driver, using the size set by an earlier dataset transform.
	 */
	public Vector transform(int input){
		double[] onevalue = new double[]{1.0};
		int[] index = new int[]{input};
		Vector result;
		if(input < size){
			result = Vectors.sparse(size,index, onevalue);
		}else{
			result = Vectors.sparse(size,new int[0],new double[0]);
		}
		return result;
	}
	
	/**
	 * Stays -1 until a dataset transform sets it.
	 */
	private int size = -1;
	
	public Dataset<Row> transform(Dataset<?> dataset){
		String inputColName = super.getInputCol();
		String outputColName = super.getOutputCol();
		boolean shouldDropLast = super.getDropLast();
		AttributeGroup outputAttrGroup = AttributeGroup.fromStructField(super.transformSchema(dataset.schema()).apply(outputColName));
		// The size is computed only when the metadata gives no attribute count, and the first
		// computed size is kept for later calls; otherwise it is the metadata's count.
		if(outputAttrGroup.size() < 0){
			if(size<0){
				// Example: maximum 4.0 gives size 4 with dropLast, so index 4 encodes as all
				// zeros; without dropLast, size is 5.
				double maxAttr = dataset.groupBy().agg(functions.max(dataset.col(inputColName).cast(DataTypes.DoubleType))).first().getDouble(0);
				int numAttrs = (int) maxAttr;
				if(!shouldDropLast){
					numAttrs += 1;
				}
				size = numAttrs;
			}
			Attribute[] outputAttrs = new Attribute[size];
			for(int i=0;i<size;i++){
				outputAttrs[i] = BinaryAttribute.defaultAttr().withName(String.valueOf(i));
			}
			outputAttrGroup = new AttributeGroup(outputColName,outputAttrs);
		}else{
			size = outputAttrGroup.size();
		}
		Metadata metadata = outputAttrGroup.toMetadata();
		SparkSession spark = dataset.sparkSession();
		// The UDF reads size from this instance, so it uses the value just computed.
		spark.udf().register("ohencoder", new OneHotEncoderUDF(), new VectorUDT());
		return dataset.select(dataset.col("*"),
				functions.callUDF("ohencoder", dataset.col(inputColName).cast(DataTypes.DoubleType)).as(getOutputCol(), metadata));
	}
	
	/**
	 * Returns -1 before any dataset transform.
	 */
	public int size(){
		return this.size;
	}
}
