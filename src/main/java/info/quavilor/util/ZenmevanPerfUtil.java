/*
 * Small helpers: a null-aware string comparison that returns early on identity or a hash mismatch
 * before calling equals, and an in-place sort that skips null or single-element lists.
 */
package info.quavilor.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ZenmevanPerfUtil {

	public static boolean equals(final String one, final String other) {
		return one == other
				|| (one != null && other != null && one.hashCode() == other
						.hashCode() && one.equals(other));
	}

	public static <T> List<T> sort(List<T> list, final Comparator<? super T> comparator) {
		if (list != null && list.size() > 1) {
			Collections.sort(list, comparator);
		}
		return list;
	}

}
