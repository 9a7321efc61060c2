/*
 * Reads a version string from the bundled asset data/foundation.xml with a pull parser and returns
 * it to JavaScript as a synchronous string result.
 */
package com.dorrivex.sofo.app2.plugins;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;
import android.util.Xml;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.io.InputStream;

import org.json.JSONArray;
import org.xmlpull.v1.XmlPullParser;

/**
 * 获取 版本号对象
 */
public class FoundationPlugin extends StandardFeature {


	/**
	 * Holds the parsed version; it stays null if the XML has no version element.
	 */
	class Config {
		private String version;

		public String getVersion() {
			return version;
		}

		public void setVersion(String version) {
			this.version = version;
		}
	}


	public String getVersion(IWebview pWebview, JSONArray array) {
		Config config = readConfig(pWebview.getContext());
		String callbackId = array.optString(0);
		return JSUtil.wrapJsVar(config.getVersion(), true);
	}


	private Config readConfig(Context ctx) {
		return readXML(ctx, "data/foundation.xml");
	}

	private Config readXML(Context cxt, String name) {
		Config config = null;
		AssetManager asm = cxt.getAssets();
		// try-with-resources closes the asset stream; if opening or parsing fails, the exception
		// is printed and the Config built so far is returned, or null if none was built.
		try (InputStream ips = asm.open(name)) {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(ips, "utf-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						config = new Config();
						break;
					case XmlPullParser.START_TAG:
						if (parser.getName().equals("version")) {
							// nextText returns the element's text and leaves the parser on its end
							// tag; if there are several version elements, the last one wins.
							String version = parser.nextText();
							Log.d("config.version", version);
							config.setVersion(version);
							// This next() and the one at the end of the loop together move the
							// parser two events past that end tag.
							eventType = parser.next();
						}
						break;
					case XmlPullParser.END_TAG:
						if (parser.getName().equals("version")) {
						}
						break;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return config;
	}

}
