/*
 * Static numeric helpers for a mixture-of-experts logistic model trained on Spark. Throughout,
 * theta is an array of 2m sparse rows of equal size: rows 0..m-1 score the experts through a
 * softmax, and rows m..2m-1 are per-expert logistic weights, as p1 shows. The RDD methods map
 * every LabeledPoint to a per-point value, sum the values with reduce and divide by numSamples.
 * The objective is the mean log loss plus alpha times the L2,1 norm (one Euclidean norm per
 * column, taken across rows) plus beta times the L1 norm. The other methods build descent
 * directions, L-BFGS steps, orthant projections and a backtracking line search on top of that
 * objective.
 */
package cn.com.melneria.adclick.mixexperts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.Function2;
import org.apache.spark.mllib.linalg.SparseVector;
import org.apache.spark.mllib.linalg.Vectors;
import org.apache.spark.mllib.regression.LabeledPoint;

/**
 * Every member is static and no state is shared between calls apart from the logger.
 */
public class Formula {
	
	/**
	 * The logger is keyed to MixExpertsTrainer, so these messages appear under that logger's name.
	 */
	private static final transient Logger LOG=Logger.getLogger(MixExpertsTrainer.class);
	
	/**
	 * Keeps, row by row, only the stored entries of base whose sign equals the sign of limit at
	 * the same index; the other entries become implicit zeros. Math.signum returns -1, 0 or 1, so
	 * the 1e-3 test means exact sign equality. For example, base 0.5 against limit -2 is dropped,
	 * and so is any nonzero base where limit is 0. base and limit must have the same length, and
	 * the size of each row is kept.
	 */
	public static SparseVector[] piFun(SparseVector[] base,SparseVector[] limit){
		SparseVector[] theta=new SparseVector[base.length];

		for(int i=0;i<theta.length;i++){
			int[] indices=base[i].indices();
			double[] values=base[i].values();
			
			List<Integer> newIndicesList=new ArrayList<Integer>();
			for(int j=0;j<values.length;j++){
				if(Math.abs(Math.signum(values[j])-Math.signum(limit[i].apply(indices[j])))<1e-3){
					newIndicesList.add(j);
				}
			}
			
			int[] newIndices=new int[newIndicesList.size()];
			double[] newValues=new double[newIndicesList.size()];
			for(int j=0;j<newIndicesList.size();j++){
				newIndices[j]=indices[newIndicesList.get(j)];
				newValues[j]=values[newIndicesList.get(j)];
			}
			theta[i]=new SparseVector(base[i].size(), newIndices, newValues);
		}
		return theta;
	}
	
	/**
	 * Same projection as above, but where limit1 is (near) zero at an index, the sign is checked
	 * against limit2 instead. For example, with limit1=0, limit2=-0.3 and base=-1, the entry is
	 * kept.
	 */
	public static SparseVector[] piFun(SparseVector[] base,SparseVector[] limit1,SparseVector[] limit2){
		SparseVector[] theta=new SparseVector[base.length];

		for(int i=0;i<theta.length;i++){
			int[] indices=base[i].indices();
			double[] values=base[i].values();
			
			List<Integer> newIndicesList=new ArrayList<Integer>();
			for(int j=0;j<values.length;j++){
				if(Math.abs(limit1[i].apply(indices[j]))<1e-3){
					if(Math.abs(Math.signum(values[j])-Math.signum(limit2[i].apply(indices[j])))<1e-3){
						newIndicesList.add(j);
					}
				}else{
					if(Math.abs(Math.signum(values[j])-Math.signum(limit1[i].apply(indices[j])))<1e-3){
						newIndicesList.add(j);
					}
				}
			}
			
			int[] newIndices=new int[newIndicesList.size()];
			double[] newValues=new double[newIndicesList.size()];
			for(int j=0;j<newIndicesList.size();j++){
				newIndices[j]=indices[newIndicesList.get(j)];
				newValues[j]=values[newIndicesList.get(j)];
			}
			theta[i]=new SparseVector(base[i].size(), newIndices, newValues);
		}
		return theta;
	}
	
