/*
 * Unit tests for the static helpers of Formula, which work on Spark SparseVector values and on
 * arrays of them. An array of them is treated as one long vector. The arithmetic helpers (dot,
 * multiply, plus, norm2) are checked on small hand-built vectors. The optimiser pieces are checked
 * against each other: updateProducts fills a symmetric matrix of dot products, vlbfgs must then
 * match what lbfgs computes directly, and targetFun_derivative must be the negation of direction.
 * Tests that call updateProducts build sliding windows of s and y pairs themselves and trim them
 * to numVec2save before each call.
 */
package solvozo;

import static cn.com.melneria.adclick.mixexperts.Formula.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.apache.spark.mllib.linalg.SparseVector;
import org.apache.spark.mllib.linalg.Vector;
import org.apache.spark.mllib.linalg.Vectors;
import org.junit.Test;

public class FormulaTest {

	@Test
	public void testPiFunSparseVectorArraySparseVectorArray() {
		// The expected values keep a base entry only where the limit has the same sign. Index 1 (3
		// against 1) stays 3, index 3 (-3 against 1) becomes 0, and index 2, where the limit is
		// zero, is absent.
		SparseVector[] base = new SparseVector[2];
		SparseVector[] limit = new SparseVector[2];
		SparseVector[] expect = new SparseVector[2];
		int[] indices, indices2;
		double[] values, values2;
		{
			indices = new int[]{1, 2, 3};
			values = new double[]{3, -3, -3};
			// new int[3] leaves slot 0 at zero, so the limit indices are 0, 1 and 3.
			indices2 = new int[3];
			indices2[1] = 1;
			indices2[2] = 3;
			values2 = new double[]{1, 1, 1};
			int[] indices3 = new int[]{1, 3};
			double[] values3 = new double[]{3, 0};
			base[0] = new SparseVector(5, indices, values);
			limit[0] = new SparseVector(5, indices2, values2);
			expect[0] = new SparseVector(5, indices3, values3);
		}
		{
			// This case mirrors the signs: index 1 (-3 against -1) stays -3, and index 3 (3
			// against -1) becomes 0.
			indices = new int[]{1, 2, 3};
			values = new double[]{-3, 3, 3};
			indices2 = new int[3];
			indices2[1] = 1;
			indices2[2] = 3;
			values2 = new double[]{-1, -1, -1};
			int[] indices3 = new int[]{1, 3};
			double[] values3 = new double[]{-3, 0};
			base[1] = new SparseVector(5, indices, values);
			limit[1] = new SparseVector(5, indices2, values2);
			expect[1] = new SparseVector(5, indices3, values3);
		}
		assertArrayEquals(expect, piFun(base, limit));
	}

	@Test
	public void testPiFunSparseVectorArraySparseVectorArraySparseVectorArray() {
		// The second limit decides where the first is zero. In the first case index 5 has limit1
		// zero and limit2 at 1, so the base value 3 survives, while index 2, zero in both limits,
		// is dropped.
		SparseVector[] base = new SparseVector[2];
		SparseVector[] limit1 = new SparseVector[2];
		SparseVector[] limit2 = new SparseVector[2];
		SparseVector[] expect = new SparseVector[2];
		int[] indices, indices2;
		double[] values, values2;
		{
			indices = new int[]{1, 2, 3, 5};
			values = new double[]{3, -3, -3, 3};
			indices2 = new int[3];
			indices2[1] = 1;
			indices2[2] = 3;
			values2 = new double[]{1, 1, 1};
			int[] indices4 = new int[]{5};
			double[] values4 = new double[]{1};
			int[] indices3 = new int[]{1, 3, 5};
			double[] values3 = new double[]{3, 0, 3};
			base[0] = new SparseVector(6, indices, values);
			limit1[0] = new SparseVector(6, indices2, values2);
			limit2[0] = new SparseVector(6, indices4, values4);
			expect[0] = new SparseVector(6, indices3, values3);
		}
		{
			indices = new int[]{1, 2, 3, 5};
			values = new double[]{-3, 3, 3, -3};
			indices2 = new int[3];
			indices2[1] = 1;
			indices2[2] = 3;
			values2 = new double[]{-1, -1, -1};
			int[] indices4 = new int[]{5};
			double[] values4 = new double[]{1};
			// limit2 is positive at index 5 but the base is -3 there, so index 5 is absent from
			// the expected result.
			int[] indices3 = new int[]{1, 3};
			double[] values3 = new double[]{-3, 0};
			base[1] = new SparseVector(6, indices, values);
			limit1[1] = new SparseVector(6, indices2, values2);
			limit2[1] = new SparseVector(6, indices4, values4);
			expect[1] = new SparseVector(6, indices3, values3);
		}
		assertArrayEquals(expect, piFun(base, limit1, limit2));
	}

