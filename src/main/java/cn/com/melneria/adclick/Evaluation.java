/*
 * Scores an MLlib ClassificationModel on a labeled RDD, computing everything in the constructor.
 * Log loss comes from a map-reduce, accuracy and the confusion matrix from thresholded
 * predictions, and the PR and ROC areas from raw scores. The getters only return the stored
 * values. Each figure runs predict over the input again. The anonymous Spark functions capture the
 * model and this instance, so the class must stay Serializable.
 */
package cn.com.melneria.adclick;

import java.io.Serializable;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.Function2;
import org.apache.spark.mllib.classification.ClassificationModel;
import org.apache.spark.mllib.evaluation.BinaryClassificationMetrics;
import org.apache.spark.mllib.evaluation.MulticlassMetrics;
import org.apache.spark.mllib.linalg.Matrix;
import org.apache.spark.mllib.regression.LabeledPoint;

import scala.Tuple2;

public class Evaluation implements Serializable {

	private static final long serialVersionUID = 1L;
	private double logloss;
	private double accuracy;
	private Matrix confusionMetrix;
	private double areaUnderPR;		// 评估的是精准率和召回率的图
	private double areaUnderROC;
	/**
	 * Cut-off above which a score counts as class 1. The constructor has already used it, so a
	 * later setThreshold does not change the stored metrics.
	 */
	private double threshold = 0.5;

	public Evaluation(JavaRDD<LabeledPoint> input, ClassificationModel model) {
		logloss = logloss(input, model);
		MulticlassMetrics multiclassMetrics = multiclassMetrics(input, model);
		confusionMetrix = multiclassMetrics.confusionMatrix();
		accuracy = multiclassMetrics.accuracy();
		BinaryClassificationMetrics binaryClassificationMetrics = binaryClassificationMetrics(input, model);
		areaUnderPR = binaryClassificationMetrics.areaUnderPR();
		areaUnderROC = binaryClassificationMetrics.areaUnderROC();
	}

	private double logloss(JavaRDD<LabeledPoint> input, ClassificationModel model) {
		double numSamples = input.count();
		// An empty RDD returns 0 here, before the reduce below, which would throw on no elements.
		if(numSamples == 0) return 0;
		JavaRDD<Double> data_log = input.map(new Function<LabeledPoint, Double>() {
			
			private static final long serialVersionUID = 1L;

			@Override
			public Double call(LabeledPoint point) throws Exception {
				double p = model.predict(point.features());
				// Each predict output is taken as the probability of label 1. A label within 0.01
				// of zero counts as class 0 and scores log(1 - p). A p of exactly 0 or 1 against
				// the other label gives an infinite term.
				if(Math.abs(point.label()) < 0.01)
					return Math.log(1.0 - p);
				else
					return Math.log(p);
			}
		});
		
		double logloss = data_log.reduce(new Function2<Double, Double, Double>() {

			private static final long serialVersionUID = 1L;
			public Double call(Double left, Double right) throws Exception {
				return left + right;
			}
		});
		
		// Negated mean: labels 1 and 0 predicted 0.8 and 0.2 give -(ln 0.8 + ln 0.8) / 2, about
		// 0.223.
		return - logloss / numSamples;
	}
	
	private MulticlassMetrics multiclassMetrics(JavaRDD<LabeledPoint> input, ClassificationModel model) {
		JavaRDD<Tuple2<Object, Object>> data_predict = input
				.map(new Function<LabeledPoint, Tuple2<Object, Object>>() {
					
					private static final long serialVersionUID = 1L;
					
					@Override
					public Tuple2<Object, Object> call(LabeledPoint point) throws Exception {
						double predict = model.predict(point.features());
						double prediction = 0d;
						// The comparison is strict, so a score equal to the threshold becomes
						// class 0. Pairs are (prediction, label), as MulticlassMetrics expects.
						if(predict > threshold) {
							prediction = 1d;
						}
						return new Tuple2<Object, Object>(prediction, point.label());
					}
				});
		// Cached so each figure asked of the metrics object reuses the pairs instead of predicting
		// again.
		data_predict.cache();
		return new MulticlassMetrics(data_predict.rdd());
	}

	private BinaryClassificationMetrics binaryClassificationMetrics(JavaRDD<LabeledPoint> input, ClassificationModel model) {
		JavaRDD<Tuple2<Object, Object>> data_predict = input
				.map(new Function<LabeledPoint, Tuple2<Object, Object>>() {
					
					private static final long serialVersionUID = 1L;

					@Override
					public Tuple2<Object, Object> call(LabeledPoint point) throws Exception {
						double predict = model.predict(point.features());
						// Raw scores, not thresholded, so the curve areas cover all cut-offs.
						return new Tuple2<Object, Object>(predict, point.label());
					}
				});
		data_predict.cache();
		return new BinaryClassificationMetrics(data_predict.rdd());
	}

	public double getLogloss() {
		return logloss;
	}

	public double getAccuracy() {
		return accuracy;
	}

	public Matrix getConfusionMetrix() {
		return confusionMetrix;
	}

	public double getAreaUnderPR() {
		return areaUnderPR;
	}

	public double getAreaUnderROC() {
		return areaUnderROC;
	}

	public double getThreshold() {
		return threshold;
	}

	public void setThreshold(double threshold) {
		this.threshold = threshold;
	}
}
