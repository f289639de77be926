/*
 * Fits an ordinary StringIndexer and wraps the model as StringIndexerModel4Vec.
 */
package cn.com.melneria.adclick.feature;

import org.apache.spark.ml.feature.StringIndexer;
import org.apache.spark.sql.Dataset;

public class StringIndexer4Vec extends StringIndexer {

	private static final long serialVersionUID = 379190060210475818L;
	
	@Override
	public StringIndexerModel4Vec fit(Dataset<?> input){
		return StringIndexerModel4Vec.to4vec(super.fit(input));
	}
}
