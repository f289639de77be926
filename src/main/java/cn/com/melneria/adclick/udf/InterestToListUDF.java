/*
 * Spark UDF that turns an array of structs into the list of their "id" string fields, in array
 * order; a null array gives an empty list.
 */
package cn.com.melneria.adclick.udf;

import java.util.ArrayList;
import java.util.List;

import org.apache.spark.sql.Row;
import org.apache.spark.sql.api.java.UDF1;

import scala.collection.Seq;

public class InterestToListUDF implements UDF1<Seq<Row>, List<String>> {

	private static final long serialVersionUID = 923940092229665716L;

	@Override
	public List<String> call(Seq<Row> interests) throws Exception {
		List<String> result = new ArrayList<>();
		if (interests == null) {
			return result;
		}
		for (int i = 0; i < interests.size(); i++) {
			Row row = interests.apply(i);
			// Each struct must have an "id" field, otherwise fieldIndex throws.
			result.add(row.getString(row.fieldIndex("id")));
		}
		return result;
	}

}
