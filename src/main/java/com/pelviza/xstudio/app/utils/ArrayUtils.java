package com.pelviza.xstudio.app.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class ArrayUtils {

	/**
	 * Converts the given array of integer into the corresponding {@code ArrayList<Integer>}.
	 * 
	 * @param array The input array of integer.
	 * 
	 * @return An {@code ArrayList<Integer>} with the integers that compose the input array.
	 */
	public static List<Integer> intArrayToArrayList(int[] array) {
		// The returned list is whatever Collectors.toList builds, and each int is boxed.
		return Arrays.stream(array).boxed().collect(Collectors.toList());
	}
	
	/**
	 * Converts the given {@code ArrayList<Integer>} into the corresponding array of integer.
	 * 
	 * @param array The input {@code ArrayList<Integer>}.
	 * 
	 * @return An array of integer with the integers that compose the input list.
	 */
	public static int[] arrayListToIntArray(ArrayList<Integer> array) {
		// Each element is unboxed, so a null entry throws NullPointerException. An empty list
		// gives an empty array.
		return array.stream().mapToInt(u -> u).toArray();
	}

}