	@Test
	public void testUpdateProducts() throws Exception {
		int[] indices2;
		SparseVector[] vecs = new SparseVector[5];
		// new int[1] with new double[1] stores one explicit zero at index 0, so vecs[0] is the
		// zero vector. Each vecs[k] for k from 1 to 4 holds ones at indices 0 to k-1, so
		// dot(vecs[a], vecs[b]) is min(a, b).
		vecs[0] = new SparseVector(8, new int[1], new double[1]);
		vecs[1] = new SparseVector(8, new int[1],
				new double[]{1});
		indices2 = new int[2];
		indices2[1] = 1;
		vecs[2] = new SparseVector(8, indices2,
				new double[]{1, 1});
		indices2 = new int[3];
		indices2[1] = 1;
		indices2[2] = 2;
		vecs[3] = new SparseVector(8, indices2,
				new double[]{1, 1, 1});
		indices2 = new int[4];
		indices2[1] = 1;
		indices2[2] = 2;
		indices2[3] = 3;
		vecs[4] = new SparseVector(8, indices2,
				new double[]{1, 1, 1, 1});

		List<SparseVector[]> s = new ArrayList<>();
		List<SparseVector[]> y = new ArrayList<>();
		int numVec2save = 2;
		List<List<Double>> products = new ArrayList<>();
		for (int k = 1; k < vecs.length; k++) {
			// The same pair serves as both s and y, so the y half of the products matrix repeats
			// the s half.
			SparseVector[] current = new SparseVector[]{vecs[k], vecs[0]};
			s.add(current);
			y.add(current);
			// Dropping the oldest pair keeps at most numVec2save pairs, which is the window size
			// the size checks below assume.
			if (s.size() > numVec2save) {
				s.remove(0);
				y.remove(0);
			}
			SparseVector[] newD = new SparseVector[]{multiply(vecs[k], 2),
					vecs[0]};

			// The same products list is passed in on every iteration and read back after each
			// call.
			updateProducts(products, numVec2save, k, current, current, newD, s,
					y);
			// num is the number of pairs in the window: k while fewer than numVec2save pairs
			// exist, otherwise numVec2save.
			int num = numVec2save;
			if (k < numVec2save) {
				num = k;
			}
			// The matrix has num s rows, then num y rows, then one row for newD.
			assertEquals("wrong size", 2 * num + 1, products.size());
			for (int i = 0; i < products
					.size() - 1; i++) {
				List<Double> producti = products.get(i);
				assertEquals("wrong size", 2 * num + 1, producti.size());
				for (int j = i; j < producti.size() - 1; j++) {
					// Row i stands for vecs[max(k-num,0)+(i%num)+1], whether it is an s row or a y
					// row, so the entry is the smaller of the two vector indices. For k=3 and
					// num=2, rows 0 and 2 are vecs[2], rows 1 and 3 are vecs[3], and entry (0,1)
					// is 2.
					assertEquals("k=" + k + ",i=" + i + ",j=" + j, (i % num <= (j % num)) ? (Math
							.max(k - num, 0) + (i % num) + 1) : (Math
							.max(k - num, 0) + (j % num) + 1), producti.get(j)
							,0.001);
					assertEquals("asymmetric", producti.get(j),
							products.get(j).get(i));
				}
				// The last column is the dot product with newD = 2*vecs[k]. Every window vector
				// has index at most k, so this is twice its index; for k=3 and i=0 it is
				// 2*(1+0+1)=4.
				assertEquals("k=" + k + ",i=" + i + ",j=" + (producti.size() - 1), 2 * ((i % num) +
						Math.max(k - num, 0) + 1),
						producti.get(producti.size() - 1),0.001);
				assertEquals("asymmetric", producti.get(producti.size() - 1),
						products.get(producti.size() - 1).get(i));
			}
			// newD·newD is 4*dot(vecs[k], vecs[k]), which is 4k.
			assertEquals("k=" + k + ",i=" + (products.size() - 1) + ",j=" + (products.size() - 1), 4 * k, products
					.get(products
							.size() - 1).get(products.size() - 1),0.001);
		}
	}

