/*
 * No fields or methods are declared; its instances stay empty.
 */
package zennelix.api.model;

public class FilterModel {
}