	/**
	 * 寻找lr
	 * @param input
	 * @param theta
	 * @param p
	 * @param loss_derivative
	 * @param alpha_norm2
	 * @param beta_norm1
	 * @param iternum
	 * @param initAlpha
	 * @param gamma
	 * @param c
	 * @param numSamples
	 * @return
	 * @throws Exception 
	 */
	public static SparseVector[] backtrackingLineSearch(JavaRDD<LabeledPoint> input,SparseVector[] theta,SparseVector[] p,SparseVector[] loss_derivative,double alpha_norm2,double beta_norm1,int iternum,double initAlpha,
			double gamma,double c,long numSamples) throws Exception{
		
		// gamma shrinks the step on each trial, so it must lie strictly between 0 and 1 for the
		// steps to decrease.
		if(gamma>=1||gamma<=0){
			throw new Exception("backtrackingLineSearch gamma must be in (0,1)");
		}
		if(initAlpha<=0){
			throw new Exception("backtrackingLineSearch initAlpha must be greater than 0");
		}
		
		// delta is c times the slope of the objective along p; for a descent direction it is
		// negative, and it sets the Armijo sufficient-decrease bound.
		double delta=c*directionalDerivative(p,theta,loss_derivative,alpha_norm2,beta_norm1);
		// Row 0 holds the current theta. Row i holds theta+alpha_i*p with
		// alpha_i=initAlpha*gamma^(i-1); for initAlpha=1, gamma=0.5 and iternum=3 the steps are 1,
		// 0.5 and 0.25.
		SparseVector[][] thetas=new SparseVector[iternum+1][theta.length];
		thetas[0]=theta;
		double alpha=initAlpha;
		
		for(int i=1;i<=iternum;i++){
			thetas[i]=new SparseVector[theta.length];
			for(int j=0;j<theta.length;j++){
				thetas[i][j]=plus(theta[j],1,p[j],alpha);
			}
			alpha*=gamma;
		}
		
		// A single Spark pass evaluates the loss of every candidate, including the current theta
		// at index 0.
		Double[] loglossList=logloss(input,thetas,numSamples);
		//取第一行的原因是：第一次迭代，logloss取alpha为0的，也就是在逻辑默认当前迭代的logloss已经算完了
		//之后的循环体算的是下次迭代的logloss
		System.out.println("backtracking linesearch loglosslist--- "+Arrays.toString(loglossList));
		System.out.println("backtracking linesearch last loss-- "+loglossList[0]);
		// This is the objective value at the unmoved theta, which every candidate is compared
		// against.
		double fun_last=targetFun(theta, loglossList[0], alpha_norm2, beta_norm1);
		// alpha is reset so that it replays the same sequence of steps used to build thetas.
		alpha=initAlpha;
		for(int i=1;i<=iternum;i++){
			double fun=targetFun(thetas[i], loglossList[i], alpha_norm2, beta_norm1);
			// The first candidate, which has the largest step, that satisfies f(theta+alpha*p) <=
			// f(theta)+alpha*delta is accepted.
			if(fun<=fun_last+alpha*delta){
				LOG.debug("logoss  ["+i+"]----"+loglossList[i]);
				LOG.debug("backtracking linesearch satisfied loss ["+i+"]--- "+loglossList[i]);
				return thetas[i];
			}
			alpha*=gamma;
		}
		LOG.debug("logoss ["+iternum+"]----"+loglossList[iternum]);
		// If no step passes the test, the smallest trial step is returned anyway rather than theta
		// itself.
		return thetas[iternum];
	}
	
	/**
	 * 计算目标函数
	 * @param theta
	 * @param loss
	 * @param alpha_norm2
	 * @param beta_norm1
	 * @return
	 */
	public static double targetFun(SparseVector[] theta,double loss,double alpha_norm2,double beta_norm1){
		// The L2,1 term sums one Euclidean norm per column; the L1 term sums the absolute values
		// of all stored entries.
		return loss+alpha_norm2*norm21(theta)+beta_norm1*norm1(theta);
	}
	
	/**
	 * 功能：计算方向导数（目标函数的方向导数）
	 * 逻辑：
	 * 输入：theta为当前theta，p为方向
	 * 输出：返回为一个实数
	 * 约束：theta形式为 [w_0,w_1,w_2,..,u_0,u_1,u_2,...]
	 * @param p
	 * @param theta
	 * @param loss_derivative
	 * @param alpha_norm2
	 * @param beta_norm1
	 * @return
	 * @throws Exception 
	 */
	public static double directionalDerivative(SparseVector[] p,SparseVector[] theta,SparseVector[] loss_derivative,double alpha_norm2,double beta_norm1) throws Exception{
		// The result starts from p dotted with the loss gradient, then adds the one-sided
		// derivatives of both penalties column by column.
		double result=dot(p,loss_derivative);
		// This only prints diagnostics for suspicious values; it does not change the result.
		if(result<-1.0||result==0||Double.isNaN(result)){
			System.out.println("directionalDerivative dot:"+result);
			System.out.println("directionalDerivative p:"+p);
		}
		// The number of columns is taken from p[0], so every row of p and theta must have that
		// size.
		int n=p[0].size();
		for(int i=0;i<n;i++){
			double theta_norm=0;
			double p_norm=0;
			double theta_p=0;
			double tmp=0;
			for(int j=0;j<theta.length;j++){
				double theta_ij=theta[j].apply(i);
				double p_ij=p[j].apply(i);
				theta_norm+=Math.pow(theta_ij, 2);
				p_norm+=Math.pow(p_ij, 2);
				theta_p+=theta_ij*p[j].apply(i);
				// A nonzero weight contributes beta*sign(theta)*p. A weight within 1e-3 of zero is
				// treated as zero, and its L1 term contributes beta*|p| because the one-sided
				// slope at zero is always upward.
				if(Math.abs(theta_ij)>1e-3){
					tmp=beta_norm1*Math.signum(theta_ij)*p_ij;
				}else{
					tmp=beta_norm1*Math.abs(p_ij);
				}
				result+=tmp;
				if(tmp<-1||Double.isNaN(tmp)){
					System.out.println("directionalDerivative p_"+i+"_"+j+":"+p_ij+";theta_ij:"+theta_ij);
				}
			}
			// theta_norm is still the squared column norm here. A nonzero column contributes
			// alpha*<theta_col,p_col>/||theta_col||, and a zero column contributes
			// alpha*||p_col||.
			if(Math.abs(theta_norm)>1e-3){
				tmp=alpha_norm2*theta_p/Math.sqrt(theta_norm);
			}else{
				tmp=alpha_norm2*Math.sqrt(p_norm);
			}
			result+=tmp;
			if(tmp<-1||Double.isNaN(tmp)){
				System.out.println("directionalDerivative theta_p:"+theta_p+";theta_norm:"+
			theta_norm+";p_norm:"+p_norm);
			}
		}
		return result;
	}
	