	@Test
	public void testVlbfgs() throws Exception {
		int[] indices2;
		SparseVector[] vecs = new SparseVector[5];
		vecs[0] = new SparseVector(8, new int[1], new double[1]);
		vecs[1] = new SparseVector(8, new int[1],
				new double[]{1});
		indices2 = new int[2];
		indices2[1] = 1;
		vecs[2] = new SparseVector(8, indices2,
				new double[]{1, 1});
		indices2 = new int[3];
		indices2[1] = 1;
		indices2[2] = 2;
		vecs[3] = new SparseVector(8, indices2,
				new double[]{1, 1, 1});
		indices2 = new int[4];
		indices2[1] = 1;
		indices2[2] = 2;
		indices2[3] = 3;
		vecs[4] = new SparseVector(8, indices2,
				new double[]{1, 1, 1, 1});

		List<SparseVector[]> s = new ArrayList<>();
		List<SparseVector[]> y = new ArrayList<>();
		int numVec2save = 2;
		List<List<Double>> products = new ArrayList<>();
		for (int k = 1; k < vecs.length; k++) {
			SparseVector[] current = new SparseVector[]{vecs[k], vecs[0]};
			s.add(current);
			y.add(current);
			if (s.size() > numVec2save) {
				s.remove(0);
				y.remove(0);
			}
			SparseVector[] newD = new SparseVector[]{multiply(vecs[k], 2),
					vecs[0]};

			updateProducts(products, numVec2save, k, current, current, newD, s,
					y);
			// bases is laid out in the same order as the rows of products (all s entries, all y
			// entries, then newD), so the two line up index by index.
			List<SparseVector[]> bases = new ArrayList<>();
			bases.addAll(s);
			bases.addAll(y);
			bases.add(newD);
			SparseVector[] result = vlbfgs(bases, products, k, numVec2save);
			// lbfgs works on the vectors directly, so it serves as the reference for the
			// products-based vlbfgs.
			SparseVector[] expected = lbfgs(newD, s, y);
			assertArrayEquals(expected, result);
		}
	}

	@Test
	public void testLbfgsOnePair() throws Exception {
		// One pair s=(1,0), y=(2,1) and d=(1,1): the BFGS update of H0 = (s.y/y.y) I gives
		// H d = (0.4, 0.2), which both forms must return.
		SparseVector[] s0 = new SparseVector[]{new SparseVector(2, new int[]{0}, new double[]{1})};
		SparseVector[] y0 = new SparseVector[]{new SparseVector(2, new int[]{0, 1}, new double[]{2, 1})};
		SparseVector[] d = new SparseVector[]{new SparseVector(2, new int[]{0, 1}, new double[]{1, 1})};
		List<SparseVector[]> s = new ArrayList<>();
		s.add(s0);
		List<SparseVector[]> y = new ArrayList<>();
		y.add(y0);
		List<List<Double>> products = new ArrayList<>();
		// k=1 with numVec2save=2 gives a window of one pair, so products covers s0, y0 and d, in
		// the order of bases.
		updateProducts(products, 2, 1, s0, y0, d, s, y);
		List<SparseVector[]> bases = new ArrayList<>();
		bases.add(s0);
		bases.add(y0);
		bases.add(d);
		// By the two-loop recursion, rho=1/2 and alpha=rho*s.d=0.5, so q=d-alpha*y=(0,0.5).
		// Scaling by s.y/y.y=0.4 gives (0,0.2), beta=rho*y.r=0.1, and adding (alpha-beta)*s gives
		// (0.4,0.2).
		assertArrayEquals(new double[]{0.4, 0.2}, lbfgs(d, s, y)[0].toArray(), 1e-12);
		assertArrayEquals(new double[]{0.4, 0.2}, vlbfgs(bases, products, 1, 2)[0].toArray(), 1e-12);
	}

	@Test
	public void testTargetFunDerivative() throws Exception {
		// Wherever the group norm of a column is not near zero, the derivative of the L2,1 and L1
		// penalised objective is the negated direction. Column 0 is nonzero, column 1 has a zero
		// and column 2 a near-zero entry.
		SparseVector[] theta = new SparseVector[]{Vectors.dense(3, 0, 0.0005).toSparse(),
				Vectors.dense(4, 2, 1).toSparse()};
		SparseVector[] loss_derivative = new SparseVector[]{Vectors.dense(0.1, -2, 0.3).toSparse(),
				Vectors.dense(0.2, 0.5, -1).toSparse()};
		// direction takes the loss derivative first and theta second, while targetFun_derivative
		// takes theta first. Both get the same 1 and 0.1 after those.
		SparseVector[] direction = direction(loss_derivative, theta, 1, 0.1);
		SparseVector[] derivative = targetFun_derivative(theta, loss_derivative, 1, 0.1);
		for (int i = 0; i < theta.length; i++) {
			assertArrayEquals(multiply(direction[i], -1).toArray(), derivative[i].toArray(), 1e-12);
		}
	}

