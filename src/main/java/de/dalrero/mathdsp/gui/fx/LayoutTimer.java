package de.dalrero.mathdsp.gui.fx;

import java.util.HashMap;
import java.util.Map;

import javafx.animation.Animation;
import javafx.animation.AnimationTimer;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.Parent;
import javafx.scene.chart.Axis;

/**
 * The timer requests a layout on every frame while at least one timeline it started is still
 * running, so animated key values get laid out as they change.
 */
public final class LayoutTimer extends AnimationTimer implements EventHandler {

    private Parent layoutNode;
    private final Map<Object, Animation> animations;
    private final boolean isAxis;

    public LayoutTimer(Parent nodeToLayout) {

        // Create an empty map of animations
        animations = new HashMap<>();

        // take reference to node
        layoutNode = nodeToLayout;

        // find out how to relayout
        isAxis = layoutNode instanceof Axis;

    }

    @Override
    public final void handle(long now) {

        // Axes use requestAxisLayout, which makes tick marks and labels be recomputed, not just
        // repositioned.
        if (isAxis) {

            /**
             * request layout for axis.
             */
            ((Axis) layoutNode).requestAxisLayout();

        } else {

            /**
             * request that the layout node will be always layed out at the next
             * processing frame.
             */
            layoutNode.requestLayout();

        }

    }

    public final void stopAnimation(Object animationKey) {

        final Animation actAnimation;
        // Keys are the timelines themselves, as returned by playAnimation; an unknown key is
        // ignored.
        if ((actAnimation = animations.remove(animationKey)) != null) {

            actAnimation.stop();

        }

        // Once the last timeline stops, the frame timer stops as well.
        if (animations.isEmpty()) {
            stop();
        }

    }

    public final Object playAnimation(KeyFrame... keyFrames) {

        /**
         * Setup an animation.
         */
        final Timeline animation = new Timeline();
        animation.setAutoReverse(false);
        animation.setCycleCount(1);

        /**
         * Links the animation.
         */
        animation.getKeyFrames().addAll(keyFrames);

        // set handler (this)
        animation.setOnFinished(this);

        // The timer starts only when the map goes from empty to one entry; start() on a running
        // timer would add nothing.
        if (animations.isEmpty()) {
            start();
        }

        // register the running animation
        animations.put(animation, animation);

        // any specified animation is started right after initialization
        animation.play();

        // return the reference to the animation
        return animation;
    }

    /**
     * Runs when a timeline finishes; the event source is that timeline, which is the map key to
     * remove.
     */
    @Override
    public final void handle(Event event) {

        // cast to action event
        ActionEvent ae = (ActionEvent) event;

        // remove the finished animation from the animations map
        animations.remove(ae.getSource());

        // stop the timer if no more timelines are available
        if (animations.isEmpty()) {
            // A last layout is still requested after stopping, so the final key frame values get
            // laid out.
            stop();
        }

        // request overall screen update
        handle(0l);

    }

}