	/**
	 * 功能：计算目标函数的导数
	 * 约束：theta形式为 [w_0,w_1,w_2,..,u_0,u_1,u_2,...]
	 * @param theta
	 * @param loss_derivative
	 * @param alpha_norm2
	 * @param beta_norm1
	 * @return
	 * @throws Exception 
	 */
	public static SparseVector[] targetFun_derivative(SparseVector[] theta,SparseVector[] loss_derivative,double alpha_norm2,double beta_norm1) throws Exception{
		// Builds the pseudo-gradient of the objective entry by entry. Nonzero weights use the
		// ordinary gradient; zero weights take the smooth gradient soft-thresholded by beta.
		SparseVector[] result=new SparseVector[theta.length];
		// norm2 returns the Euclidean norm of each column across all rows, and this is the
		// denominator of the L2,1 gradient.
		SparseVector theta_norm=norm2(theta);
		for(int i=0;i<theta.length;i++){
			double[] values=new double[theta[i].size()];
			for(int j=0;j<theta[i].size();j++){
				// L2,1范数对theta[i](j)的导数：alpha*theta[i](j)/||theta[.](j)||
				double norm21_derivative=theta_norm.apply(j)>0?alpha_norm2*theta[i].apply(j)/theta_norm.apply(j):0;
				// Where the column norm is positive the L2,1 derivative is alpha*theta/norm, so
				// for a zero entry in a nonzero column it is 0.
				if(Math.abs(theta[i].apply(j))>1e-3){
					values[j]=loss_derivative[i].apply(j)+norm21_derivative+
							beta_norm1*Math.signum(theta[i].apply(j));
				}else{
					// Example: a loss derivative of 0.3, an L2,1 term of 0 and beta=0.1 give
					// s=-0.3, so the value is -max(0.2,0)*(-1)=0.2. If |s|<=beta, the value is 0.
					double s=-loss_derivative[i].apply(j)-norm21_derivative;
					values[j]=-Math.max(Math.abs(s)-beta_norm1, 0)*Math.signum(s);
				}
			}
			// Converting from dense to sparse drops the exact zeros produced by the thresholding.
			result[i]=Vectors.dense(values).toSparse();
		}
		
		return result;
	}
	
	/**
	 * 根据s_k_1，y_k_1，newD更新products
	 * @param products
	 * @param numVec2save
	 * @param k
	 * @param s_k_1
	 * @param y_k_1
	 * @param newD
	 * @param s
	 * @param y
	 */
	public static void updateProducts(List<List<Double>> products,int numVec2save,int k,SparseVector[] s_k_1,SparseVector[] y_k_1,SparseVector[] newD,List<SparseVector[]> s,List<SparseVector[]> y) throws Exception{
		// Each new row holds one vector (the newest s, the newest y, or d) dotted with every s in
		// the list, then every y, then d. Row i later receives s_k_1·s.get(i), so s and y must
		// already list the current window in the same order as the table rows.
		List<Double> product_s=new ArrayList<Double>();
		List<Double> product_y=new ArrayList<Double>();
		List<Double> product_d=new ArrayList<Double>();
		
		for(int i=0;i<s.size();i++){
			// 第k-1次和第i次s点积
			product_s.add(dot(s_k_1,s.get(i)));
			// 第k-1次y和第i次s点积
			product_y.add(dot(y_k_1,s.get(i)));
			// d和第i次s点积
			product_d.add(dot(newD,s.get(i)));
		}
		for(int i=0;i<y.size();i++){
			// 第k-1次s和第i次y点积
			product_s.add(dot(s_k_1,y.get(i)));
			// 第k-1次y和第i次y点积
			product_y.add(dot(y_k_1,y.get(i)));
			
			product_d.add(dot(newD,y.get(i)));
		}
		
		//第k-1次s和d点积
		product_s.add(dot(s_k_1,newD));
		//第k-1次y和d点积
		product_y.add(dot(y_k_1,newD));
		
		product_d.add(dot(newD,newD));
		
		// Once the window is full, the table keeps 2*numVec2save+1 square rows: the s rows, then
		// the y rows, then the d row.
		if(k>numVec2save){
			// Rows are removed from the highest index to the lowest (old d, oldest y, oldest s) so
			// that the earlier indices stay valid.
			products.remove(2*numVec2save);
			products.remove(numVec2save);
			
			products.remove(0);
			
			// The newest s goes last among the s rows and the newest y goes last among the y rows;
			// the d row is rebuilt in full because d changes every call.
			products.add(numVec2save-1,product_s);
			
			products.add(2*numVec2save-1,product_y);
			
			products.add(2*numVec2save,product_d);

			List<Double> products_i;
			// 之前的数组去掉第k-1，2*(k-1),2*(k-1)+1的队伍中k+1-max的元素
			for(int i=0;i<numVec2save-1;i++){
				products_i=products.get(i);
				products_i.remove(2*numVec2save);
				products_i.remove(numVec2save);
				products_i.remove(0);
				products_i.add(numVec2save-1,product_s.get(i));
				products_i.add(2*numVec2save-1,product_y.get(i));
				products_i.add(2*numVec2save,product_d.get(i));
				
				products_i=products.get(numVec2save+i);
				products_i.remove(2*numVec2save);
				products_i.remove(numVec2save);
				products_i.remove(0);
				products_i.add(numVec2save-1,product_s.get(numVec2save+i));
				products_i.add(2*numVec2save-1,product_y.get(numVec2save+i));
				products_i.add(2*numVec2save,product_d.get(numVec2save+i));
				
			}
			
		}else{

			// While the window is still filling, s.size() equals k. Example: at k=1 the empty
			// table becomes [s0,y0,d]. At k=2, row 2 (d) is removed, s1 is inserted at 1, y1 at 3
			// and d at 4, giving [s0,s1,y0,y1,d].
			if(k>1){
				products.remove((k-1)*2);
			}
			products.add(k-1,product_s);

			products.add(k*2-1,product_y);
			
			products.add(k*2,product_d);

			List<Double> products_i;
			// 之前的数组去掉第k-1，2*(k-1),2*(k-1)+1的队伍中k+1-max的元素
			for(int i=0;i<k-1;i++){
				products_i=products.get(i);
				// In the older rows, only the stale d column at index 2(k-1) is dropped before the
				// new s, y and d columns are inserted.
				products_i.remove((k-1)*2);
				products_i.add(k-1,product_s.get(i));
				products_i.add(k*2-1,product_y.get(i));
				products_i.add(k*2,product_d.get(i));
				
				products_i=products.get(k+i);
				products_i.remove((k-1)*2);
				products_i.add(k-1,product_s.get(k+i));
				products_i.add(k*2-1,product_y.get(k+i));
				products_i.add(k*2,product_d.get(k+i));
				
			}
		}
		
		// Row lengths are logged only at debug level; after a call, each row should hold one entry
		// per table row.
		List<Integer> lengths=new ArrayList<Integer>();
		for(List<Double> tmp:products){
			lengths.add(tmp.size());
		}
		LOG.debug("products row size----"+lengths.toString());
		
	}
	
