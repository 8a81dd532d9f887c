/*
 * Holds an id, a line string and an ordered list of Node values.
 */
package com.appspot.HelloListView;

import java.util.ArrayList;

public class Way {
    String id;
    String line;
    ArrayList<Node> nodes;
}