	@Test
	public void testDirection() throws Exception {
		SparseVector vec5 = new SparseVector(8, new int[]{1, 3, 5},
				new double[]{0.5, 1, 1});
		SparseVector vec6 = new SparseVector(8, new int[1], new double[1]);
		SparseVector vec3 = new SparseVector(8, new int[]{1, 5, 6},
				new double[]{2, 1, 1});
		SparseVector vec4 = new SparseVector(8, new int[1], new double[1]);
		SparseVector[] theta = new SparseVector[]{vec5, vec6, vec3, vec4};
		SparseVector vec1 = new SparseVector(8,
				new int[]{1, 3, 5},
				new double[]{-0.25, 0.1, 1.1});
		SparseVector vec2 = new SparseVector(8, new int[]{1, 3, 4},
				new double[]{-2, 4, -2});
		SparseVector vec7 = new SparseVector(8, new int[]{1, 2, 7},
				new double[]{1.5, -2, 1});
		SparseVector vec8 = new SparseVector(8, new int[]{1, 2, 3},
				new double[]{-1, 1, 2});
		SparseVector[] loss_derivative = new SparseVector[]{vec1, vec2, vec7,
				vec8};
		Vector[] result = direction(loss_derivative, theta, 1, 1);

		// Vectors.dense(first, rest...) puts 0 in front of the seven listed values, so every
		// expected vector has length 8 to match the inputs. The group norm at index j is taken
		// over theta[k].apply(j) for all k: sqrt(4.25) at 1, 1 at 3 and 6, sqrt(2) at 5.
		Vector vec9 = Vectors.dense(0, new double[]{0.25 - 0.5 / Math.sqrt(4.25) - 1, 0,
				-0.1 - 1 - 1, 0, -1.1 - 1 / Math.sqrt(2) - 1, 0, 0});
		// Where theta is zero but the group norm is not, the expected entry is minus the loss
		// derivative shrunk toward zero by 1: -(-2) gives 1 at index 1, and -4 gives -3 at index
		// 3. Index 4 stays 0 although its loss derivative is -2, because no theta is nonzero
		// there.
		Vector vec10 = Vectors.dense(0, new double[]{1, 0, -3, 0, 0, 0, 0});
		// Indices 2 and 7 carry loss derivatives but have zero group norm, so their expected
		// entries stay 0.
		Vector vec11 = Vectors.dense(0, new double[]{-1.5 - 2 / Math.sqrt(4.25) - 1, 0,
				0, 0, -1 / Math.sqrt(2) - 1, -1 - 1, 0});
		// The fourth theta is zero, so only index 3, where |loss derivative| exceeds beta, moves.
		Vector vec12 = Vectors.dense(0, new double[]{0, 0, -1, 0, 0, 0, 0});
		Vector[] expected = new Vector[]{vec9, vec10, vec11, vec12};
		assertArrayEquals(expected, result);
	}

