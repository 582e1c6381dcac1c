/*
 * Fills, when the class loads, a map from city id to two drawable ids: the small gallery image and
 * the full line map. LinkedHashMap keeps the cities in the order of the static block.
 */
package com.dorvevik.mrt.lib;

import com.dorvevik.mrt.R;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class MRTConstant {

	/**
	 * city id -> "smallimage" (the home gallery's thumbnail) and "bigimage" (the line map)
	 */
	public static final Map<String, HashMap<String, Integer>> LINESIMAGES =
			new LinkedHashMap<String, HashMap<String, Integer>>();

	static {
		putImages("beijing", R.drawable.small_beijing_mrt, R.drawable.beijing_mrt);
		putImages("shanghai", R.drawable.small_shanghai_mrt, R.drawable.shanghai_mrt);
		putImages("guangzhou", R.drawable.small_guangzhou_mrt, R.drawable.guangzhou_mrt);
		putImages("shenzhen", R.drawable.small_shengzhen_mrt, R.drawable.shengzhen_mrt);
		putImages("chengdu", R.drawable.small_chengdu_mrt, R.drawable.chengdu_mrt);
	}

	private static void putImages(String cityId, int smallImage, int bigImage) {
		// Each city gets a map of its own, keyed by the fixed strings "smallimage" and "bigimage",
		// which readers must use exactly.
		HashMap<String, Integer> images = new HashMap<String, Integer>();
		images.put("smallimage", smallImage);
		images.put("bigimage", bigImage);
		LINESIMAGES.put(cityId, images);
	}
}
