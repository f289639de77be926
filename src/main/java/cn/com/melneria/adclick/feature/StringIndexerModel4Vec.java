/*
 * Indexes string labels with a map built from the fitted labels. Any unseen label gets index
 * labels.length. transform(Dataset) applies this through the registered "indexer" UDF, and the
 * single-string transform gives the same lookup on the driver.
 */
package cn.com.melneria.adclick.feature;

import java.util.HashMap;
import java.util.Map;

import org.apache.spark.api.java.function.FilterFunction;
import org.apache.spark.ml.feature.StringIndexerModel;
import org.apache.spark.ml.param.ParamMap;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.api.java.UDF1;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.DataTypes;

public class StringIndexerModel4Vec extends StringIndexerModel {
	
/**
 * Unseen labels map to labelToIndex.size(), which is one past the last index unless labels repeat.
 */
public class IndexerUDF implements UDF1<String, Integer>{

		private static final long serialVersionUID = 1L;

		@Override
		public Integer call(String label) throws Exception {
			if(labelToIndex.containsKey(label)){
				return labelToIndex.get(label);
			}
			return labelToIndex.size();
		}

	}
	
	private static final long serialVersionUID = 1196776295094127540L;
	
	/**
	 * Maps each label to its position; if a label repeats, its later position wins.
	 */
	private Map<String,Integer> labelToIndex = new HashMap<String,Integer>();
	
	private int max_index = 0;
	
	public StringIndexerModel4Vec(String[] labels) {
		super(labels);
		max_index = labels.length;
		for(int i = 0;i< max_index;i++){
			labelToIndex.put(labels[i], i);
		}
	}
	
	public static StringIndexerModel4Vec to4vec(StringIndexerModel model){
		return model.copyValues(new StringIndexerModel4Vec(model.labels()),ParamMap.empty());
	}
	
	/**
	 * Example: labels [a, b] give "b" → 1 and "c" → 2.
	 */
	public int transform(String input){
		if(labelToIndex.containsKey(input)){
			return labelToIndex.get(input);
		}else{
			return max_index;
		}
	}
	
	public Dataset<Row> transform(Dataset<?> dataset){
		String inputcol = super.getInputCol();
		boolean inSchema = false;
		for(String fieldname:dataset.schema().fieldNames()){			
			if(fieldname.equals(inputcol)){
				inSchema = true;
				break;
			}
		}
		// Without the input column, the dataset is returned unchanged as a DataFrame.
		if(!inSchema){
			return dataset.toDF();
		}
		// Lets the parent check the schema; its result is not used.
		super.transformSchema(dataset.schema(), true);
		Dataset<Row> filteredDataset = dataset.toDF();
		
		// In skip mode, rows with unknown labels are dropped, so the index labels.length never
		// appears there.
		if("skip".equals(getHandleInvalid())){
			filteredDataset = filteredDataset.filter(new FilterFunction<Row>() {
			
				private static final long serialVersionUID = 1L;
	
				@Override
				public boolean call(Row row) throws Exception {
					if(labelToIndex.containsKey(row.getString(row.fieldIndex(inputcol)))){
						return true;
					}
					return false;
				}
			});
		}
		
		SparkSession spark = dataset.sparkSession();
		spark.udf().register("indexer", new IndexerUDF(), DataTypes.IntegerType);
		// Selects from filteredDataset with the columns of dataset, which the filter keeps. The
		// output is an integer index column with no label metadata.
		return filteredDataset.select(dataset.col("*"),
				functions.callUDF("indexer", dataset.col(inputcol).cast(DataTypes.StringType)).as(getOutputCol()));
	}
}
