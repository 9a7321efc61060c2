package com.dorrivex.sofo.app2.control2.ControlCenter.Treatment;

/**
 * ITreatmentView
 *
 */
public interface ITreatmentView {
}
