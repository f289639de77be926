/*
 * Reduces two vectors to a single similarity feature. The Row path reads both vector columns and
 * returns their Euclidean distance. The array path takes vecs[0] and vecs[1] and returns their
 * cosine. Each fit overload only records the vector length, which inputsForOutputs uses to tie the
 * one output to every position of both inputs.
 */
package cn.com.melneria.adclick.pipeline;

import cn.com.melneria.adclick.Constant;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.mllib.linalg.Vector;
import org.apache.spark.mllib.linalg.Vectors;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class VectorSimilarity implements CombinePipelineStage,Serializable{
	private static final long serialVersionUID = -2648068081004185147L;
	private String inputCol1;
	private String inputCol2;
	private int vectorLength=0;
	
	public VectorSimilarity(String inputCol1,String inputCol2){
		this.inputCol1 = inputCol1;
		this.inputCol2 = inputCol2;
	}
	@Override
	public void fit(Dataset<Row> dataset) throws Exception {
		// The length is taken from the first row's first column alone, and the second column is
		// expected to match it.
		Row row = dataset.first();
		Object input = row.apply(row.fieldIndex(inputCol1));
		if (input instanceof Vector) {
			vectorLength = ((Vector) input).size();
		} else {
			throw new Exception("VectorSimilarity fit input error");
		}
	}

	@Override
	public Vector transform(Row row) throws Exception {
		double similarity=0;
		Object input1 = row.get(row.fieldIndex(inputCol1));
		Object input2 = row.get(row.fieldIndex(inputCol2));
		// Null or non-vector input in either column fails with a checked exception.
		if(input1 instanceof Vector && input2 instanceof Vector){
			similarity = eudistance((Vector)input1, (Vector)input2);
			double[] vec = {similarity};
			return Vectors.dense(vec);
		}else{
			throw new Exception("VectorSimilarity input error");
		}
	}

	@Override
	public int resultLength() {
		return 1;
	}

	@Override
	public List<Set<String>> inputsForOutputs() {
		List<Set<String>> result = new ArrayList<Set<String>>();
		Set<String> set = new HashSet<String>();
		// A single set, because the one output value depends on every element of both vectors.
		for (int i = 0; i < vectorLength; i++) {
			set.add(inputCol1 + Constant.INPUTCOL_SEP + i);
			set.add(inputCol2 + Constant.INPUTCOL_SEP + i);
		}
		result.add(set);
		return result;
	}
	
	public void fit(JavaPairRDD<Double, Vector[]> pairrdd) throws Exception {
		vectorLength = pairrdd.first()._2()[0].size();
	}

	public Vector transform(Vector[] vecs) throws Exception {
		double similarity = cosine(vecs[0], vecs[1]);
		double[] vec = {similarity};
		return Vectors.dense(vec);
	}
	
	private double eudistance(Vector vec1,Vector vec2){
		double result = 0;
		// The loop runs over vec1's length, so vec2 must be at least as long. For example, (0,3)
		// and (4,0) give sqrt(16+9) = 5.
		for(int i=0;i<vec1.size();i++){
			result += Math.pow(vec1.apply(i)-vec2.apply(i), 2);
		}
		return Math.sqrt(result);
	}
	
	private double cosine(Vector vec1,Vector vec2){
		double result = 0;
		double norm1 = 0;
		double norm2 = 0;
		for(int i=0;i<vec1.size();i++){
			result += vec1.apply(i)*vec2.apply(i);
			norm1 += vec1.apply(i) * vec1.apply(i);
			norm2 += vec2.apply(i) * vec2.apply(i);
		}
		// For example, (1,0) and (1,1) give a dot product of 1 and squared norms of 1 and 2, so
		// the result is 1/sqrt(2) ≈ 0.707.
		return result/Math.sqrt(norm1*norm2);
	}
	
	@Override
	public String[] getInputCols() {
		return new String[]{inputCol1,inputCol2};
	}
}
