/*
 * Turns one feature vector into a sparse leaf-indicator vector, with one block per tree of a
 * gradient-boosted model. treeApply walks a tree down to its leaf and returns a 0-based slot, and
 * gbdtApply sets a single 1 at that slot inside each tree's block.
 */
package cn.com.melneria.adclick.gbdtlr;

import org.apache.spark.mllib.linalg.Vector;
import org.apache.spark.mllib.linalg.Vectors;
import org.apache.spark.mllib.tree.configuration.FeatureType;
import org.apache.spark.mllib.tree.model.DecisionTreeModel;
import org.apache.spark.mllib.tree.model.GradientBoostedTreesModel;
import org.apache.spark.mllib.tree.model.Node;
import org.apache.spark.mllib.tree.model.Split;

public class Formula {
	
	/**
	 * 将一条数据根据GBDT的结构转换为特征向量
	 * @param features
	 * @param model
	 * @return
	 * @throws Exception
	 */
	public static Vector gbdtApply(Vector features, GradientBoostedTreesModel model) throws Exception {
		DecisionTreeModel[] trees = model.trees();
		double[] values = new double[trees.length];
		int[] indices = new int[trees.length];

		int totallength = 0;
		for (int i = 0; i < trees.length; i++) {
			int leafid = treeApply(features, trees[i]);
			// Each block is as long as the node count of a full binary tree of this depth. Trees
			// of depth 2 and 3 with leaf slots 4 and 9 give blocks of 7 and 15, indices 4 and
			// 7+9=16, and length 22.
			int num = (int) (Math.pow(2D, trees[i].depth() + 1) - 1);
			if (num <= leafid) {
				throw new Exception("treeid:"+i+";tree depth:"+trees[i].depth()+";leaf id "+leafid+" > node num "+num);
			}
			
			values[i] = 1D;
			indices[i] = totallength + leafid;
			totallength += num;
		}
		
		return Vectors.sparse(totallength, indices, values);
	}
	
	/**
	 * 决策树的输出
	 * @param features
	 * @param tree
	 * @return
	 */
	public static int treeApply(Vector features, DecisionTreeModel tree) {		
		Node node = tree.topNode();
		while(!node.isLeaf()) {
			Split split = node.split().get();
			if (FeatureType.Continuous().equals(split.featureType())) {
				if (features.apply(split.feature()) <= split.threshold()) {
					node = node.leftNode().get();
				}else{
					node = node.rightNode().get();
				}
			}else {
				if (split.categories().contains(features.apply(split.feature()))) {
					node = node.leftNode().get();
				}else{
					node = node.rightNode().get();
				}				
			}
		}
		// Spark numbers the root 1 and the children of i as 2i and 2i+1, so id minus one is a slot
		// below the block size.
		return node.id() - 1;
	}
}
