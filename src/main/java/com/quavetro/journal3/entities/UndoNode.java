package com.quavetro.journal3.entities;

/**********************************************
 * Class: UndoNode
 * Extends: object
 * Protocol: null
 * Summary: This class is used to represent a node in the undo stack
 **********************************************/

public class UndoNode {
    //class variables
    public int start = 0; // initial location of change
    /**
     * oldEnd and newEnd both count from start, so undo replaces start..newEnd with oldString and
     * redo replaces start..oldEnd with newString.
     */
    public int oldEnd = 0; // end position of the old char sequence
    public int newEnd = 0; // end position of the new char sequence
    public CharSequence oldString = null; // old string for the change
    public CharSequence newString = null; // new string for the change
}
