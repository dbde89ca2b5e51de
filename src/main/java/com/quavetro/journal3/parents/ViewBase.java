package com.quavetro.journal3.parents;

import android.app.Activity;
import android.os.Bundle;

/**
 This abstract Activity provides a standard interface and steps
 */
public abstract class ViewBase extends Activity implements MVCStepsView
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The superclass must run first, so that window and lifecycle state exist before any MVC
        // step touches views.
        super.onCreate(savedInstanceState);

        // Order matters: models before widgets, widgets before the view starts using them.
        this.initializeMVC();
        this.initializeWidgets();
        this.startView();
    }

    /**
     * Finalize activity and views
     */
    @Override
    protected void onDestroy()
    {
        // Finalize before the superclass tears down, while views and models are still reachable.
        this.finalizeMVC();
        super.onDestroy();
    }
}
