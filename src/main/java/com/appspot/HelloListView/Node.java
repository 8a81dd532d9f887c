/*
 * One parsed map node: id, coordinate strings and line label, which may be empty.
 */
package com.appspot.HelloListView;

public class Node {
	String id;
	String lat;
	String lon;
	String line;
}
