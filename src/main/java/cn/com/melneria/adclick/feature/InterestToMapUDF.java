/*
 * Converts an array of structs with string "id" and double "pv" fields into a Java map from id to
 * pv.
 */
package cn.com.melneria.adclick.feature;

import java.util.HashMap;
import java.util.Map;

import org.apache.spark.sql.Row;
import org.apache.spark.sql.api.java.UDF1;

import scala.collection.Seq;

public class InterestToMapUDF implements UDF1<Seq<Row>, Map<String,Double>>{
	private static final long serialVersionUID = 1L;
	
	@Override
	public Map<String, Double> call(Seq<Row> interests) throws Exception {
		Map<String,Double> result = new HashMap<String,Double>(); 
		// A null array gives an empty map instead of failing.
		if(interests == null){
			return result;
		}
		for(int i=0;i<interests.size();i++){
			Row row = interests.apply(i);
			// If an id repeats, the later pv replaces the earlier one.
			result.put(row.getString(row.fieldIndex("id")), row.getDouble(row.fieldIndex("pv")));
		}
		return result;
	}

}
