/*
 * Empty interface with no members, so an implementer need supply nothing.
 */
package com.dorrivex.sofo.app2.control.ControlCenter.Treatment;

public interface ITreatmentPresenter {
}
