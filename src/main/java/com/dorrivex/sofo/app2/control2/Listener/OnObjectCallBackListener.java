/*
 * Converts a successful response's data string into an object of the subclass's type argument
 * using the shared Gson instance.
 */
package com.dorrivex.sofo.app2.control2.Listener;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class OnObjectCallBackListener<T> extends OnCallBackListener {

	public abstract void onSuccess(T result);

	@Override
	public void onSuccess(String result) {
		Class<T> entityClass = null;
		// Only a subclass naming the type yields a parameterized superclass; otherwise entityClass
		// stays null and onSuccess receives null.
		Type type = getClass().getGenericSuperclass();
		if (type instanceof ParameterizedType) {
			entityClass = (Class<T>) ((ParameterizedType) type)
					.getActualTypeArguments()[0];
		}

		if (entityClass == null) {
			onSuccess((T) null);
		} else if (entityClass == String.class) {//即：不需要解析json返回数据
			onSuccess((T) result);
		} else {
			onSuccess(GSON.fromJson(result, entityClass));
		}
	}

}
