package kd.eafc.common.util;

import kd.bos.form.IFormView;

/**
 * Remembers child pages opened from a view, by a key of the caller's choice, in the view's page
 * cache.
 */
public class PageUtils {

    private static final String PREFIX = "childPageId_";

    /**
     * Page id cached under the key, if that child page is still open; otherwise null.
     */
    public static String getChildPageIdCacheIfExist(IFormView view, String key) {
        String pageId = view.getPageCache().get(PREFIX + key);
        return pageId != null && view.getView(pageId) != null ? pageId : null;
    }

    /**
     * Caches the child page id under the key.
     */
    public static void putChildPageIdCache(IFormView view, String pageId, String key) {
        view.getPageCache().put(PREFIX + key, pageId);
    }

    /**
     * The open child view cached under the key, or null.
     */
    public static IFormView getChildView(IFormView view, String key) {
        String pageId = getChildPageIdCacheIfExist(view, key);
        return pageId == null ? null : view.getView(pageId);
    }
}
