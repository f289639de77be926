/*
 * Extends StandardScalerModel with a method that scales a single vector on the driver, using the
 * fitted mean, standard deviation and the withMean and withStd flags.
 */
package cn.com.melneria.adclick.feature;

import org.apache.spark.ml.feature.StandardScalerModel;
import org.apache.spark.ml.linalg.DenseVector;
import org.apache.spark.ml.linalg.SparseVector;
import org.apache.spark.ml.linalg.Vector;
import org.apache.spark.ml.linalg.Vectors;
import org.apache.spark.ml.param.ParamMap;

public class StandardScalerModel4Vec extends StandardScalerModel {

	private static final long serialVersionUID = -5280870205993932283L;
	
	public StandardScalerModel4Vec(String uid, Vector std, Vector mean) {
		super(uid, std, mean);
	}

	public static StandardScalerModel4Vec to4vec(StandardScalerModel model){
		// Builds the wrapper from the model's uid, std and mean, and copies the model's params
		// onto it.
		return model.copyValues(new StandardScalerModel4Vec(model.uid(),model.std(),model.mean()),ParamMap.empty());
	}
	
	public  Vector transform(Vector vector) throws Exception{
		// The vector must have as many entries as the fitted mean.
		if(super.mean().size() != vector.size()){
			throw new Exception("standard scaler the vector's size is not equal to the mean's size");
		}
		Vector std = super.std();
		// Centering makes every entry nonzero in general, so this branch always returns a dense
		// vector.
		if(getWithMean()){
			double[] localShift = super.mean().toArray();
			double[] values;
			if(vector instanceof DenseVector){
			    // Copies the values, so the input vector is not modified.
			    values = ((DenseVector)vector).values().clone();
			}else{
				values = vector.toArray();
			}
			int size = values.length;
			if(getWithStd()){
			    for(int i=0;i<size;i++){
			    	// Example: value 5.0, mean 3.0, std 2.0 gives 1.0; a zero std gives 0.0.
			    	if(Math.abs(std.apply(i)) > 0.0){
			    		values[i]=(values[i]-localShift[i])*(1.0/std.apply(i));
			    	}else{
			    		values[i]=0.0;
			    	}
			    }
			}else{
			    for(int i=0;i<size;i++){
			      values[i] -= localShift[i];
			    }
			}
			return Vectors.dense(values);
		}else{
			if(getWithStd()){
				// Scaling only, so a sparse input keeps its indices and only its stored values
				// change.
				if(vector instanceof DenseVector){
				    double[] values = ((DenseVector)vector).values().clone();
				    int size = values.length;
				    for(int i=0;i<size;i++){
				      values[i] *= (std.apply(i) != 0.0) ? (1.0 / std.apply(i)) : 0.0;
				    }
				    return Vectors.dense(values);
				}else if(vector instanceof SparseVector){
				    double[] values = ((SparseVector)vector).values().clone();
				    int[] indices = ((SparseVector)vector).indices();
				    int nnz = values.length;
				    for(int i=0;i<nnz;i++){
				      values[i] *= (std.apply(indices[i]) != 0.0) ? (1.0 / std.apply(indices[i])) : 0.0;
				    }
				    return Vectors.sparse(vector.size(), indices, values);
				}else{
				    throw new IllegalArgumentException("Do not support vector type " + vector.getClass());
				}
			}else{
				// With neither flag set, the input vector itself is returned.
				return vector;
			}
		}
	}	
	
}