	/**
	 * Runs the L-BFGS two-loop recursion without touching vectors, by tracking one coefficient per
	 * base and reading inner products from the products table. bases must be ordered
	 * [s_0..s_{l-1}, y_0..y_{l-1}, d] with l=min(k,m), matching the table rows.
	 */
	public static SparseVector[] vlbfgs(List<SparseVector[]> bases,List<List<Double>> products,int k,int m) throws Exception{
		
		int loop=Math.min(k, m);
		double[] coefficients=new double[bases.size()];
		// The recursion starts from q=d, the last base, with coefficient 1.
		coefficients[bases.size()-1]=1;
		double[] alphas=new double[loop];
		// The first loop runs from newest to oldest. s_i·q is the sum of the coefficients times
		// row i, and products_row.get(loop+i) is s_i·y_i. Subtracting alpha_i from the coefficient
		// of y_i performs q -= alpha_i*y_i.
		for(int i=loop-1;i>=0;i--){
			List<Double> products_row=products.get(i);
			double sum=0;
			for(int j=0;j<coefficients.length;j++){
				try{
					sum+=coefficients[j]*products_row.get(j);
				}catch(IndexOutOfBoundsException e){
					LOG.error("vlbfgs IndexOutOfBoundsException i:"+i+";j:"+j+";products:"+products.size()+";products_row:"+products_row.size());
					throw e;
				}
			}
			alphas[i]=sum/products_row.get(loop+i);
			coefficients[loop+i]=coefficients[loop+i]-alphas[i];
		}
		
		// The initial Hessian scale is s·y/y·y for the newest pair, read from cells (loop-1,
		// 2loop-1) and (2loop-1, 2loop-1).
		double h0=products.get(loop-1).get(2*loop-1)/products.get(2*loop-1).get(2*loop-1);
		
		for(int j=0;j<coefficients.length;j++){
			coefficients[j]=h0*coefficients[j];
		}
		
		// The second loop runs from oldest to newest. y_i·r comes from row loop+i and s_i·y_i from
		// its column i, and alpha_i-beta is added to the coefficient of s_i.
		for(int i=0;i<loop;i++){
			List<Double> products_row=products.get(loop+i);
			double sum=0;
			for(int j=0;j<coefficients.length;j++){
				sum+=coefficients[j]*products_row.get(j);
			}
			double beta=sum/products_row.get(i);
			coefficients[i]=coefficients[i]+alphas[i]-beta;
		}
		
		// Only here are vectors materialised, as the coefficient-weighted sum of each row of
		// theta.
		return plus(bases, coefficients);
	}
	
	/**
	 * lbfgs
	 * @param d
	 * @param s
	 * @param y
	 * @return
	 * @throws Exception 
	 */
	public static SparseVector[] lbfgs(SparseVector[] d,List<SparseVector[]> s,List<SparseVector[]> y) throws Exception{
		// This is the ordinary two-loop recursion on explicit vectors. s and y must be non-empty
		// and of equal length, because the scaling step reads their last elements.
		double[] alpha=new double[s.size()];
		SparseVector[] q=d;

		for(int i=s.size()-1;i>=0;i--){
			alpha[i]=dot(s.get(i),q)/dot(y.get(i),s.get(i));
			q=plus(q, 1, y.get(i),-alpha[i]);
		}
		// plus(q,g,q,0) is used to scale q by g=s·y/y·y for the newest pair.
		q=plus(q, dot(s.get(s.size()-1),y.get(y.size()-1))/dot(y.get(y.size()-1),y.get(y.size()-1)),q,0);
		for(int i=0;i<s.size();i++){
			double beta=dot(y.get(i),q)/dot(y.get(i),s.get(i));
			q=plus(q, 1, s.get(i),alpha[i]-beta);
		}
		return q;
	}
	
