/*
 * Declares an interface with no methods, so implementers take on no obligations.
 */
package com.dorrivex.sofo.app2.control.ControlCenter.Beauty;

public interface IBeautyPresenter {
}