	@Test
	public void testLoss_derivative() throws Exception {
		int[] indices;
		// new int[5] leaves slot 0 at zero, giving x1 entries at indices 0, 1, 4, 6 and 7.
		indices = new int[5];
		indices[1] = 1;
		indices[2] = 4;
		indices[3] = 6;
		indices[4] = 7;
		SparseVector x1 = new SparseVector(8, indices,
				new double[]{500, 1, 500, -500, -500});
		double y1 = 0;
		indices = new int[3];
		indices[1] = 4;
		indices[2] = 5;
		SparseVector vec5 = new SparseVector(8, indices,
				new double[]{1, 1, 1});
		indices = new int[3];
		indices[1] = 1;
		indices[2] = 4;
		SparseVector vec6 = new SparseVector(8, indices,
				new double[]{1, 1, 1});
		SparseVector vec3 = new SparseVector(8, new int[]{5, 6, 7},
				new double[]{1, 1, 1});
		SparseVector vec4 = new SparseVector(8, new int[]{1, 6, 7},
				new double[]{1, 1, 1});
		// The dot products of x1 with the four theta vectors, in order, are 1000, 1001, -1000 and
		// -999.
		SparseVector[] theta1 = new SparseVector[]{vec5, vec6, vec3, vec4};
		SparseVector[] expected1 = new SparseVector[]{Vectors.zeros(8).toSparse(),
				Vectors.zeros(8).toSparse(),
				Vectors.zeros(8).toSparse(),
				Vectors.zeros(8).toSparse()};
		// With label 0 every expected entry is zero; testP1 expects p1 to be 0 for this same x1
		// and theta1.
		SparseVector[] result1 = loss_derivative(x1, y1, theta1, 2);
		// Entries are compared one by one over all eight positions with a tolerance, rather than
		// through SparseVector equality.
		for (int i = 0; i < expected1.length; i++) {
			for (int j = 0; j < expected1[i].size(); j++) {
				assertEquals(expected1[i].apply(j), result1[i].apply(j),
						0.0001);
			}
		}

		double y2 = 1;
		// For label 1 each expected gradient is x1 scaled by a single coefficient, so x1's index
		// pattern carries over.
		SparseVector[] expected2 = new SparseVector[]{
				multiply(x1,
						1 / (1 + Math.exp(2)) - 0.2689414213699951),
				multiply(x1,
						Math.exp(2) / (1 + Math.exp(2)) - 0.7310585786300049),
				multiply(x1,
						1 / (1 + Math.exp(2))),
				multiply(x1,
						Math.exp(2) / (1 + Math.exp(2)))};
		SparseVector[] result2 = loss_derivative(x1, y2, theta1, 2);
		for (int i = 0; i < expected2.length; i++) {
			for (int j = 0; j < expected2[i].size(); j++) {
				assertEquals("i:" + i + ";j:" + j, expected2[i].apply(j), result2[i].apply(j),
						0.0001);
			}
		}
	}

	@Test
	public void testP1() throws Exception {
		int[] indices;
		indices = new int[5];
		indices[1] = 1;
		indices[2] = 4;
		indices[3] = 6;
		indices[4] = 7;
		SparseVector x1 = new SparseVector(8, indices,
				new double[]{500, 1, 500, -500, -500});
		indices = new int[3];
		indices[1] = 4;
		indices[2] = 5;
		SparseVector vec5 = new SparseVector(8, indices,
				new double[]{1, 1, 1});
		indices = new int[3];
		indices[1] = 1;
		indices[2] = 4;
		SparseVector vec6 = new SparseVector(8, indices,
				new double[]{1, 1, 1});
		SparseVector vec3 = new SparseVector(8, new int[]{5, 6, 7},
				new double[]{1, 1, 1});
		SparseVector vec4 = new SparseVector(8, new int[]{1, 6, 7},
				new double[]{1, 1, 1});
		SparseVector[] theta1 = new SparseVector[]{vec5, vec6, vec3, vec4};
		assertEquals(0, p1(x1, theta1, 2), 0.001);
		indices = new int[5];
		indices[1] = 1;
		indices[2] = 4;
		indices[3] = 6;
		indices[4] = 7;
		// Only entries 6 and 7 change sign. This moves x1·theta1[2] from -1000 to 1000 and
		// x1·theta1[3] from -999 to 1001, while the first two dot products stay 1000 and 1001. The
		// expected p1 moves from 0 to 1.
		x1 = new SparseVector(8, indices,
				new double[]{500, 1, 500, 500, 500});
		assertEquals(1, p1(x1, theta1, 2), 0.001);
	}

	@Test
	public void testDotSparseVectorArraySparseVectorArray() throws Exception {
		SparseVector vec1 = new SparseVector(6, new int[]{1, 3, 5},
				new double[]{0.5, 1.5, 1.5});
		SparseVector vec2 = new SparseVector(6, new int[]{1, 2, 3},
				new double[]{-2, -1, 1});
		SparseVector vec3 = new SparseVector(6, new int[]{1, 3, 5},
				new double[]{0.5, 1.5, 1.5});
		SparseVector vec4 = new SparseVector(6, new int[]{1, 2, 3},
				new double[]{-2, -1, 1});
		SparseVector[] vecs1 = new SparseVector[]{vec1, vec3};
		SparseVector[] vecs2 = new SparseVector[]{vec2, vec4};
		// vec5 is vec1 followed by vec3 shifted up by 6, and vec6 joins vec2 and vec4 the same
		// way. The array dot product must therefore equal the dot product of the joined vectors:
		// 0.5 + 0.5 = 1.
		SparseVector vec5 = new SparseVector(12, new int[]{1, 3, 5, 7, 9, 11},
				new double[]{0.5, 1.5, 1.5, 0.5, 1.5, 1.5});
		SparseVector vec6 = new SparseVector(12, new int[]{1, 2, 3, 7, 8, 9},
				new double[]{-2, -1, 1, -2, -1, 1});
		double result = dot(vec5, vec6);
		assertEquals(result, dot(vecs1, vecs2), 0.0001);
	}

