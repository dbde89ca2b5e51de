/*
 * Lifecycle steps for an activity: onCreate runs the first three in order, and onDestroy runs
 * finalizeMVC.
 */
package com.quavetro.journal3.parents;

public interface MVCStepsView
{
    public abstract void initializeMVC();
    public abstract void initializeWidgets();
    public abstract void startView();
    public abstract void finalizeMVC();

}
