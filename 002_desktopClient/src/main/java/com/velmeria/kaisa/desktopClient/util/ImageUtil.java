/*
 * Loads JavaFX images through a static cache keyed by path and builds image views from them, so
 * each path is loaded once and its Image is shared by every view.
 */
package com.velmeria.kaisa.desktopClient.util;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.CacheHint;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class ImageUtil {
	public static Map<String, Image> imageMap = new HashMap<>();

	public static Image getImage(String path) {
		Image img = imageMap.get(path);
		if (img == null) {
			// Paths containing a /16/, /24/ or /32/ folder load scaled to that square size with
			// smoothing, and the first match wins; other paths load at natural size.
			if (path.contains("/16/")) {
				img = new Image(path, 16, 16, false, true);
			}
			else if (path.contains("/24/")) {
				img = new Image(path, 24, 24, false, true);
			}
			else if (path.contains("/32/")) {
				img = new Image(path, 32, 32, false, true);
			}
			else {
				img = new Image(path);
			}
			imageMap.put(path, img);
		}
		return img;
	}

	public static ImageView createImageView(String path) {
		ImageView imageView = new ImageView(getImage(path));
		imageView.setPreserveRatio(false);
		imageView.setSmooth(true);
		imageView.setCache(true);
		imageView.setCacheHint(CacheHint.SPEED);
		return imageView;
	}
}
