/*
 * Empty interface; implementers take on no methods or constants from it.
 */
package com.dorrivex.sofo.app2.control2.ControlCenter.Treatment;

public interface ITreatmentPresenter {
}
