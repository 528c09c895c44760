// Stands in for the scale modifier of a particle library (not served here): only the members
// BeautyActivity calls. Scales a particle from one size to another over a window of its life.
package unnamed;

public class ParticleScaleEffect {

    private final float fromScale;
    private final float toScale;
    private final long startMs;
    private final long endMs;

    public ParticleScaleEffect(float fromScale, float toScale, long startMs, long endMs) {
        this.fromScale = fromScale;
        this.toScale = toScale;
        this.startMs = startMs;
        this.endMs = endMs;
    }

    /**
     * The scale at the given age: fromScale before the window, toScale after it, linear between.
     */
    float scaleAt(float ageMs) {
        if (ageMs <= startMs) {
            return fromScale;
        }
        if (ageMs >= endMs) {
            return toScale;
        }
        return fromScale + (toScale - fromScale) * (ageMs - startMs) / (endMs - startMs);
    }
}
