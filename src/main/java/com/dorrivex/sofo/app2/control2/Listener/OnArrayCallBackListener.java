/*
 * Parses a successful response's data string as a JSON array into an ArrayList of the element type
 * a subclass fixes.
 */
package com.dorrivex.sofo.app2.control2.Listener;

import com.google.gson.Gson;
import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;

public abstract class OnArrayCallBackListener<T> extends OnCallBackListener {
	public abstract void onSuccess(ArrayList<T> array);

	@Override
	public void onSuccess(String result) {
		// The element type is the first type argument of the direct generic superclass, so
		// extending this with Foo parses into ArrayList of Foo.
		ParameterizedType type = $Gson$Types.newParameterizedTypeWithOwner(null, ArrayList.class, ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0]);
		onSuccess(new Gson().<ArrayList<T>> fromJson(result, type));
	}
}
