/*
 * Declares the single callback through which a frame's VSync time is delivered.
 */
package ru.valrerio.sdk;

public interface IVSync {

    public void onVSync(long VSyncTime);
}
