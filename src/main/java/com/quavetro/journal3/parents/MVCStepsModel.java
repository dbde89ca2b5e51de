package com.quavetro.journal3.parents;

/**
 * Contract for a model that holds resources, which must be released through finalizeModel when its
 * owner is done.
 */
public interface MVCStepsModel
{
 /**
 * Finalize and free the resources used by the model
 */
    public abstract void finalizeModel();
}