	/**
	 * 计算theta方向，loss_derivative_plus
	 * @param loss_derivative
	 * @param theta
	 * @param alpha
	 * @param beta
	 * @return
	 * @throws Exception 
	 */
	public static SparseVector[] direction(SparseVector[] loss_derivative,SparseVector[] theta,double alpha,double beta) throws Exception{
		// Returns the negative pseudo-gradient, the steepest descent direction of loss +
		// alpha*L2,1 + beta*L1, using three cases per entry.
		SparseVector[] direction=new SparseVector[theta.length];
		double theta_norm_j;
		for(int i=0;i<theta.length;i++){
			double[] values=new double[theta[i].size()];
			for(int j=0;j<theta[i].size();j++){
				theta_norm_j=0;
				for(int k=0;k<theta.length;k++){
					theta_norm_j+=Math.pow(theta[k].apply(j), 2);
				}
				theta_norm_j=Math.sqrt(theta_norm_j);
				// For a nonzero weight, the direction is the negative full gradient of all three
				// terms.
				if(Math.abs(theta[i].apply(j))>1e-3){
					values[j]=-loss_derivative[i].apply(j)-alpha*theta[i].apply(j)/
							theta_norm_j-beta*Math.signum(theta[i].apply(j));
					if(Double.isInfinite(values[j])){
						System.out.println("direction i:"+i+";j:"+j+
				" thetai!=0 loss_derivative:"+loss_derivative[i].apply(j)+";thetai:"+theta[i].apply(j)+";theta_norm:"+theta_norm_j);
					}
				}else{
					// For a zero entry in a nonzero column, the L2,1 term is alpha*0/norm=0, so
					// this is the negative loss gradient soft-thresholded by beta.
					if(Math.abs(theta_norm_j)>1e-3){
						double s=-loss_derivative[i].apply(j)-alpha*theta[i].apply(j)/theta_norm_j;
						values[j]=Math.max(Math.abs(s)-beta,0)*Math.signum(s);
						if(Double.isInfinite(values[j])){
							System.out.println("direction i:"+i+";j:"+j+
					" theta_normi!=0 loss_derivative:"+loss_derivative[i].apply(j)+";thetai:"+theta[i].apply(j)+";theta_norm:"+theta_norm_j);
						}
					}else{
						// For a column that is all zero, a group soft-threshold applies. Example:
						// gradients 0.5 and -0.2 with beta=0.1 give v=(0.4,0.1) and ||v||≈0.412.
						// With alpha=0.2 the factor is ≈0.515, so row 0 gets ≈-0.206. With
						// v_norm=0 and alpha>0, the factor becomes 0.
						double v_norm=0;
						for(int k=0;k<theta.length;k++){
							v_norm+=Math.pow(Math.max(0, Math.abs(loss_derivative[k].apply(j))-beta),2);
						}
						v_norm=Math.sqrt(v_norm);
						values[j]=Math.max(0,1-alpha/v_norm)*Math.max(0, Math.abs(loss_derivative[i].apply(j))-beta)*
								Math.signum(-loss_derivative[i].apply(j));
						if(Double.isInfinite(values[j])){
							System.out.println("direction i:"+i+";j:"+j+
					" theta_normi==0 loss_derivative:"+loss_derivative[i].apply(j)+";v_norm:"+v_norm);
						}
					}
				}
			}
			
			direction[i]=Vectors.dense(values).toSparse();
		}
		
		return direction;
	}
	
	/**
	 * 算损失函数的梯度
	 * @param input
	 * @param theta
	 * @param numSamples
	 * @return
	 * @throws Exception 
	 */
	public static SparseVector[] loss_derivative(JavaRDD<LabeledPoint> input,final SparseVector[] theta,
			long numSamples) throws Exception{
		// theta must hold the gating rows and the expert rows in equal numbers.
		if(theta.length%2==1){
			throw new Exception("loss_derivative The number of theta's rows is non-even");
		}
		final int m=theta.length/2;
		
		JavaRDD<SparseVector[]> mapresult=input.map(
				new Function<LabeledPoint,SparseVector[]>(){
						private static final long serialVersionUID = 973245730135457112L;

				public SparseVector[] call(LabeledPoint point) throws Exception {
					// The features must be stored as SparseVector; the cast fails for any other
					// vector type.
					SparseVector x=(SparseVector)point.features();
					double y=point.label();
					return loss_derivative(x,y,theta,m);
				}
				}
				);
		
		SparseVector[] reduceresult=mapresult.reduce(new Function2<SparseVector[],SparseVector[],SparseVector[]>(){
			private static final long serialVersionUID = 1023698359150881832L;

			public SparseVector[] call(SparseVector[] left, SparseVector[] right) throws Exception {
				SparseVector[] result=new SparseVector[left.length];
				for(int i=0;i<left.length;i++){
					result[i]=plus(left[i], 1, right[i], 1);
				}
				return result;
			}});
		
		SparseVector[] loss_derivative=new SparseVector[reduceresult.length];
		for(int i=0;i<reduceresult.length;i++){
			// The cast applies to -1 before the division, so this is floating-point division. The
			// negation turns the summed log-likelihood gradient into the gradient of the mean log
			// loss.
			loss_derivative[i]=multiply(reduceresult[i],(double)-1/numSamples);
		}
		return loss_derivative;
	}
	
