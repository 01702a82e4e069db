package com.peldenor.util;

/**
 * Process-wide static flags. Every reader sees the last value set, and there is no
 * synchronization.
 */
public class FragmentUtils {
    /**
     * This is a debugging variable allowing to quickly disable animations for all fragment transactions
     * Set it to false if you want to disable all animations during the development
     */
    public static boolean sUseAnimations = true;

    /**
     * Whether the menu animation is in use
     */
    private static boolean isMenu = false;

    /**
     * Disables animations for all fragment transactions
     */
    public static void disableAnimation() {
        sUseAnimations = false;
    }

    /**
     * Enables animations for all fragment transactions
     */
    public static void enableAnimation() {
        sUseAnimations = true;
    }

    /**
     * Returns current status of animations
     */
    public static boolean animationEnabled() {
        return sUseAnimations;
    }
    
    /**
     * isMenu starts false and changes only through setMenuAnimation.
     */
    public static boolean isMenuAnimation(){ 
    	return isMenu;
    }
    
    public static void setMenuAnimation(boolean b){
    	isMenu = b;
    }
}
