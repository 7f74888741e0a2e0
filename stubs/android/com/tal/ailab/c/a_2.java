/*
 * Stand-in for the image-search client's HTTP method names (com.tal.ailab.c).
 */
package com.tal.ailab.c;

public enum a_2 {
    GET, POST
}
