// Stands in for the particle system of a particle library (not served here): only the members
// BeautyActivity calls. emit() sends the particles out from the centre of a view, drawn in the
// overlay of the activity's decor view and moved by a ValueAnimator, and removes them at the end.
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ParticleEmitter {

    private final Activity activity;
    private final int maxParticles;
    private final Drawable image;
    private final long timeToLive;
    private final List<ParticleScaleEffect> modifiers = new ArrayList<>();
    private final Random random = new Random();
    // Speeds in dp per ms, acceleration in dp per ms squared.
    private float speedMinX, speedMaxX, speedMinY, speedMaxY;
    private float acceleration;
    private int accelerationAngle;
    private int rotationMin, rotationMax;
    private float rotationSpeed;
    private long fadeOut;

    /**
     * @param maxParticles how many particles one emit() sends out
     * @param timeToLive how long each particle lives, in ms
     */
    public ParticleEmitter(Activity activity, int maxParticles, int drawableRes, long timeToLive) {
        this.activity = activity;
        this.maxParticles = maxParticles;
        this.image = activity.getDrawable(drawableRes).mutate();
        this.timeToLive = timeToLive;
        int width = image.getIntrinsicWidth();
        int height = image.getIntrinsicHeight();
        image.setBounds(-width / 2, -height / 2, width - width / 2, height - height / 2);
    }

    public ParticleEmitter setSpeedRange(float minX, float maxX, float minY, float maxY) {
        speedMinX = minX;
        speedMaxX = maxX;
        speedMinY = minY;
        speedMaxY = maxY;
        return this;
    }

    /**
     * @param angle direction in degrees, clockwise from the x axis (90 is down)
     */
    public ParticleEmitter setAcceleration(float acceleration, int angle) {
        this.acceleration = acceleration;
        this.accelerationAngle = angle;
        return this;
    }

    public ParticleEmitter setRotationRange(int min, int max) {
        rotationMin = min;
        rotationMax = max;
        return this;
    }

    /**
     * @param degreesPerSecond turning speed of every particle
     */
    public ParticleEmitter setRotationSpeed(float degreesPerSecond) {
        rotationSpeed = degreesPerSecond;
        return this;
    }

    /**
     * @param ms the last part of each particle's life over which it fades out
     */
    public ParticleEmitter setFadeOut(long ms) {
        fadeOut = ms;
        return this;
    }

    public ParticleEmitter addModifier(ParticleScaleEffect modifier) {
        modifiers.add(modifier);
        return this;
    }

    /**
     * Sends out maxParticles particles from the centre of the view at particlesPerSecond, and
     * removes them when the last one's life is over.
     */
    public void emit(View emitter, int particlesPerSecond) {
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int[] emitterLocation = new int[2];
        int[] decorLocation = new int[2];
        emitter.getLocationInWindow(emitterLocation);
        decor.getLocationInWindow(decorLocation);
        final float startX = emitterLocation[0] - decorLocation[0] + emitter.getWidth() / 2f;
        final float startY = emitterLocation[1] - decorLocation[1] + emitter.getHeight() / 2f;

        float density = activity.getResources().getDisplayMetrics().density;
        final float accelerationX = (float) (acceleration * density * Math.cos(Math.toRadians(accelerationAngle)));
        final float accelerationY = (float) (acceleration * density * Math.sin(Math.toRadians(accelerationAngle)));
        final float[] birth = new float[maxParticles];
        final float[] speedX = new float[maxParticles];
        final float[] speedY = new float[maxParticles];
        final float[] rotation = new float[maxParticles];
        for (int i = 0; i < maxParticles; i++) {
            birth[i] = i * 1000f / particlesPerSecond;
            speedX[i] = (speedMinX + random.nextFloat() * (speedMaxX - speedMinX)) * density;
            speedY[i] = (speedMinY + random.nextFloat() * (speedMaxY - speedMinY)) * density;
            rotation[i] = rotationMin + random.nextFloat() * (rotationMax - rotationMin);
        }

        final ValueAnimator animator = ValueAnimator.ofFloat(0f, birth[maxParticles - 1] + timeToLive);
        final Drawable field = new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                float now = (float) animator.getAnimatedValue();
                for (int i = 0; i < maxParticles; i++) {
                    float age = now - birth[i];
                    if (age < 0 || age > timeToLive) {
                        continue;
                    }
                    float scale = 1f;
                    for (ParticleScaleEffect modifier : modifiers) {
                        scale *= modifier.scaleAt(age);
                    }
                    image.setAlpha(age > timeToLive - fadeOut ? (int) (255 * (timeToLive - age) / fadeOut) : 255);
                    canvas.save();
                    canvas.translate(startX + speedX[i] * age + accelerationX * age * age / 2,
                            startY + speedY[i] * age + accelerationY * age * age / 2);
                    canvas.rotate(rotation[i] + rotationSpeed * age / 1000f);
                    canvas.scale(scale, scale);
                    image.draw(canvas);
                    canvas.restore();
                }
            }

            @Override
            public void setAlpha(int alpha) {
            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {
            }

            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }
        };
        field.setBounds(0, 0, decor.getWidth(), decor.getHeight());
        decor.getOverlay().add(field);

        animator.setDuration((long) (birth[maxParticles - 1] + timeToLive));
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                field.invalidateSelf();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                decor.getOverlay().remove(field);
            }
        });
        animator.start();
    }
}
