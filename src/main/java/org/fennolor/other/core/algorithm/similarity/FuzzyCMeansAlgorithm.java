/*
 * Clusters feature vectors with fuzzy c-means, each vector stored under a caller-chosen key.
 * addData checks a vector's length, stores it and gives it a random membership row that sums to 1.
 * run then alternates centers computed from memberships and memberships computed from centers, and
 * recomputes the objective after each pass. It stops when the objective changes by less than
 * epsilon or after maxIterations passes, then sets finished so later run calls return at once
 * until reset or newFuzzyCMeans clears data and centers.
 */
package org.fennolor.other.core.algorithm.similarity;

import java.util.HashMap;
import java.util.Map;

import org.fennolor.other.core.utils.OTHERRandomUtils;

public class FuzzyCMeansAlgorithm<Tp> {

    protected int maxIterations;
    protected int numClusters;
    protected float fuzziness;
    protected Map<Tp, float[]> membership;
    protected int iteration;
    /**
     * Holds the objective after the latest pass of run; before any run it keeps this start value.
     */
    protected double j = Float.MAX_VALUE;
    protected double epsilon;
    protected float[][] clusterCenters;
    protected int fvsize;
    protected Map<Tp, float[]> inputData;
    protected boolean finished;

    public FuzzyCMeansAlgorithm(int fvsize, int numClusters, int maxIterations, float fuzziness, double epsilon)
    {
        newFuzzyCMeans(fvsize, numClusters, maxIterations, fuzziness, epsilon);
    }

    public final void newFuzzyCMeans(int fvsize, int numClusters, int maxIterations, float fuzziness, double epsilon)
    {
        synchronized (this) {
            this.fvsize = fvsize;
            this.numClusters = numClusters;
            this.maxIterations = maxIterations;
            this.fuzziness = fuzziness;
            this.epsilon = epsilon;
            this.iteration = 0;

            this.clusterCenters = new float[this.numClusters][this.fvsize];
            this.membership = new HashMap<>();
            this.inputData = new HashMap<>();
            this.finished = false;
        }
    }

    public void reset()
    {
        this.iteration = 0;

        this.clusterCenters = new float[this.numClusters][this.fvsize];
        this.membership = new HashMap<>();
        this.inputData = new HashMap<>();
        this.finished = false;
    }

    public final void addData(Tp target, float[] fv)
    {
        synchronized (this) {
            // All vectors must have fvsize entries, since centers have fvsize entries and both the
            // distance and the center updates index by that length.
            if (fv.length != this.fvsize) {
                throw new IllegalArgumentException("feature vector size not match");
            }

            // Adding a key again replaces its vector and draws a fresh membership row for it.
            this.inputData.put(target, fv);
            //initialize the MF randomly for this pixel.
            float[] randomfv = OTHERRandomUtils.randomArray(this.numClusters, 0.01f);
            //normalize.
            float sum = 0;

            for (int i = 0; i < numClusters; i++) {
                sum += randomfv[i];
            }

            // Dividing by the sum makes the row add up to 1, e.g. 0.2 and 0.6 become 0.25 and
            // 0.75.
            for (int i = 0; i < numClusters; i++) {
                randomfv[i] /= sum;
            }

            this.membership.put(target, randomfv);
        }
    }

    public void run()
    {
        synchronized (this) {
            if (this.finished) {
                return;
            }

            // Centers are still all zero here, because only run writes them and every path that
            // clears finished also allocates new zeroed centers.
            double lastJ = this.calculateObjectiveFunction();
            iteration = 0;

            for (; iteration < this.maxIterations; iteration++) {
                // Centers come first: with all-zero centers every distance ties, so updating
                // memberships first would set every weight to 1/numClusters and lose the random
                // start.
                this.calculateClusterCentersFromMFs();
                this.calculateMFsFromClusterCenters();

                this.j = this.calculateObjectiveFunction();

                // An epsilon of 0 never passes this test, so all maxIterations passes run; on a
                // break, iteration keeps the index of the last pass, e.g. 0 when the first pass
                // converges.
                if (Math.abs(lastJ - j) < this.epsilon) {
                    break;
                }

                lastJ = j;
            }

            // Set also when maxIterations is 0 and no pass ran.
            this.finished = true;
        }
    }

    private double calculateObjectiveFunction()
    {
        double q = 0;
        
        for (Map.Entry<Tp, float[]> entry : this.inputData.entrySet()) {

            for (int c = 0; c < this.numClusters; c++) {
                //get the distance between this pixel and the center of the cluster we are looking at.
                float distancePixelToCluster = calcDistance(entry.getValue(), this.clusterCenters[c]);

                // Adds each point's Euclidean distance to each center, weighted by its membership
                // raised to fuzziness.
                q += (distancePixelToCluster * Math.pow(
                      this.membership.get(entry.getKey())[c],
                      this.fuzziness));
            }
        }

        return q;
    }

    private void calculateMFsFromClusterCenters()
    {
        // New weights depend only on the centers, not on other weights, so the loop order does not
        // change the result.
        for (int c = 0; c < this.numClusters; c++) {

            for (Map.Entry<Tp, float[]> entry : this.inputData.entrySet()) {
                float top = calcDistance(entry.getValue(), this.clusterCenters[c]);
                float sumTerms = 0;

                for (int ck = 0; ck < this.numClusters; ck++) {
                    float thisDistance = calcDistance(entry.getValue(), this.clusterCenters[ck]);
                    // u = 1 / sum over k of (d_c/d_k)^(2/(m-1)), so fuzziness must exceed 1. With
                    // m = 2 and distances 1 and 3, the memberships are 1/(1+1/9) = 0.9 and 1/(9+1)
                    // = 0.1. A point on a center takes its membership from the centers it lies
                    // on alone: an equal distance counts 1, also where both are 0.
                    sumTerms += (top == thisDistance) ? 1 : Math.pow((top / thisDistance), (2 / (this.fuzziness - 1)));
                }

                // Writes into the stored row in place; each point's weights over all clusters
                // again sum to 1, up to rounding.
                this.membership.get(entry.getKey())[c] = 1 / sumTerms;
            }
        }
    }

    private float calcDistance(float[] first, float[] second)
    {
        float distance = 0;
        for (int e = 0; e < first.length; e++) {
            distance += (first[e] - second[e]) * (first[e] - second[e]);
        }
        return (float) Math.sqrt(distance);
    }

    private void calculateClusterCentersFromMFs()
    {
        //for each element in cluster center.
        for (int b = 0; b < this.fvsize; b++) {

            //for each cluster center.
            for (int c = 0; c < this.numClusters; c++) {

                float bottom = 0;
                float top = 0;

                for (Map.Entry<Tp, float[]> entry : this.inputData.entrySet()) {
                    
                    top += (Math.pow(this.membership.get(entry.getKey())[c],
                            this.fuzziness) * this.inputData.get(entry.getKey())[b]);

                    bottom += Math.pow(this.membership.get(entry.getKey())[c], this.fuzziness);
                }

                // Each center component is the mean of that component over all points, weighted by
                // membership^fuzziness: points at 0 and 4 with weights 0.9 and 0.1 and fuzziness 2
                // give 0.04/0.82, about 0.049. With no data, 0/0 makes it NaN.
                this.clusterCenters[c][b] = top / bottom;
            }
        }
    }
}
