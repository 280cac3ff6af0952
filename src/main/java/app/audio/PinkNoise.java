/*
 * Produces one noise sample per nextSample call. A nextFloat value scaled to -1..1 passes through
 * six one-pole filters whose states b0 to b5 persist between calls.
 */
package app.audio;

/** Filtered white noise approximating a pink spectrum. */
public final class PinkNoise {
    public float b0;
    public float b1;
    public float b2;
    public float b3;
    public float b4;
    public float b5;

    public final float nextSample() {
        float w = x2.d_2.e.a().nextFloat() * 2f - 1f;
        this.b0 = (0.99886f * this.b0) + (0.0555179f * w);
        this.b1 = (0.99332f * this.b1) + (0.0750759f * w);
        this.b2 = (0.969f * this.b2) + (0.153852f * w);
        this.b3 = (0.8665f * this.b3) + (0.3104856f * w);
        this.b4 = (0.55f * this.b4) + (0.5329522f * w);
        this.b5 = ((-0.7616f) * this.b5) - (0.016898f * w);
        float p = (0.5362f * w) + (this.b0 + this.b1 + this.b2 + this.b3 + this.b4 + this.b5 + this.b6);
        // b6 keeps this call's input term for the next call, a one-sample delay.
        this.b6 = w * 0.115926f;
        float v = p * 0.11f;
        return v < -1.0f ? -1.0f : v > 1.0f ? 1.0f : v;
    }

    public float b6;
}
