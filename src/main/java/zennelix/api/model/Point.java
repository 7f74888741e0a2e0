/*
 * No members are declared; an instance carries no values at all.
 */
package zennelix.api.model;

public class Point {
}
