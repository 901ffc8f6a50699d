/*
 * Returns a list's last element; on an empty list get(-1) throws.
 */
package com.prisaria.pcradio.utils;

import java.util.List;

public class ListUtils {

	public static <T> T getLast(List<T> list) {
		return list.get(list.size() - 1);
	}
}
