/*
 * Groups view animations so they are configured, started and cancelled together, and reports them
 * to one listener as a single animation. While the set is started, add and the setters do nothing.
 * The started flag is cleared by cancel, or by the listener proxy once every animation has
 * reported its end. The proxy is attached only when a listener was set, so without a listener only
 * cancel clears the flag.
 */
package app.anim.set;

import app.ui.core.view.ViewAnimation;
import app.ui.core.view.ViewAnimationListener;
import app.ui.core.view.ViewAnimationListenerAdapter;

import android.view.View;
import android.view.animation.Interpolator;

import java.util.ArrayList;

public class AnimatorSet {
    /**
     * -1 means no shared duration; start overrides each animation's duration only when this is 0
     * or more.
     */
    private long duration = -1L;

    /**
     * Null leaves each animation's own interpolator in place.
     */
    private Interpolator interpolator;

    /**
     * The proxy compares its end count to this list's size.
     */
    final ArrayList<ViewAnimation> animators = new ArrayList<>();

    ViewAnimationListener listener;

    private boolean started;

    // Reports the first start and the last end of all animations to the set's listener.
    private final ViewAnimationListenerAdapter listenerProxy = new ViewAnimationListenerAdapter() {

        // Counts end callbacks from all animations; with three animations, the set's end fires on
        // the third.
        private int finishedCount = 0;

        // Makes sure only the first start callback among the animations reaches the set's
        // listener.
        private boolean running = false;

        @Override
        public void onAnimationEnd(View view) {
            finishedCount++;
            if (finishedCount == animators.size()) {
                if (AnimatorSet.this.listener != null) {
                    // Null is passed because the event stands for the whole set, not one view.
                    AnimatorSet.this.listener.onAnimationEnd(null);
                }
                // Zeroing the counters and the started flag lets the same set be started and
                // counted again.
                this.resetState();
            }
        }

        @Override
        public void onAnimationStart(View view) {
            if (this.running) {
                return;
            }
            this.running = true;
            if (AnimatorSet.this.listener != null) {
                AnimatorSet.this.listener.onAnimationStart(null);
            }
        }

        void resetState() {
            this.finishedCount = 0;
            this.running = false;
            AnimatorSet.this.clearStarted();
        }
    };

    public void cancel() {
        if (!started) return;

        for (ViewAnimation animator : animators) {
            animator.cancel();
        }

        started = false;
    }

    void clearStarted() {
        started = false;
    }

    public AnimatorSet add(ViewAnimation animator) {
        if (started) return this;

        this.animators.add(animator);

        return this;
    }

    // The second animation is delayed by the duration of the first one.
    public AnimatorSet playAfter(ViewAnimation previous, ViewAnimation next) {
        animators.add(previous);
        // The delay is read here, so a duration applied later by setDuration does not change it;
        // e.g. previous lasting 300 ms gives next a 300 ms delay, and both start together in
        // start().
        next.setStartDelay(previous.getDuration());
        animators.add(next);
        return this;
    }

    public AnimatorSet setDuration(long duration) {
        if (!started) this.duration = duration;

        return this;
    }

    public AnimatorSet setInterpolator(Interpolator interpolator) {
        if (!started) this.interpolator = interpolator;

        return this;
    }

    public AnimatorSet setListener(ViewAnimationListener listener) {
        if (!started) this.listener = listener;

        return this;
    }

    public void start() {
        if (started) return;

        // Shared settings are applied to each animation before it starts.
        for (ViewAnimation animator : animators) {
            if (this.duration >= 0L) {
                animator.setDuration(this.duration);
            }
            if (this.interpolator != null) {
                animator.setInterpolator(this.interpolator);
            }
            if (this.listener != null) {
                // Every animation gets the same proxy, so its counters see all of them.
                animator.setListener(this.listenerProxy);
            }
            animator.start();
        }

        started = true;
    }
}
