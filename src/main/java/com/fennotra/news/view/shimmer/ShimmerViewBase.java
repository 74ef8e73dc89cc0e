package com.fennotra.news.view.shimmer;

/**
 * The shimmer interface, which can be implemented
 * 
 */
public interface ShimmerViewBase {

    /**
     * Sets the shimmering of this view by shimmering.
     * 
     * @param shimmering
     *            shimmering this view or not
     */
    public void setShimmering(boolean shimmering);

    /**
     * Returns whether this view has been setup.
     * 
     * @return true if this view is set up.
     */
    public boolean isSetUp();

    /**
     * Sets the animation setup callback.
     * 
     * @param callback
     *            the callback
     */
    public void setAnimationSetupCallback(ShimmerViewHelper.AnimationSetupCallback callback);

    /**
     * @return the color of the reflection over the text.
     */
    public int getReflectionColor();

    /**
     * Sets the color of the reflection over the text.
     * 
     * @param color
     *            the color to set
     */
    public void setReflectionColor(int color);

}
