/*
 * Runs FuzzyCMeansAlgorithm on small sets of 2-D points and inspects its public membership map,
 * clusterCenters and j after run(). cluster turns a two-value membership into a label by taking
 * the larger value, with ties going to 1.
 */
package org.fennolor.other.core.algorithm.similarity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class FuzzyCMeansAlgorithmTest {

	private static int cluster(float[] membership) {
		return membership[0] > membership[1] ? 0 : 1;
	}

	@Test
	public void twoClearClustersAreSeparated() {
		// The two groups sit about 14 apart on the diagonal, while each spreads less than 0.4.
		// Labels are compared between points rather than against a fixed index, since which group
		// lands in cluster 0 is not asserted.
		FuzzyCMeansAlgorithm<String> algorithm = new FuzzyCMeansAlgorithm<String>(2, 2, 100, 2f, 0.0001);
		algorithm.addData("a1", new float[] { 0f, 0f });
		algorithm.addData("a2", new float[] { 0.2f, 0.1f });
		algorithm.addData("a3", new float[] { 0.1f, 0.3f });
		algorithm.addData("b1", new float[] { 10f, 10f });
		algorithm.addData("b2", new float[] { 10.2f, 9.8f });
		algorithm.addData("b3", new float[] { 9.9f, 10.1f });
		algorithm.run();
		int a = cluster(algorithm.membership.get("a1"));
		assertEquals(a, cluster(algorithm.membership.get("a2")));
		assertEquals(a, cluster(algorithm.membership.get("a3")));
		int b = cluster(algorithm.membership.get("b1"));
		assertNotEquals(a, b);
		assertEquals(b, cluster(algorithm.membership.get("b2")));
		assertEquals(b, cluster(algorithm.membership.get("b3")));
	}

	@Test
	public void pointsOnTheirCentersKeepANumber() {
		FuzzyCMeansAlgorithm<String> algorithm = new FuzzyCMeansAlgorithm<String>(2, 2, 100, 2f, 0.0001);
		algorithm.addData("one", new float[] { 1f, 2f });
		algorithm.run();
		float[] membership = algorithm.membership.get("one");
		// The point lies at distance zero from the centers. Its memberships must still sum to 1,
		// which would fail if they came out NaN.
		assertEquals(1f, membership[0] + membership[1], 0.0001f);
		assertEquals(1f, algorithm.clusterCenters[0][0], 0.0001f);
		// j is 0 only when every weighted distance from the point to a center is 0.
		assertEquals(0, algorithm.j, 0.0001);
	}
}