	/**
	 * 算损失函数的梯度
	 * @param x
	 * @param y
	 * @param theta
	 * @param m half the number of rows of theta
	 * @return
	 * @throws Exception 
	 */
	public static SparseVector[] loss_derivative(SparseVector x,double y,SparseVector[] theta,int m) throws Exception{
		// Computes the gradient of log(sum_i softmax_i(u·x)*sigmoid(z_i)) for one point. A label
		// near 0 sets sign=-1, so z_i=sign*w_i·x makes sigmoid(z_i) the probability of the
		// observed label.
		double sign=1;
		if(Math.abs(y)<1e-3){
			sign=-1;
		}
		double[] dots_u=new double[m];
		double[] dots_w=new double[m];
		double[] dots_w2=new double[m];
		double[] dots_uw=new double[m];
		double max_u=-Double.MAX_VALUE;
		double max_uw=-Double.MAX_VALUE;
		
		for(int i=0;i<m;i++){
			dots_u[i]=dot(x,theta[i]);
			dots_w[i]=sign*dot(x,theta[m+i]);
			if(dots_u[i]>max_u){
				max_u=dots_u[i];
			}
			// Both branches make euw equal e^(u-max)*sigmoid(z) without taking exp of a large
			// positive number. For z>0 it is e^u/(1+e^-z); otherwise it is e^(u+z)/(1+e^z).
			if(dots_w[i]>0){
				dots_uw[i]=dots_u[i];
				dots_w2[i]=-dots_w[i];
			}else{
				dots_uw[i]=dots_u[i]+dots_w[i];
				dots_w2[i]=dots_w[i];
			}
			if(dots_uw[i]>max_uw){
				max_uw=dots_uw[i];
			}
		}
		
		double[] eu=new double[m];
		double[] euw=new double[m];
		double total_eu=0;
		double total_euw=0;
		for(int i=0;i<m;i++){
			eu[i]=Math.exp(dots_u[i]-max_u);
			total_eu+=eu[i];
			
			euw[i]=Math.exp(dots_uw[i]-max_uw)/(1+Math.exp(dots_w2[i]));
			total_euw+=euw[i];
		}
		
		SparseVector[] result=new SparseVector[2*m];
		
		double[] coefficients=new double[2*m];
		
		for(int i=0;i<m;i++){
			// The gating gradient is the posterior weight of expert i minus its prior softmax
			// weight.
			coefficients[i]=euw[i]/total_euw-eu[i]/total_eu;
			// The expert gradient is sign*posterior_i*(1-sigmoid(z_i)). A large z makes exp
			// overflow to infinity, which gives 0.
			coefficients[m+i]=sign*(euw[i]/total_euw)*(1/(1+Math.exp(dots_w[i])));
			result[i]=multiply(x,coefficients[i]);
			result[m+i]=multiply(x,coefficients[m+i]);
		}
		
		return result;
	}
	
	/**
	 * p1函数，计算概率
	 * @param x
	 * @param theta
	 * @param m
	 * @return
	 * @throws Exception 
	 */
	public static double p1(SparseVector x,SparseVector[] theta,int m) throws Exception{
		// Returns the probability of a positive label: the softmax weights of the first m rows
		// times the sigmoid of each expert's score. The maximum is subtracted before exp to avoid
		// overflow.
		double[] dots=new double[m];
		double max=-Double.MAX_VALUE;
		for(int i=0;i<m;i++){
			dots[i]=dot(x,theta[i]);
			if(dots[i]>max){
				max=dots[i];
			}
		}
		double[] exp=new double[m];
		double totalOfSoftmax=0;
		for(int i=0;i<m;i++){
			exp[i]=Math.exp(dots[i]-max);
			totalOfSoftmax+=exp[i];
		}
		
		double result=0;
		for(int i=0;i<m;i++){
			result+=exp[i]/totalOfSoftmax/(Math.exp(-dot(x,theta[m+i]))+1);
		}
		
		return result;
	}
	
	/**
	 * 算logloss损失
	 * @param input
	 * @param thetas
	 * @param numSamples
	 * @return
	 * @throws Exception 
	 */
	public static Double[] logloss(JavaRDD<LabeledPoint> input,final SparseVector[][] thetas,
			long numSamples) throws Exception{
		// m is taken from thetas[0], so every candidate must have the same row count.
		final int m=thetas[0].length/2;
		JavaRDD<Double[]> mapresult=input.map(
				new Function<LabeledPoint,Double[]>(){
					
					private static final long serialVersionUID = 7641692403240750543L;

				public Double[] call(LabeledPoint point) throws Exception{
					// One loss is computed per candidate theta, so a single pass over the data
					// scores all line-search trials.
					Double[] result=new Double[thetas.length];
					SparseVector x=(SparseVector)point.features();
					double y=point.label();
					for(int i=0;i<thetas.length;i++){
						result[i]=logloss(x,y,thetas[i],m);
					}
					
					return result;
			
				}
				});
		
		Double[] loss_arr=mapresult.reduce(
				new Function2<Double[],Double[],Double[]>(){
				private static final long serialVersionUID = 6048287195955865496L;

				public Double[] call(Double[] left, Double[] right) throws Exception {
					
					Double[] result=new Double[left.length];
					for(int i=0;i<left.length;i++){
						result[i]=left[i]+right[i];
					}
					return result;
				
				}
				});
		System.out.println("logloss reduce finish "+new Date().toString());
		for(int i=0;i<loss_arr.length;i++){
			loss_arr[i]=(loss_arr[i]/numSamples);
		}
		return loss_arr;
	}
	