	@Test
	public void testDotSparseVectorSparseVector() throws Exception {
		SparseVector vec1 = new SparseVector(6, new int[]{1, 3, 5},
				new double[]{0.5, 1.5, 1.5});
		SparseVector vec2 = new SparseVector(6, new int[]{1, 2, 3},
				new double[]{-2, -1, 1});
		// Only indices 1 and 3 overlap: 0.5*(-2) + 1.5*1 = 0.5.
		double result = 0.5;
		assertEquals(result, dot(vec1, vec2), 0.0001);
	}

	@Test
	public void testMultiply() {
		SparseVector vec1 = new SparseVector(6, new int[]{1, 3, 5},
				new double[]{0.5, 1, 1.5});
		SparseVector result = new SparseVector(6, new int[]{1, 3, 5},
				new double[]{1, 2, 3});
		assertEquals(result, multiply(vec1, 2));
	}

	@Test
	public void testPlusSparseVectorArrayDoubleArray() throws Exception {
		SparseVector vec1 = new SparseVector(6, new int[]{1, 3, 5},
				new double[]{1, 1, 1});
		SparseVector vec2 = new SparseVector(6, new int[]{1, 2, 3},
				new double[]{-1, -1, -1});
		// For 2*vec1 + 3*vec2, index 1 gives 2-3=-1, index 2 gives -3, index 3 gives -1 and index
		// 5 gives 2.
		SparseVector result = new SparseVector(6, new int[]{1, 2, 3, 5},
				new double[]{-1, -3, -1, 2});
		SparseVector[] vecs = new SparseVector[]{vec1, vec2};
		double[] coefs = new double[]{2, 3};
		assertEquals(result, plus(vecs, coefs));
	}

	@Test
	public void testPlusListOfSparseVectorDoubleArray() throws Exception {
		SparseVector vec1 = new SparseVector(6, new int[]{1, 3, 5},
				new double[]{1, 1, 1});
		SparseVector vec2 = new SparseVector(6, new int[]{1, 2, 3},
				new double[]{-1, -1, -1});
		SparseVector result1 = new SparseVector(6, new int[]{1, 2, 3, 5},
				new double[]{-1, -3, -1, 2});
		SparseVector vec3 = new SparseVector(6, new int[]{1, 3, 5},
				new double[]{1, 1, 1});
		SparseVector vec4 = new SparseVector(6, new int[]{1, 2, 3},
				new double[]{-1, -1, -1});
		SparseVector result2 = new SparseVector(6, new int[]{1, 2, 3, 5},
				new double[]{-1, -3, -1, 2});
		List<SparseVector[]> vecsList = new ArrayList<>();
		SparseVector[] vecs1 = new SparseVector[]{vec1, vec3};
		SparseVector[] vecs2 = new SparseVector[]{vec2, vec4};
		vecsList.add(vecs1);
		vecsList.add(vecs2);
		// Each output position i combines vecs1[i] and vecs2[i] with the same coefficients 2 and
		// 3, so both results equal the single-vector case.
		SparseVector[] result = new SparseVector[]{result1, result2};
		double[] coefs = new double[]{2, 3};
		assertArrayEquals(result, plus(vecsList, coefs));
	}

	@Test
	public void testPlusSparseVectorDoubleSparseVectorDouble() throws Exception {
		SparseVector vec1 = new SparseVector(6, new int[]{1, 3, 5},
				new double[]{1, 1, 1});
		SparseVector vec2 = new SparseVector(6, new int[]{1, 2, 3},
				new double[]{-1, -1, -1});
		SparseVector result = new SparseVector(6, new int[]{1, 2, 3, 5},
				new double[]{-1, -3, -1, 2});
		// Coefficients pair with the vector before them: vec1 is scaled by 2 and vec2 by 3.
		assertEquals(result, plus(vec1, 2, vec2, 3));
	}

	@Test
	public void testNorm2() {
		SparseVector base = new SparseVector(6, new int[]{1, 2, 3, 5},
				new double[]{1, -1, -1, 1});
		// The squared entries sum to 4, and the expected 2 shows that norm2 returns the Euclidean
		// length, not its square.
		assertEquals(2, norm2(base), 0.0001);
	}
}
