package com.dorlalix.client.gesture;

/**
 * 1€ (One Euro) filter — an adaptive low-pass that trades <b>slow-motion
 * jitter</b> against <b>fast-motion lag</b>.
 *
 * <p>The cutoff is {@code minCutoff + beta * |speed|}: a small {@code minCutoff}
 * suppresses jitter while the signal is still, and {@code beta} opens the
 * filter up during fast motion to reduce lag.
 */
public final class OneEuroFilter {

    private final float minCutoff;
    private final float beta;
    private final float dCutoff;

    private float lastValue;
    private float lastDerivative;
    private boolean primed;

    /**
     * @param minCutoff smoothing strength at rest (lower = smoother)
     * @param beta      how much the filter opens up with speed (higher = snappier)
     * @param dCutoff   derivative low-pass cutoff
     */
    public OneEuroFilter(float minCutoff, float beta, float dCutoff) {
        this.minCutoff = minCutoff;
        this.beta = beta;
        this.dCutoff = dCutoff;
    }

    /** Reset so the next sample primes the filter instead of sweeping from a stale value. */
    public void reset() {
        primed = false;
        lastValue = 0f;
        lastDerivative = 0f;
    }

    /** Filter one sample. {@code value} in the signal's units, {@code dtSecs} since last sample. */
    public float filter(float value, float dtSecs) {
        // The first sample after construction or reset passes through unchanged, with zero
        // derivative.
        if (!primed) {
            primed = true;
            lastValue = value;
            lastDerivative = 0f;
            return value;
        }
        // A zero or negative dt returns the last output without updating, which also avoids
        // dividing by zero below.
        if (dtSecs <= 0f) return lastValue;

        float rate = 1f / dtSecs;
        float derivative = (value - lastValue) * rate;
        lastDerivative = lowPass(derivative, lastDerivative, alpha(dCutoff, rate));
        // Example with the arm tuning: a derivative of 100°/s gives a cutoff of 0.6 + 0.02 × 100 =
        // 2.6 Hz.
        float cutoff = minCutoff + beta * Math.abs(lastDerivative);
        lastValue = lowPass(value, lastValue, alpha(cutoff, rate));
        return lastValue;
    }

    /** alpha = 1 / (1 + tau * fs), tau = 1 / (2πf). */
    private static float alpha(float cutoff, float rate) {
        float tau = 1f / (6.2831855f * cutoff);
        // Example: a 1 Hz cutoff at a 60 Hz rate gives tau ≈ 0.159 and alpha ≈ 1/(1 + 9.55) ≈
        // 0.095.
        return 1f / (1f + tau * rate);
    }

    private static float lowPass(float value, float previous, float alpha) {
        return alpha * value + (1f - alpha) * previous;
    }
}