	/**
	 * 算logloss损失
	 * @param x
	 * @param y
	 * @param theta
	 * @param m
	 * @return
	 * @throws Exception 
	 */
	public static double logloss(SparseVector x,double y,SparseVector[] theta,int m) throws Exception{
			
		// The sign convention here is the opposite of loss_derivative: a positive label gives
		// t=-w·x, and the needed probability is 1/(1+e^t).
		double sign=-1;
		if(Math.abs(y)<1e-3){
			sign=1;
		}
		double[] dot_u=new double[m];
		double[] dot_w=new double[m];
		double[] dot_uw=new double[m];
		
		
		double max_u=-Double.MAX_VALUE;
		double max_uw=-Double.MAX_VALUE;
		for(int i=0;i<m;i++){
			dot_u[i]=dot(x,theta[i]);
			dot_w[i]=sign*dot(x,theta[m+i]);
			// For t>0, e^(u-t)/(1+e^-t) equals e^u/(1+e^t) and avoids exp(t) overflow. Otherwise
			// the plain form is used.
			if(dot_w[i]>0){
				dot_uw[i]=dot_u[i]-dot_w[i];
				dot_w[i]=-dot_w[i];
			}else{
				dot_uw[i]=dot_u[i];
			}
			if(dot_u[i]>max_u){
				max_u=dot_u[i];
			}
			if(dot_uw[i]>max_uw){
				max_uw=dot_uw[i];
			}
		}
		
		double numerator=0;
		double denominator=0;
		for(int i=0;i<m;i++){
			numerator+=Math.exp(dot_uw[i]-max_uw)/(1+Math.exp(dot_w[i]));
			denominator+=Math.exp(dot_u[i]-max_u);
		}
		
		
		
		
		// The loss is -log(sum softmax*sigmoid), with both max shifts added back.
		return -(Math.log(numerator)-Math.log(denominator)+max_uw-max_u);
	}
	
	/**
	 * 算一维数组的点积
	 * @param a
	 * @param b
	 * @return
	 * @throws Exception 
	 */
	public static double dot(SparseVector[] a,SparseVector[] b) throws Exception{
		// Computes the inner product over all rows taken together, as the sum of the row-wise dot
		// products.
		if(a.length!=b.length){
			throw new Exception("dot The length of a is not equal to the size of b");
		}
		double result=0;
		for(int i=0;i<a.length;i++){
			result+=dot(a[i],b[i]);
		}
		return result;
	}
	
	/**
	 * 点积
	 * @param a
	 * @param b
	 * @return
	 * @throws Exception 
	 */
	public static double dot(SparseVector a,SparseVector b) throws Exception{
		// Only a's stored entries are visited, so the cost follows a's number of nonzeros.
		if(a.size()!=b.size()){
			throw new Exception("dot The size of a("+a.size()+") is not equal to the size of b("+b.size()+")");
		}
		double result=0;
		int[] indices=a.indices();
		double[] values=a.values();
		for(int i=0;i<indices.length;i++){
			result+=(values[i]*b.apply(indices[i]));
		}
		return result;
	}
	
	/**
	 * 在longVec上点shortVec
	 * @param longVec
	 * @param shortVec
	 * @param begin
	 * @return
	 * @throws Exception 
	 */
	public static double dot(SparseVector longVec,SparseVector shortVec,int begin) throws Exception{
		// Dots shortVec against the slice of longVec starting at begin; for example, with
		// begin=10, shortVec index 2 reads longVec[12].
		if(longVec.size()<begin+shortVec.size()){
			throw new Exception("dot The size of longVec("+longVec.size()+") is less "
					+ "than the size of shortVec("+shortVec.size()+") + begin("+begin+")");
		}
		double result=0;
		int[] indices=shortVec.indices();
		double[] values=shortVec.values();
		for(int i=0;i<indices.length;i++){
			result+=(values[i]*longVec.apply(begin+indices[i]));
		}
		return result;
	}
	
	/**
	 * 向量乘常数(新建了一个向量)
	 * @param vec
	 * @param num
	 */
	public static SparseVector multiply(SparseVector vec,double num){
		// Multiplying by 0 keeps the stored entries as explicit zeros.
		int size=vec.size();
		int[] indices=vec.indices();
		double[] values=vec.values();
		double[] newValues=new double[values.length];
		
		for(int i=0;i<indices.length;i++){
			newValues[i]=values[i]*num;
		}
		
		return new SparseVector(size, indices, newValues);
	}
	
	/**
	 * 向量乘常数(新建了一个向量)
	 * @param vec
	 * @param num
	 */
	public static SparseVector multiply(SparseVector vec,double num,double intercept){
		// The intercept is added only to stored entries; implicit zeros stay 0.
		int size=vec.size();
		int[] indices=vec.indices();
		double[] values=vec.values();
		double[] newValues=new double[values.length];
		
		for(int i=0;i<indices.length;i++){
			newValues[i]=values[i]*num+intercept;
		}
		
		return new SparseVector(size, indices, newValues);
	}
	
	/**
	 * 向量加法 c=k_0*a+k_1*b
	 * @param vecs
	 * @param coefs
	 * @return
	 * @throws Exception 
	 */
	public static SparseVector plus(SparseVector[] vecs,double[] coefs) throws Exception{
		// A TreeMap accumulates the terms so the indices come out sorted ascending, as
		// SparseVector needs. Terms that cancel stay as explicit zeros.
		if(vecs==null||vecs.length==0){
			throw new Exception("plus empty vecs");
		}
		if(coefs.length!=vecs.length){
			throw new Exception("plus the length of vecs not equal to the length of coefs");
		}
		int size=vecs[0].size();
		for(int i=1;i<vecs.length;i++){
			if(vecs[i].size()!=size){
				throw new Exception("plus vecs different size");
			}
		}
		TreeMap<Integer,Double> map=new TreeMap<Integer,Double>();
		for(int i=0;i<vecs.length;i++){
			int[] indices=vecs[i].indices();
			double[] values=vecs[i].values();
			for(int j=0;j<values.length;j++){
				if(map.containsKey(indices[j])){
					map.put(indices[j], map.get(indices[j])+coefs[i]*values[j]);
				}else{
					map.put(indices[j], coefs[i]*values[j]);
				}
			}
		}
		
		int valuesize=map.size();
		int[] indices=new int[valuesize];
		double[] values=new double[valuesize];
		int index=0;
		for(Map.Entry<Integer,Double> entry:map.entrySet()){
			indices[index]=entry.getKey();
			values[index]=entry.getValue();
			index++;
		}

		return new SparseVector(size, indices, values);
	}
	
