package com.quavetro.journal3.parents;

import android.app.TabActivity;
import android.os.Bundle;
import android.widget.TabHost;

/**
 This abstract TabActivity provides a standard interface and steps
 */
public abstract class ViewBaseTab extends TabActivity implements MVCStepsView, TabHost.TabContentFactory
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The TabActivity superclass runs first so its TabHost exists before the steps below
        // configure tabs.
        super.onCreate(savedInstanceState);

        // Models first, then widgets and tabs, then start the view.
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
        // Release MVC resources before the TabActivity tears down its tabs and window.
        this.finalizeMVC();
        super.onDestroy();
    }
}
