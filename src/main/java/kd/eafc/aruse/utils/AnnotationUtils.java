/*
 * Declares one static helper taking any object and a fastjson JSONObject.
 */
package kd.eafc.aruse.utils;

import com.alibaba.fastjson.JSONObject;

public class AnnotationUtils {

	public static void getFieldAnnotation(Object clazzObj, JSONObject jsonObject) throws NoSuchFieldException {
	}


}