	/**
	 * 向量列表加法
	 * @param bases
	 * @param coefs
	 * @return
	 * @throws Exception
	 */
	public static SparseVector[] plus(List<SparseVector[]> bases,double[] coefs) throws Exception{
		// Each row i of the result combines the i-th row of every base. coefs.length must equal
		// bases.size(), and every base must have as many rows as the first.
		SparseVector[] result=new SparseVector[bases.get(0).length];
		SparseVector[] tmp;
		for(int i=0;i<result.length;i++){
			tmp=new SparseVector[coefs.length];
			for(int j=0;j<bases.size();j++){
				tmp[j]=bases.get(j)[i];
			}
			result[i]=plus(tmp, coefs);
		}
		
		return result;
	}
	
	/**
	 * 向量加法 c=k_0*vec0+k_1*vec1
	 * @param vec0
	 * @param num0
	 * @param vec1
	 * @param num1
	 * @return
	 * @throws Exception 
	 */
	public static SparseVector plus(SparseVector vec0,double num0,SparseVector vec1,double num1) throws Exception{
		SparseVector[] vecs={vec0,vec1};
		double[] coefs={num0,num1};
		return plus(vecs,coefs);
	}
	
	/**
	 * 向量加法 c=k_0*vec0+k_1*vec1
	 * @param vec0
	 * @param num0
	 * @param vec1
	 * @param num1
	 * @return
	 * @throws Exception 
	 */
	public static SparseVector[] plus(SparseVector[] vec0,double num0,SparseVector[] vec1,double num1) throws Exception{
		List<SparseVector[]> bases=new ArrayList<SparseVector[]>();
		bases.add(vec0);
		bases.add(vec1);
		double[] coefs={num0,num1};
		return plus(bases,coefs);
	}
	
	/**
	 * Only stored entries are mapped to -1, 0 or 1.
	 */
	public static SparseVector sign(SparseVector vec){
		int[] indices=vec.indices();
		double[] values=vec.values();
		double[] newValues=new double[values.length];
		for(int i=0;i<values.length;i++){
			newValues[i]=Math.signum(values[i]);
		}
		
		return new SparseVector(vec.size(),indices,newValues);
	}
	
	/**
	 * L1范数
	 * @param vec
	 * @return
	 */
	public static double norm1(SparseVector[] vec){
		double result=0;
		for(int i=0;i<vec.length;i++){
			result+=norm1(vec[i]);
		}
		return result;
	}
	
	/**
	 * L1范数
	 * @param vec
	 * @return
	 */
	public static double norm1(SparseVector vec){
		double[] values=vec.values();
		double sum=0;
		for(int i=0;i<values.length;i++){
			sum+=Math.abs(values[i]);
		}
		return sum;
	}
	
	/**
	 * L_(2,1)范数
	 * @param vec
	 * @return
	 */
	public static double norm21(SparseVector[] vec){
		// Sums, over columns, the Euclidean norm across rows. Rows [3,0] and [4,1] give 5+1=6.
		int length=vec[0].size();
		double result=0;
		for(int i=0;i<length;i++){
			double norm=0;
			for(int j=0;j<vec.length;j++){
				norm+=Math.pow(vec[j].apply(i), 2);
			}
			result+=Math.sqrt(norm);
		}
		return result;
	}
	
	/**
	 * L2范数
	 * @param vec
	 * @return
	 */
	public static SparseVector norm2(SparseVector[] vec){
		// Returns the norm of each column across rows. Only stored indices add to the sums, and
		// zero results are dropped by toSparse.
		int length=vec[0].size();
		double[] array=new double[length];
		for(int i=0;i<vec.length;i++){
			int[] indices=vec[i].indices();
			for(int j:indices){
				array[j]+=Math.pow(vec[i].apply(j), 2);
			}
		}
		for(int i=0;i<length;i++){
			array[i]=Math.sqrt(array[i]);
		}
		return Vectors.dense(array).toSparse();
	}
	
	/**
	 * L2范数
	 * @param vec
	 * @return
	 */
	public static double norm2(SparseVector vec){
		double[] values=vec.values();
		double sum=0;
		for(int i=0;i<values.length;i++){
			sum+=Math.pow(values[i], 2);
		}
		return Math.sqrt(sum);
	}
	
	/**
	 * 平方和
	 * @param vec
	 * @return
	 */
	public static double sumOfSquare(SparseVector[] vec){
		double sum=0;
		for(int j=0;j<vec.length;j++){
			sum+=sumOfSquare(vec[j]);
		}
		return sum;
	}
	
	/**
	 * 平方和
	 * @param vec
	 * @return
	 */
	public static double sumOfSquare(SparseVector vec){
		double[] values=vec.values();
		double sum=0;
		for(int i=0;i<values.length;i++){
			sum+=Math.pow(values[i], 2);
		}
		return sum;
	}

	public static void main(String[] args) throws Exception{
	}
}
