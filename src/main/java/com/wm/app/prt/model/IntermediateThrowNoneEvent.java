/*
 * A throw event with no payload; it adds only its step type label.
 */
package com.wm.app.prt.model;

public class IntermediateThrowNoneEvent extends IntermediateThrowEvent {

    @Override
    public String getStepType() {
        return "Intermediate Throw None Event";
    }

}
