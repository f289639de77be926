/*
 * Fits an ordinary StandardScaler and wraps the result as StandardScalerModel4Vec.
 */
package cn.com.melneria.adclick.feature;

import org.apache.spark.ml.feature.StandardScaler;
import org.apache.spark.sql.Dataset;

public class StandardScaler4Vec extends StandardScaler {

	private static final long serialVersionUID = -2366690559659468363L;

	@Override
	public StandardScalerModel4Vec fit(Dataset<?> input){
		return StandardScalerModel4Vec.to4vec(super.fit(input));
	}
	
}
